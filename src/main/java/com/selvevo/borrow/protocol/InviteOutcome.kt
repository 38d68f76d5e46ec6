/*
 * Reads the lender's answer to an invite. An invite_result with status "pending" or "accepted"
 * means the decision or the grant is still to come; "rejected" is a refusal; anything else is a
 * failure. An error message is turned into a Chinese reason from its code and message.
 */
package com.selvevo.borrow.protocol

object InviteOutcome {
    enum class Kind { WAIT, REFUSED, FAILED }

    data class Verdict(val kind: Kind, val reason: String)

    fun classifyInviteResult(message: Map<String, Any?>): Verdict {
        val detail = (message["reason"] as? String).orEmpty()
        return when (message["status"]) {
            "pending", "accepted" -> Verdict(Kind.WAIT, "等待出借方批准")
            "rejected" -> Verdict(Kind.REFUSED, "出借方拒绝了借网请求" + if (detail.isBlank()) "" else "：$detail")
            else -> Verdict(Kind.FAILED, "出借方返回了无法识别的结果：${message["status"]}")
        }
    }

    fun classifyError(message: Map<String, Any?>): Verdict {
        val text = (message["message"] as? String).orEmpty().ifBlank { message["code"] as? String ?: "未知错误" }
        return Verdict(Kind.FAILED, "出借方报错：$text")
    }
}
