/*
 * Holds a blood-oxygen percentage with its timestamp as a value object; equals, hashCode and
 * toString each cover both fields.
 */
package health.samples;

import kotlin.jvm.internal.Intrinsics;

/**
 * Represents the percentage of oxygen in blood at a timestamp
 */
public final class Spo2Sample {

    /**
     * Both fields are boxed and may be null. The percentage is stored as given, with no check that
     * it lies between 0 and 100.
     */
    private Double spo2Percentage;
    private Long timestampInMilli;
    
    /**
     * The timestamp parameter is stored in timestampInMilli unchanged.
     */
    public Spo2Sample(Double spo2Percentage, Long timestamp) {
        this.spo2Percentage = spo2Percentage;
        this.timestampInMilli = timestamp;
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Spo2Sample)) return false;
        Spo2Sample that = (Spo2Sample) other;
        if (!Intrinsics.areEqual(spo2Percentage, that.spo2Percentage)) return false;
        if (!Intrinsics.areEqual(timestampInMilli, that.timestampInMilli)) return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        int result = 0;
        // A null percentage or timestamp contributes 0 to the hash, so equal instances, nulls
        // included, hash alike.
        result = result * 31 + ((spo2Percentage == null) ? 0 : spo2Percentage.hashCode());
        result = result * 31 + ((timestampInMilli == null) ? 0 : timestampInMilli.hashCode());
        return result;
    }
    
    @Override
    public String toString() {
        return "Spo2SampleS(" +
            "Spo2Percentage=" + spo2Percentage +
            ", timestampInMilli=" + timestampInMilli +
        ")";
    }
    
}
