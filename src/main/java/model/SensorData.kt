package model

/**
 * One sensor reading as pushed to the FreeStyle Libre webhook: raw history (15-minute) and trend
 * (1-minute) values newest first, the sensor age in seconds (lastTab4), the time of the newest
 * history value (end_time, epoch seconds), serial number, sensor version and state.
 */
class SensorData(
    var data: List<Int>,
    var trend: List<Int>,
    val lastTab4: Int,
    val sensor_version: String,
    val end_time: Long,
    val sn: String,
    val sensor_state: String,
)
