package sensor

import android.nfc.tech.NfcV
import android.util.Log
import app.http.HttpRequestClient
import java.io.IOException

/** NfcV access for the sensor reads, and the read log upload. */
object NfcHelper {
    private const val TAG = "NfcHelper"
    private const val LOG_URL = "https://api.cgm-cloud.example/v2/log"

    fun connect(nfc: NfcV) {
        try {
            nfc.connect()
        } catch (e: IOException) {
            Log.e(TAG, "Cannot connect: ${e.message}")
        }
    }

    /** The reply, or null when the tag is gone, the reply is empty or its error flag (bit 0) is set. */
    fun transceive(nfc: NfcV, cmd: ByteArray): ByteArray? {
        return try {
            val resp = nfc.transceive(cmd)
            if (resp == null || resp.isEmpty() || resp[0].toInt() and 1 != 0) null else resp
        } catch (e: IOException) {
            Log.e(TAG, "Transceive failed: ${e.message}")
            null
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Transceive failed: ${e.message}")
            null
        }
    }

    /**
     * Reads count blocks from block start with the Libre Pro's custom read (0xB3, two-byte block
     * address), three blocks a command. Stops at the first failure and returns what was read.
     */
    fun readBlocks(nfc: NfcV, manufacturer: Byte, start: Int, count: Int): ByteArray {
        var out = ByteArray(0)
        var block = start
        while (block < start + count) {
            val n = minOf(3, start + count - block)
            val cmd = byteArrayOf(0x02, 0xB3.toByte(), manufacturer, block.toByte(), (block shr 8).toByte(), (n - 1).toByte())
            val resp = transceive(nfc, cmd) ?: break
            out += resp.copyOfRange(1, minOf(resp.size, 1 + n * 8))
            block += n
        }
        return out
    }

    /** Posts a (encrypted) read log. */
    fun postLog(log: String) {
        HttpRequestClient.Builder()
            .setUrl(LOG_URL)
            .setMethod("POST")
            .setData(log)
            .build()
            .runWithCancel()
    }
}
