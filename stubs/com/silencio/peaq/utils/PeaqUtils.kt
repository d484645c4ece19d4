/*
 * Stand-in for the peaq identity SDK's PeaqUtils in this project's build, because that SDK can't be
 * had from any registry here. Only the two members PeaqManager calls. The cryptography is handed on
 * to web3j crypto (BIP39, BIP32 on secp256k1, Keccak addresses), which uses BouncyCastle.
 */
package com.silencio.peaq.utils

import com.silencio.peaq.model.DIDDocumentCustomData
import com.silencio.peaq.model.PublicKeyPrivateKeyAddressData
import io.norlalin.did.Document
import io.norlalin.did.Service
import io.norlalin.did.Signature
import io.norlalin.did.VerificationMethod
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils
import org.web3j.utils.Numeric

object PeaqUtils {

    private const val DID_PREFIX = "did:peaq:"

    /** BIP44 path m/44'/60'/0'/0/0. */
    private val DERIVATION_PATH = intArrayOf(
        44 or Bip32ECKeyPair.HARDENED_BIT,
        60 or Bip32ECKeyPair.HARDENED_BIT,
        0 or Bip32ECKeyPair.HARDENED_BIT,
        0,
        0
    )

    /**
     * Builds the machine's DID document: id from the machine address, controller from the owner,
     * one verification method with the machine's public key (multibase base16, prefix "f"), the
     * issuer's signature, and one service per custom data entry.
     */
    fun createDidDocumentWithoutSeed(
        issuerAddress: String,
        ownerAddress: String,
        machineAddress: String,
        machinePublicKey: ByteArray,
        signature: String,
        customData: List<DIDDocumentCustomData>
    ): Document {
        val did = DID_PREFIX + machineAddress
        val builder = Document.newBuilder()
            .setId(did)
            .setController(DID_PREFIX + ownerAddress)
            .addVerificationMethods(
                VerificationMethod.newBuilder()
                    .setId("$did#keys-1")
                    .setType("EcdsaSecp256k1VerificationKey2019")
                    .setController(did)
                    .setPublicKeyMultibase("f" + Numeric.toHexStringNoPrefix(machinePublicKey))
            )
            .setSignature(
                Signature.newBuilder()
                    .setIssuer(issuerAddress)
                    .setValue(signature)
            )
        for (entry in customData) {
            val service = Service.newBuilder()
                .setId(entry.id)
                .setType(entry.type)
            entry.serviceEndpoint?.let { service.setServiceEndpoint(it) }
            entry.data?.let { service.setData(it) }
            builder.addServices(service)
        }
        return builder.build()
    }

    /**
     * Derives the machine's key pair from a BIP39 mnemonic (empty passphrase, path m/44'/60'/0'/0/0)
     * and its address. Throws IllegalArgumentException for text that isn't a valid mnemonic.
     */
    fun getPublicPrivateKeyAddressFromMachineSeed(mnemonic: String): PublicKeyPrivateKeyAddressData {
        require(MnemonicUtils.validateMnemonic(mnemonic)) { "Not a valid BIP39 mnemonic" }
        val master = Bip32ECKeyPair.generateKeyPair(MnemonicUtils.generateSeed(mnemonic, ""))
        val keyPair = Bip32ECKeyPair.deriveKeyPair(master, DERIVATION_PATH)
        return PublicKeyPrivateKeyAddressData(
            publicKey = keyPair.publicKeyPoint.getEncoded(true),
            privateKey = Numeric.toBytesPadded(keyPair.privateKey, 32),
            address = Keys.toChecksumAddress(Keys.getAddress(keyPair))
        )
    }
}
