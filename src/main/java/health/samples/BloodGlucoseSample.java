/*
 * Pairs a boxed timestamp with a glucose value, either of which may be null; equals and hashCode
 * cover both fields.
 */
package health.samples;

public final class BloodGlucoseSample {
    private final Long timestampInMilli;
    private final Double bloodGlucose;

    public BloodGlucoseSample(Long timestampInMilli, Double bloodGlucose) {
        this.timestampInMilli = timestampInMilli;
        this.bloodGlucose = bloodGlucose;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BloodGlucoseSample)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.timestampInMilli, ((BloodGlucoseSample) o).timestampInMilli))
            return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.bloodGlucose, ((BloodGlucoseSample) o).bloodGlucose))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = 0;
        // The fold starts from 0 and a null adds 0. A timestamp of 5 with a null value gives (0 *
        // 31 + 5) * 31 + 0 = 155, and two nulls give 0.
        result = (result * 31) + (timestampInMilli == null ? 0 : timestampInMilli.hashCode());
        result = (result * 31) + (bloodGlucose == null ? 0 : bloodGlucose.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "BloodGlucoseSampleS(timestampInMilli=" + this.timestampInMilli + ", bloodGlucodeLevel=" + this.bloodGlucose + ")";
    }
}
