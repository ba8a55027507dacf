package app.http

import java.util.TimeZone

object SampleDefaults {
    /**
     * The device's UTC offset in seconds, daylight saving included.
     */
    @JvmStatic
    val timeZone: Int
        get() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
}
