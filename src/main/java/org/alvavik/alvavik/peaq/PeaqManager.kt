/*
 * Wraps a blockchain identity SDK. init creates and configures a client, and two suspend helpers
 * build a DID document and derive key and address data from a mnemonic. init logs and rethrows any
 * failure. The helpers log the failure and return null, so callers must handle null. Both helpers
 * call static utilities rather than the client that init creates.
 */
package org.alvavik.alvavik.peaq

import android.util.Log
import com.silencio.peaq.Peaq
import com.silencio.peaq.model.DIDDocumentCustomData
import com.silencio.peaq.model.PublicKeyPrivateKeyAddressData
import com.silencio.peaq.utils.LoggerMode
import com.silencio.peaq.utils.PeaqUtils
import io.norlalin.did.Document
import kotlin.text.toHexString

object PeaqManager {

    private lateinit var peaqInstance: Peaq

    private val baseUrl = "wss://wsspc1-qa.agung.peaq.network"

    fun init() {
        try {
            peaqInstance = Peaq(baseUrl, null)
            peaqInstance.setLoggerMode(LoggerMode.PRODUCTION)
            Log.i("PeaqManager", "PEAQ SDK initialized successfully")
        } catch (e: Exception) {
            Log.e("PeaqManager", "Failed to initialize PEAQ SDK", e)
            // Rethrowing after the log lets the caller see that initialization failed instead of
            // carrying on silently.
            throw e
        }
    }

    /**
     * The opt-in is needed for the standard library's experimental ByteArray.toHexString used on
     * the result.
     */
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun generateDidDocumentWithoutSeed(
        issuerAddress: String,
        ownerAddress: String,
        machineAddress: String,
        machinePublicKey: ByteArray,
        signature: String,
        customData: List<DIDDocumentCustomData> = emptyList()
    ): String? {
        // Returns the document's bytes as hex, or null if any Exception occurs. customData
        // defaults to an empty list.
        return try {
            val didDocument: Document = PeaqUtils.createDidDocumentWithoutSeed(
                issuerAddress = issuerAddress,
                ownerAddress = ownerAddress,
                machineAddress = machineAddress,
                machinePublicKey = machinePublicKey,
                signature = signature,
                customData = customData
            )
            Log.i("PeaqManager", "DID Document generated successfully")
            // The hex is lowercase with two characters per byte. For example, bytes 0x0A and 0xFF
            // become "0aff".
            didDocument.toByteArray().toHexString()
        } catch (e: Exception) {
            Log.e("PeaqManager", "Failed to generate DID document", e)
            null
        }
    }

    /**
     * A failed derivation returns null rather than throwing.
     */
    suspend fun generateKeysFromMnemonic(mnemonic: String): PublicKeyPrivateKeyAddressData? {
        return try {
            PeaqUtils.getPublicPrivateKeyAddressFromMachineSeed(mnemonic).also {
                Log.i("PeaqManager", "Keys generated successfully from mnemonic")
            }
        } catch (e: Exception) {
            Log.e("PeaqManager", "Failed to generate keys from mnemonic", e)
            null
        }
    }
}
