/*
 * Encrypts and decrypts control frames with ChaCha20-Poly1305. Each direction has its own key and
 * a 64-bit frame counter that forms the nonce, so frames must be decrypted in the order they were
 * sent; an altered, replayed or reordered frame fails with CryptoError.
 */
package com.selvevo.borrow.crypto

import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

class SecureChannel(private val sendKey: ByteArray, private val receiveKey: ByteArray) {
    private var sendCounter = 0L
    private var receiveCounter = 0L

    @Synchronized
    fun encrypt(plain: ByteArray): ByteArray = run(true, sendKey, sendCounter++, plain)

    @Synchronized
    fun decrypt(frame: ByteArray): ByteArray = try {
        run(false, receiveKey, receiveCounter, frame).also { receiveCounter++ }
    } catch (e: Exception) {
        throw CryptoError("控制帧解密失败")
    }

    private fun run(encrypt: Boolean, key: ByteArray, counter: Long, input: ByteArray): ByteArray {
        // nonce = 4 字节 0 + 8 字节大端计数
        val nonce = ByteArray(12).also { for (i in 0 until 8) it[4 + i] = (counter ushr (56 - 8 * i)).toByte() }
        val cipher = ChaCha20Poly1305().apply { init(encrypt, AEADParameters(KeyParameter(key), 128, nonce)) }
        val output = ByteArray(cipher.getOutputSize(input.size))
        val length = cipher.processBytes(input, 0, input.size, output, 0)
        return output.copyOf(length + cipher.doFinal(output, length))
    }
}
