package model

/** Body of the calibrate / calibrate_one requests: the formatted raw memory and the serial number. */
class CalibrationRequest(val data: String, val serial: String)
