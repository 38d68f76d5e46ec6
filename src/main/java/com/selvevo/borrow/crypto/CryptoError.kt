/*
 * A plain Exception subclass that carries only a message.
 */
package com.selvevo.borrow.crypto

class CryptoError(message: String) : Exception(message)
