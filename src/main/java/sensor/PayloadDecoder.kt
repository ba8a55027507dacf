package sensor

/**
 * Decodes the memory of a Libre Pro/H sensor as SensorAsyncTask assembles it: blocks 0-45 as read,
 * then (when the history is long) zero-filled blocks for the oldest history that was skipped, then
 * the newest history blocks, so that a byte's index is its memory address.
 *
 * Layout: sensor age in minutes at 74-75, trend index at 76, number of history records at 78-79,
 * 16 trend records (one a minute) at 80, history records (one per 15 minutes, oldest first) from
 * 176. Each record is 6 bytes; its first 14 bits (little endian) are the raw glucose value.
 */
class PayloadDecoder(private val data: ByteArray) {
    private val headerEnd = 46 * 8

    private fun u16(at: Int) = SensorUtils.combine(data[at + 1], data[at])

    private fun value(at: Int) = u16(at) and 0x3FFF

    fun age(): Int = u16(74)

    private fun historyCount() = u16(78)

    /** End of the zero-filled gap (start of the history blocks read after the header). */
    private fun gapEnd(): Int = (headerEnd / 8 + maxOf(0, historyCount() * 6 / 8 - 96)) * 8

    private fun present(at: Int) = at + 6 <= data.size && (at + 6 <= headerEnd || at >= gapEnd())

    /** [history, trend], each newest first; history holds every record that was read. */
    fun lists(): List<List<Int>> {
        val history = ArrayList<Int>()
        for (i in historyCount() - 1 downTo 0) {
            val at = 176 + 6 * i
            if (!present(at)) break
            history.add(value(at))
        }
        val trendIndex = data[76].toInt() and 0xFF
        val trend = (0 until 16).map { i ->
            val n = Math.floorMod(trendIndex - i - 1, 16)
            value(80 + 6 * n)
        }
        return listOf(history, trend)
    }

    /** True when every history record since the sensor started is in the data. */
    fun isComplete(): Boolean {
        val count = historyCount()
        return gapEnd() == headerEnd && (count == 0 || present(176 + 6 * (count - 1)))
    }
}
