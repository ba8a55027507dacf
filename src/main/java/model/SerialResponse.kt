package model

/** Answer of the serial look-up: the serial number and the sensor's known start time (ISO-8601), if any. */
class SerialResponse(val serial: String? = null, private val startTime: String? = null) {
    fun startTime(): String? = startTime
}
