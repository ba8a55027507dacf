package sensor

import java.time.Instant
import java.time.temporal.ChronoUnit
import model.SensorData

/**
 * Helpers for the FreeStyle Libre sensors read over NFC (ISO 15693 tags).
 *
 * Memory ("FRAM") of the Libre 1 family, and of Libre 2 / US 14-day once decrypted, is 43 blocks
 * of 8 bytes: a 24-byte header (byte 4 is the sensor state), a 296-byte body (byte 26 trend index,
 * byte 27 history index, 16 trend records at 28, 32 history records at 124, sensor age in minutes
 * at 316-317) and a 24-byte footer. Each record is 6 bytes whose first 14 bits (little endian) are
 * the raw glucose value.
 */
object SensorUtils {
    /** Libre 2 / US 14-day cipher constants. */
    private val KEY = intArrayOf(0xA0C5, 0x6860, 0x0000, 0x14C6)
    private const val FRAM_BLOCKS = 43
    private const val SERIAL_ALPHABET = "0123456789ACDEFGHJKLMNPQRTUVWXYZ"

    enum class SensorType(private val version: String, val family: Char) {
        Libre1("libre1", '0'),
        Libre1New("libre1", '0'),
        Libre2("libre2", '3'),
        LibreUS14Day("libre_us_14day", '0'),
        LibreProH("libre_pro", '1'),
        Unknown("unknown", '0');

        fun sensorVersion(): String = version
    }

    /** Two bytes as an unsigned 16-bit value, b0 being the high byte. */
    fun combine(b0: Byte, b1: Byte): Int = ((b0.toInt() and 0xFF) shl 8) or (b1.toInt() and 0xFF)

    /** The sensor type from the first byte of the patch info (the reply to the patch info command). */
    fun identifySensorType(patchInfo: ByteArray): SensorType {
        if (patchInfo.isEmpty()) return SensorType.Libre1
        return when (patchInfo[0].toInt() and 0xFF) {
            0xDF -> SensorType.Libre1
            0xA2 -> SensorType.Libre1New
            0x9D, 0xC5 -> SensorType.Libre2
            0xE5, 0xE6 -> SensorType.LibreUS14Day
            0x70 -> SensorType.LibreProH
            else -> SensorType.Unknown
        }
    }

    private fun word(hi: Byte, lo: Byte) = combine(hi, lo)

    /** One step of the cipher: drops the two low bits and mixes them back in through the key. */
    private fun step(value: Int): Int {
        var out = value ushr 2
        if (value and 1 != 0) out = out xor KEY[1]
        if (value and 2 != 0) out = out xor KEY[0]
        return out and 0xFFFF
    }

    /** Four 16-bit key words from four 16-bit seed words. */
    private fun keyWords(seed: IntArray): IntArray {
        val r0 = step(seed[0]) xor seed[3]
        val r1 = step(r0) xor seed[2]
        val r2 = step(r1) xor seed[1]
        val r3 = step(r2) xor seed[0]
        val r4 = step(r3)
        val r5 = step(r4 xor r0)
        val r6 = step(r5 xor r1)
        val r7 = step(r6 xor r2)
        return intArrayOf(r3 xor r7, r2 xor r6, r1 xor r5, r0 xor r4)
    }

    private fun seed(uid: ByteArray, x: Int, y: Int) = intArrayOf(
        (word(uid[5], uid[4]) + x + y) and 0xFFFF,
        (word(uid[3], uid[2]) + KEY[2]) and 0xFFFF,
        (word(uid[1], uid[0]) + x * 2) and 0xFFFF,
        0x241A xor KEY[3]
    )

    private fun blockArgument(type: SensorType, patchInfo: ByteArray, block: Int): Int {
        val info = word(patchInfo[5], patchInfo[4])
        return if (type == SensorType.LibreUS14Day) {
            if (block < 3 || block >= 40) 0xCADC else info
        } else {
            info xor 0x44
        }
    }

    /**
     * Decrypts the 43 FRAM blocks of a Libre 2 or US 14-day sensor (an XOR with a key stream made from
     * the tag id, the patch info and the block number, so the same call also encrypts). Other types
     * are returned unchanged. Blocks missing from data count as zeros.
     */
    fun decodeFRAM(type: SensorType, uid: ByteArray, patchInfo: ByteArray, data: ByteArray): List<Byte> {
        if (type != SensorType.Libre2 && type != SensorType.LibreUS14Day) return data.toList()
        val out = ByteArray(FRAM_BLOCKS * 8)
        data.copyInto(out, 0, 0, minOf(data.size, out.size))
        for (block in 0 until FRAM_BLOCKS) {
            val key = keyWords(seed(uid, block, blockArgument(type, patchInfo, block)))
            for (k in 0 until 8) {
                val word = key[k / 2]
                val keyByte = if (k % 2 == 0) word and 0xFF else word ushr 8
                out[block * 8 + k] = (out[block * 8 + k].toInt() xor keyByte).toByte()
            }
        }
        return out.toList()
    }

    /** Four bytes derived from the tag id for the Libre 2 commands, with the command code x and argument y. */
    private fun commandKey(uid: ByteArray, x: Int, y: Int): ByteArray {
        val key = keyWords(seed(uid, x, y))
        val lo = key[0] xor 0x4163
        val hi = key[1] xor 0x4344
        return byteArrayOf(lo.toByte(), (lo ushr 8).toByte(), hi.toByte(), (hi ushr 8).toByte())
    }

    /** Parameters of the Libre 2 activation command (0xA1): the sub-command 0x1B and its key. */
    fun activateParameters(uid: ByteArray): ByteArray = byteArrayOf(0x1B) + commandKey(uid, 0x1B, 0x1B6A)

    /**
     * The printed serial number: the family digit, then the six id bytes (most significant first)
     * in groups of five bits, each as one character of the Libre alphabet.
     */
    fun decodeSerialNumber(uid: ByteArray, type: SensorType): String {
        var bits = 0L
        for (i in 5 downTo 0) bits = (bits shl 8) or (uid[i].toLong() and 0xFF)
        bits = bits shl 2
        val serial = StringBuilder().append(type.family)
        for (shift in 45 downTo 0 step 5) serial.append(SERIAL_ALPHABET[((bits shr shift) and 0x1F).toInt()])
        return serial.toString()
    }

    /** Only an active sensor (state 3) gives readings. */
    fun isReady(stateByte: Byte): Boolean = stateByte.toInt() == 0x03

    fun sensorState(stateByte: Byte): String = when (stateByte.toInt() and 0xFF) {
        0x01 -> "NOT_ACTIVATED"
        0x02 -> "WARMING_UP"
        0x03 -> "READY"
        0x04 -> "EXPIRED"
        0x05 -> "SHUTDOWN"
        0x06 -> "FAILURE"
        else -> "UNKNOWN"
    }

    /**
     * The reading as the cloud shows it: each value with its time, newest first. History values are
     * 15 minutes apart ending at end_time; trend values one minute apart ending at the current minute.
     * Empty slots (0) are left out.
     */
    fun convertPayloadToCloudPayload(sensorData: SensorData): Map<String, Any> {
        val now = Instant.now().truncatedTo(ChronoUnit.MINUTES)
        val history = sensorData.data.mapIndexedNotNull { i, value ->
            if (value == 0) null
            else mapOf("timestamp" to Instant.ofEpochSecond(sensorData.end_time - i * 15 * 60L).toString(), "value" to value)
        }
        val trend = sensorData.trend.mapIndexedNotNull { i, value ->
            if (value == 0) null
            else mapOf("timestamp" to now.minus(i.toLong(), ChronoUnit.MINUTES).toString(), "value" to value)
        }
        return mapOf(
            "sn" to sensorData.sn,
            "sensor_version" to sensorData.sensor_version,
            "sensor_state" to sensorData.sensor_state,
            "age_seconds" to sensorData.lastTab4,
            "history" to history,
            "trend" to trend
        )
    }
}
