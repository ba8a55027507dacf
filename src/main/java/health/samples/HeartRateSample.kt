package health.samples

/**
 * One heart-rate reading: beats per minute at a time in epoch milliseconds. Kotlin, so callers may
 * name the arguments (bpm = ..., time = ...). Both fields are primitives, so equality and hash
 * never have to handle null.
 */
class HeartRateSample(bpm: Long, time: Long) {
    private val bpm: Long = bpm

    private val timestampInMilli: Long = time

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HeartRateSample) return false

        if (bpm != other.bpm) return false
        if (timestampInMilli != other.timestampInMilli) return false
        return true
    }

    override fun hashCode(): Int {
        var hash = bpm.hashCode()
        hash = (hash * 31) + timestampInMilli.hashCode()
        return hash
    }

    override fun toString(): String {
        return "HeartRateSampleS(bpm=$bpm, timestampInMilli=$timestampInMilli)"
    }
}
