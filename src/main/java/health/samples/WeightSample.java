/*
 * Pairs a boxed timestamp with a weight, either of which may be null; equals and hashCode are
 * null-safe and cover both fields.
 */
package health.samples;

public final class WeightSample {
    private final Long timestampInMilli;
    private final Double weight;

    public WeightSample(Long timestampInMilli, Double weight) {
        this.timestampInMilli = timestampInMilli;
        this.weight = weight;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WeightSample)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.timestampInMilli, ((WeightSample) o).timestampInMilli))
            return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.weight, ((WeightSample) o).weight)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = 0;
        // With a 0 seed, a timestamp of 10 and a null weight hash to 10 * 31 = 310.
        result = (result * 31) + (timestampInMilli == null ? 0 : timestampInMilli.hashCode());
        result = (result * 31) + (weight == null ? 0 : weight.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "WeightSampleS(timestampInMilli=" + this.timestampInMilli + ", weight=" + this.weight + ")";
    }
}
