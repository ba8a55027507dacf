package model

/**
 * Answer of calibrate / calibrate_one: the calibrated history and trend values (newest first) and
 * the sensor start time (ISO-8601). Every field may be missing.
 */
class CalibrationResponse(
    val data: List<Double>? = null,
    val trend: List<Double>? = null,
    val startTime: String? = null,
)
