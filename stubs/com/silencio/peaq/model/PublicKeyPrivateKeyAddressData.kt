/*
 * Stand-in for the peaq identity SDK's PublicKeyPrivateKeyAddressData in this project's build,
 * because that SDK can't be had from any registry here. Holds a key pair derived from a mnemonic
 * (compressed secp256k1 public key, 32-byte private key) and its checksummed 0x address.
 */
package com.silencio.peaq.model

class PublicKeyPrivateKeyAddressData(
    val publicKey: ByteArray,
    val privateKey: ByteArray,
    val address: String
)
