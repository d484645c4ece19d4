/*
 * Tests PeaqManager's start-up logging, its hex-encoded DID document builder, its key derivation
 * from a mnemonic, and the builder-style Document messages these rely on. The document test turns
 * the returned hex back into bytes with Numeric and parses them as a Document. It then checks the
 * ids, controller, the single verification method, the signature and the services. The key test
 * derives keys twice from one mnemonic to show the result is repeatable and cross-checks the
 * address with web3j's own derivation. It expects null for invalid phrases. The round-trip test
 * writes out a document with repeated fields and compares it after parsing.
 */
package org.alvavik.alvavik

import com.silencio.peaq.model.DIDDocumentCustomData
import io.norlalin.did.Document
import io.norlalin.did.Service
import io.norlalin.did.Signature
import io.norlalin.did.VerificationMethod
import kotlinx.coroutines.runBlocking
import org.alvavik.alvavik.peaq.PeaqManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class PeaqManagerTest {
    private val words = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"

    @Test
    fun initSucceeds() {
        PeaqManager.init()
        assertTrue(ShadowLog.getLogsForTag("PeaqManager").any { it.msg == "PEAQ SDK initialized successfully" })
    }

    @Test
    fun didDocumentHexParsesBack() {
        // The three bytes 02, 0a, ff are expected back as publicKeyMultibase "f020aff": the "f"
        // base16 prefix followed by the lowercase hex of the bytes.
        val key = byteArrayOf(0x02, 0x0a, 0xff.toByte())
        val hex = runBlocking {
            PeaqManager.generateDidDocumentWithoutSeed("5Issuer", "5Owner", "5Machine", key, "sig-hex",
                listOf(DIDDocumentCustomData("#wifi", "wifi", serviceEndpoint = "https://e.example"),
                    DIDDocumentCustomData("#car", "car", data = "model=X")))
        }!!
        // The regex accepts only whole pairs of lowercase hex digits, so uppercase digits, an odd
        // length or a 0x prefix would fail. The string itself is used as the assertion message.
        assertTrue(hex, hex.matches(Regex("([0-9a-f]{2})+")))
        val doc = Document.parseFrom(Numeric.hexStringToByteArray(hex))
        assertEquals("did:peaq:5Machine", doc.id)
        assertEquals("did:peaq:5Owner", doc.controller)
        val method = doc.getVerificationMethods(0)
        assertEquals(1, doc.verificationMethodsCount)
        assertEquals("did:peaq:5Machine", method.controller)
        assertEquals("f020aff", method.publicKeyMultibase)
        assertTrue(doc.hasSignature())
        assertEquals("5Issuer", doc.signature.issuer)
        assertEquals("sig-hex", doc.signature.value)
        assertEquals(listOf("#wifi", "#car"), doc.servicesList.map { it.id })
        assertEquals("https://e.example", doc.getServices(0).serviceEndpoint)
        // The first service sets only an endpoint, so its data field reads back as the unset
        // default.
        assertEquals("", doc.getServices(0).data)
        assertEquals("model=X", doc.getServices(1).data)
    }

    @Test
    fun keysFromMnemonic() = runBlocking {
        val keys = PeaqManager.generateKeysFromMnemonic(words)!!
        val again = PeaqManager.generateKeysFromMnemonic(words)!!
        // The well-known BIP39/BIP44 vector for this mnemonic at m/44'/60'/0'/0/0.
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", keys.address)
        assertArrayEquals(keys.privateKey, again.privateKey)
        assertArrayEquals(keys.publicKey, again.publicKey)
        assertEquals(again.address, keys.address)
        // Recomputes the public key from the private key with web3j. The addresses are compared in
        // lowercase, because keys.address is in mixed-case checksum form while Keys.getAddress
        // returns lowercase hex without the 0x prefix.
        val fromPrivate = Sign.publicKeyFromPrivate(Numeric.toBigInt(keys.privateKey))
        assertEquals(keys.address.lowercase(), "0x" + Keys.getAddress(fromPrivate))
        // 33 bytes is the compressed secp256k1 form: one prefix byte plus the 32-byte x
        // coordinate.
        assertEquals(33, keys.publicKey.size)

        val other = PeaqManager.generateKeysFromMnemonic("legal winner thank year wave sausage worth useful legal winner thank yellow")!!
        assertFalse(other.privateKey.contentEquals(keys.privateKey))
        assertFalse(other.publicKey.contentEquals(keys.publicKey))
        assertNotEquals(keys.address, other.address)

        assertNull(PeaqManager.generateKeysFromMnemonic("not a mnemonic at all"))
        // Swapping the last word leaves twelve dictionary words whose checksum no longer matches,
        // so derivation must return null rather than a key.
        assertNull(PeaqManager.generateKeysFromMnemonic(words.replace("about", "abandon")))
    }

    @Test
    fun documentRoundTripWithRepeatedFields() {
        fun method(n: Int) = VerificationMethod.newBuilder().setId("did:x#keys-$n").setType("T").setController("did:x")
            .setPublicKeyMultibase("f0$n")
        val builder = Document.newBuilder().setId("did:x").setController("did:y")
            .addVerificationMethods(method(1)).addVerificationMethods(method(2))
            .setSignature(Signature.newBuilder().setIssuer("i").setValue("v"))
            .addServices(Service.newBuilder().setId("s1").setType("a"))
            .addServices(Service.newBuilder().setId("s2").setType("b").setServiceEndpoint("e").setData("d"))
            .addAuthentications("did:x#keys-1").addAuthentications("did:x#keys-2")
        val doc = builder.build()
        val bytes = doc.toByteArray()
        assertEquals(bytes.size, doc.serializedSize)

        val back = Document.parseFrom(bytes)
        assertEquals(doc, back)
        assertEquals(doc.hashCode(), back.hashCode())
        assertEquals(listOf("did:x#keys-1", "did:x#keys-2"), back.verificationMethodsList.map { it.id })
        assertEquals(listOf("s1", "s2"), back.servicesList.map { it.id })
        assertEquals("d", back.getServices(1).data)
        assertEquals(listOf("did:x#keys-1", "did:x#keys-2"), back.authenticationsList)
        assertEquals("i", back.signature.issuer)

        // A built document keeps its lists when the builder changes afterwards.
        builder.addServices(Service.newBuilder().setId("s3")).addAuthentications("z").removeVerificationMethods(0)
        assertEquals(2, doc.servicesCount); assertEquals(2, doc.authenticationsCount); assertEquals(2, doc.verificationMethodsCount)
        // The builder itself did take the change: a fresh build carries the third service.
        assertEquals(3, builder.build().servicesCount)
        // Without a signature none is read back.
        assertFalse(Document.parseFrom(Document.newBuilder().setId("a").build().toByteArray()).hasSignature())
    }
}
