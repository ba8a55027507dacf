package patch

/** What the reading says about the sensor: maker, serial number, sensor type name and start time. */
class PatchInfo(
    val SensorFamily: String,
    val SerialNumber: String,
    val PatchInfo: String,
) {
    private var StartTime: String? = null

    fun setStartTime(startTime: String) {
        StartTime = startTime
    }

    fun getStartTime(): String? = StartTime
}
