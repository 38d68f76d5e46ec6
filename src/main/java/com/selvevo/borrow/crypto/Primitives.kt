/*
 * The hash, key-derivation, key-agreement and signature primitives the handshake and identity use,
 * on BouncyCastle's lightweight API: SHA-256, HKDF-SHA256, X25519 and Ed25519 (32-byte seeds).
 */
package com.selvevo.borrow.crypto

import java.security.MessageDigest
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Every X25519 and Ed25519 key or seed goes through key32. A wrong length therefore fails with
 * CryptoError before BouncyCastle sees it.
 */
object Primitives {
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Each byte becomes two lowercase hex digits, and a negative byte is formatted as unsigned, so
     * the result always has 64 characters.
     */
    fun sha256Hex(data: ByteArray): String = sha256(data).joinToString("") { "%02x".format(it) }

    /**
     * HKDF runs extract with salt over ikm, then expands with info to exactly length bytes.
     * HKDF-SHA256 cannot produce more than 255 × 32 = 8160 bytes.
     */
    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray =
        ByteArray(length).also {
            HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(ikm, salt, info)) }.generateBytes(it, 0, length)
        }

    fun x25519PublicOf(privateKey: ByteArray): ByteArray =
        X25519PrivateKeyParameters(key32(privateKey), 0).generatePublicKey().encoded

    /**
     * The agreement is written into a fresh 32-byte buffer. Both sides get the same value when
     * each passes its own private key and the other's public key.
     */
    fun x25519Shared(privateKey: ByteArray, peerPublic: ByteArray): ByteArray = ByteArray(32).also {
        X25519Agreement().apply { init(X25519PrivateKeyParameters(key32(privateKey), 0)) }
            .calculateAgreement(X25519PublicKeyParameters(key32(peerPublic), 0), it, 0)
    }

    fun ed25519PublicOf(seed: ByteArray): ByteArray =
        Ed25519PrivateKeyParameters(key32(seed), 0).generatePublicKey().encoded

    /**
     * Ed25519 signing is deterministic: the same seed and data always give the same 64-byte
     * signature.
     */
    fun ed25519Sign(seed: ByteArray, data: ByteArray): ByteArray = Ed25519Signer().run {
        init(true, Ed25519PrivateKeyParameters(key32(seed), 0))
        update(data, 0, data.size)
        generateSignature()
    }

    /**
     * A bad or wrong-length signature returns false rather than throwing. Only a public key that
     * is not 32 bytes throws, through key32.
     */
    fun ed25519Verify(publicKey: ByteArray, signature: ByteArray, data: ByteArray): Boolean = Ed25519Signer().run {
        init(false, Ed25519PublicKeyParameters(key32(publicKey), 0))
        update(data, 0, data.size)
        verifySignature(signature)
    }

    /**
     * The same array is returned and not copied.
     */
    private fun key32(key: ByteArray): ByteArray =
        key.also { if (it.size != 32) throw CryptoError("密钥长度应为 32 字节，实际 ${it.size}") }
}
