/*
 * Runs an encrypted control session over a framed transport using two daemon threads. The reader
 * decrypts each frame into JSON, answers ping with a pong that echoes its ts, and forwards other
 * messages to onMessage. The heartbeat thread watches lastRecvAt, which the reader refreshes.
 * Every shutdown path goes through close(), so onClose fires once.
 */
package com.selvevo.borrow.control

import com.selvevo.borrow.crypto.CanonicalJson
import com.selvevo.borrow.crypto.Handshake
import com.selvevo.borrow.crypto.SecureChannel
import com.selvevo.borrow.protocol.Framer
import java.io.EOFException
import java.net.SocketException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * 已认证的加密控制通道，承载全部控制消息。
 *
 * 线程模型：
 *  - 读线程：循环收帧→解密→解析→分发；同时处理对端 ping（回 pong）与对端 pong（忽略，仅刷新存活）
 *  - 心跳线程：每 [tick] 毫秒发一次 ping；超过 [missLimit]×[tick] 毫秒未收到任何数据则判定对端失联
 *  - send() 加锁串行
 *
 * 关闭语义：
 *  - 对端断开 → 本端读线程收到 EOF → 调用 onClose("对端关闭连接")
 *  - 读写出错或心跳超时 → 同上，给出明确原因
 */
class ControlLink(
    private val framer: Framer,
    private val channel: SecureChannel,
    val peer: Handshake.PeerPublic,
    /** 收到一条业务控制消息（已过滤掉 ping/pong） */
    private val onMessage: (Map<String, Any?>) -> Unit,
    /** 链路关闭时的通知（仅触发一次），reason 是中文原因 */
    private val onClose: (String) -> Unit,
    private val tick: Long = 3000L,
    private val missLimit: Int = 3,
) {
    /**
     * Once this flag is set it is never reset, so a ControlLink cannot be restarted after it
     * closes.
     */
    private val closed = AtomicBoolean(false)

    /** 最近一次收到对端任何一帧数据（含 pong）的时刻，用于心跳超时判定 */
    @Volatile private var lastRecvAt: Long = System.currentTimeMillis()

    val isAlive: Boolean get() = !closed.get()

    private var reader: Thread? = null
    private var heartbeat: Thread? = null

    fun start() {
        reader = thread("ctl-rx") { readerLoop() }
        heartbeat = thread("ctl-hb") { heartbeatLoop() }
    }

    /** 加密并发送一条控制消息。线程安全。链路已死时抛 [IllegalStateException]。 */
    @Synchronized
    fun send(msg: Map<String, Any?>) {
        check(!closed.get()) { "连接已关闭" }
        val plain = CanonicalJson.dumps(msg).toByteArray(Charsets.UTF_8)
        framer.send(channel.encrypt(plain))
    }

    /** 关闭链路，通知 onClose（仅首次生效）。可从任意线程安全调用。 */
    fun close(reason: String) {
        // Only the first caller wins compareAndSet, closes the framer and notifies. Later calls,
        // including the one in the reader's finally block, do nothing.
        if (closed.compareAndSet(false, true)) {
            framer.close()
            onClose(reason)
        }
    }

    // --- 读线程：收帧→解密→分发；对端 EOF/异常时统一收尾 ---
    private fun readerLoop() {
        // This default covers a clean EOF. Each catch branch replaces it before breaking out of
        // the loop.
        var reason = "对端关闭连接"
        try {
            while (!closed.get()) {
                val frame: ByteArray = try {
                    framer.recv()
                } catch (e: EOFException) {
                    break
                } catch (e: SocketException) {
                    reason = "socket 错误: ${e.message}"
                    break
                } catch (e: Exception) {
                    reason = "解密/解析失败: ${e.message}"
                    break
                }
                val msg: Map<String, Any?>
                try {
                    val plain = channel.decrypt(frame)
                    msg = Handshake.jsonToMap(JSONObject(String(plain, Charsets.UTF_8)))
                } catch (e: EOFException) {
                    break
                } catch (e: SocketException) {
                    reason = "socket 错误: ${e.message}"
                    break
                } catch (e: Exception) {
                    reason = "解密/解析失败: ${e.message}"
                    break
                }
                // It is updated only after a frame both decrypts and parses, so data that cannot
                // be decoded never counts as proof that the peer is alive.
                lastRecvAt = System.currentTimeMillis()
                // runCatching swallows exceptions from the handler, so one failing message does
                // not end the reader loop.
                when (msg["type"]) {
                    "ping" -> runCatching { send(mapOf("type" to "pong", "ts" to msg["ts"])) } // 回 pong 保活
                    "pong" -> Unit                      // 仅刷新存活，无业务语义
                    else -> runCatching { onMessage(msg) }
                }
            }
        } finally {
            // 无论循环是正常退出还是未预料到的异常/Error，都确保 onClose 被触发一次。
            close(reason)
        }
    }

    // --- 心跳线程：定期 ping，久未收数据视为对端已失联 ---
    private fun heartbeatLoop() {
        while (!closed.get()) {
            try {
                Thread.sleep(tick)
            } catch (e: InterruptedException) {
                return
            }
            // Checking again after the sleep means a link that closed in the meantime is neither
            // reported as timed out nor pinged.
            if (closed.get()) return
            val idle = System.currentTimeMillis() - lastRecvAt
            // With the defaults (tick 3000, missLimit 3) the limit is 9000 ms. An idle time of
            // 9400 ms closes the link, and the reason reads 9s because of integer division.
            if (idle > tick * missLimit) {
                close("心跳超时（${idle / 1000}s 未收到任何数据）")
                return
            }
            // A failed ping send closes the link with the exception's message. This includes the
            // IllegalStateException from a link that is already closed, and in that case close
            // does nothing.
            runCatching {
                send(mapOf("type" to "ping", "ts" to System.currentTimeMillis().toDouble()))
            }.exceptionOrNull()?.let { e ->
                close("发送心跳失败: ${e.message}")
            }
        }
    }

    /**
     * Daemon threads do not keep the JVM alive, and each thread is started before it is returned.
     */
    private fun thread(name: String, block: () -> Unit): Thread =
        Thread(null, { block() }, name).apply { isDaemon = true; start() }
}
