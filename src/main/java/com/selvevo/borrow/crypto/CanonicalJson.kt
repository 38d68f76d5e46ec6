/*
 * Serializes maps, lists, strings, numbers, booleans and null to one deterministic JSON text:
 * object keys sorted, no whitespace. Both peers hash this text for the handshake transcript.
 */
package com.selvevo.borrow.crypto

/**
 * 规范化 JSON：键排序、无空白，两端对同一数据得到相同字节。
 */
object CanonicalJson {
    /**
     * Everything is written into one StringBuilder by the recursive write, so nested values come
     * out in one pass. For example, mapOf("b" to 1, "a" to listOf(true)) gives {"a":[true],"b":1}.
     */
    fun dumps(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    /**
     * Double and Float are matched before the general Number branch, so a non-finite value is
     * rejected instead of being written. Any other Number is appended in its toString form. A Map
     * key that is not a String fails the cast with ClassCastException.
     */
    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Boolean -> out.append(value)
            is Double, is Float -> {
                // JSON 没有 NaN / Infinity
                require((value as Number).toDouble().isFinite()) { "非法数值: $value" }
                // The Kotlin toString form is written, so 2.0 comes out as "2.0" and not "2". Both
                // peers need the same numeric type to get the same bytes.
                out.append(value)
            }
            is Number -> out.append(value)
            is Map<*, *> -> {
                out.append('{')
                // Keys are compared with String.compareTo, which is UTF-16 code-unit order, so "B"
                // sorts before "a".
                value.entries.sortedBy { it.key as String }.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    quote(out, key as String)
                    out.append(':')
                    write(out, item)
                }
                out.append('}')
            }
            is List<*> -> {
                out.append('[')
                // A list keeps its element order; only map keys are reordered.
                value.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    write(out, item)
                }
                out.append(']')
            }
            else -> throw IllegalArgumentException("无法序列化: ${value.javaClass.simpleName}")
        }
    }

    private fun quote(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
            }
        }
        out.append('"')
    }
}
