package model

/** A read log: the formatted raw memory, serial number, time, the decoded lists and a failure message. */
class LogDump(
    val raw: String,
    val serial: String,
    val time: String,
    val history: List<Int>,
    val trend: List<Int>,
    val message: String = "",
)
