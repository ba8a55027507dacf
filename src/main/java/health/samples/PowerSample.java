/*
 * Holds one power reading in watts with its timestamp as a value object; equals, hashCode and
 * toString each cover both fields.
 */
package health.samples;

import kotlin.jvm.internal.Intrinsics;

/**
 * Represents the power (watts) at a timestamp
 */
public final class PowerSample {
    
    /**
     * Both fields are boxed and may be null, and the constructor checks neither. equals treats
     * null as equal only to null, and hashCode counts null as 0.
     */
    private final Double watt;
    private final Long timestampInMilli;
    
    /**
     * The timestamp parameter is stored in timestampInMilli unchanged.
     */
    public PowerSample(Double watt, Long timestamp) {
        this.watt = watt;
        this.timestampInMilli = timestamp;
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PowerSample)) return false;
        PowerSample that = (PowerSample) other;
        if (!Intrinsics.areEqual(watt, that.watt)) return false;
        if (!Intrinsics.areEqual(timestampInMilli, that.timestampInMilli)) return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        int result = 0;
        result = result * 31 + ((watt == null) ? 0 : watt.hashCode());
        result = result * 31 + ((timestampInMilli == null) ? 0 : timestampInMilli.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "PowerSampleS(" +
            "watt=" + watt +
            ", timestampInMilli=" + timestampInMilli +
        ")";
    }
    
}
