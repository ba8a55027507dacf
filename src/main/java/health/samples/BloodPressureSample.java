/*
 * Holds a boxed timestamp with systolic and diastolic values, each nullable. equals uses null-safe
 * areEqual and hashCode folds all three fields in the same order.
 */
package health.samples;

public final class BloodPressureSample {
    private final Long timestampInMilli;
    private final Double systolic;
    private final Double diastolic;

    public BloodPressureSample(Long timestampInMilli, Double systolic, Double diastolic) {
        this.timestampInMilli = timestampInMilli;
        this.systolic = systolic;
        this.diastolic = diastolic;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BloodPressureSample)) return false;
        // areEqual counts a null timestamp as equal only to another null timestamp.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.timestampInMilli, ((BloodPressureSample) o).timestampInMilli))
            return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.systolic, ((BloodPressureSample) o).systolic)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.diastolic, ((BloodPressureSample) o).diastolic))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = 0;
        // A timestamp of 2 with both values null gives ((0 * 31 + 2) * 31 + 0) * 31 + 0 = 1922.
        // Because each value gets its own multiplier, swapping systolic and diastolic usually
        // changes the hash.
        result = (result * 31) + (timestampInMilli == null ? 0 : timestampInMilli.hashCode());
        result = (result * 31) + (systolic == null ? 0 : systolic.hashCode());
        result = (result * 31) + (diastolic == null ? 0 : diastolic.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "BloodPressureSampleS(timestampInMilli=" + this.timestampInMilli + ", systolic=" + this.systolic + ", diastolic=" + this.diastolic + ")";
    }
}
