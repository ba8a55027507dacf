package model

import patch.PatchInfo

/**
 * The outcome of one sensor read, handed to the readGlucose callback. resultCode is "success" or
 * "error"; sensorData is the reading in its cloud form (SensorUtils.convertPayloadToCloudPayload).
 */
open class ReadingResult(
    val sensorState: String? = null,
    val resultCode: String? = null,
    val DeviceId: String? = null,
    val sensorData: Map<String, Any>? = null,
    val patchInfo: PatchInfo? = null,
) {
    /** Nothing could be read (no tag connection, or the tag was lost mid-read). */
    class Empty private constructor() : ReadingResult() {
        companion object {
            @JvmStatic
            fun create(): ReadingResult = Empty()
        }
    }
}
