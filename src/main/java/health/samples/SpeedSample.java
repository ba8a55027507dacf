/*
 * Holds one speed value at a millisecond timestamp as a value object. The timestamp is a primitive
 * and so always holds a number, while the speed may be null.
 */
package health.samples;

import kotlin.jvm.internal.Intrinsics;

/**
 * Represents the speed at a timestamp
 */
public final class SpeedSample {

    private final long timestampInMilli;
    private Double speed;
    
    /**
     * Accepts a null speed. equals then matches only another null speed, and hashCode counts a
     * null speed as 0.
     */
    public SpeedSample(long timestampInMilli, Double speed) {
        this.timestampInMilli = timestampInMilli;
        this.speed = speed;
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SpeedSample)) return false;
        SpeedSample that = (SpeedSample) other;
        if (timestampInMilli != that.timestampInMilli) return false;
        if (!Intrinsics.areEqual(speed, that.speed)) return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        int result = 0;
        result = result * 31 + Long.hashCode(timestampInMilli);
        result = result * 31 + ((speed == null) ? 0 : speed.hashCode());
        return result;
    }
    
    @Override
    public String toString() {
        return "SpeedSampleS(" +
            "timestampInMilli=" + timestampInMilli +
            ", speed=" + speed +
        ")";
    }
    
}
