/*
 * Frames over a TCP socket: each frame is a 4-byte big-endian length followed by that many bytes.
 * recv throws EOFException when the peer closed the socket cleanly between frames.
 */
package com.selvevo.borrow.protocol

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.Socket

class Framer(private val socket: Socket) {
    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private val output = socket.getOutputStream()

    @Synchronized
    fun send(payload: ByteArray) {
        require(payload.size <= MAX_FRAME) { "帧过大: ${payload.size}" }
        val header = ByteArray(4) { (payload.size ushr (24 - 8 * it)).toByte() }
        output.write(header + payload)
        output.flush()
    }

    fun recv(): ByteArray {
        val first = input.read()
        if (first < 0) throw EOFException("对端关闭连接")
        val length = (first shl 24) or (input.readUnsignedByte() shl 16) or input.readUnsignedShort()
        if (length < 0 || length > MAX_FRAME) throw IOException("帧长度非法: $length")
        return ByteArray(length).also { input.readFully(it) }
    }

    fun close() {
        runCatching { socket.close() }
    }

    companion object {
        const val MAX_FRAME = 1 shl 20
    }
}
