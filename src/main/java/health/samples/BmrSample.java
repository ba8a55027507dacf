/*
 * Pairs a boxed timestamp with a bmr value, both nullable; equals uses null-safe areEqual and
 * hashCode folds both fields from a 0 seed.
 */
package health.samples;

public final class BmrSample {
    private final Long timestampInMilli;
    private final Double bmr;

    public BmrSample(Long timestampInMilli, Double bmr) {
        this.timestampInMilli = timestampInMilli;
        this.bmr = bmr;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BmrSample)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.timestampInMilli, ((BmrSample) o).timestampInMilli))
            return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.bmr, ((BmrSample) o).bmr)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = 0;
        // A null field adds 0, so a timestamp of 3 with a null bmr hashes to 3 * 31 = 93.
        result = (result * 31) + (timestampInMilli == null ? 0 : timestampInMilli.hashCode());
        result = (result * 31) + (bmr == null ? 0 : bmr.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "BMRSampleS(timestampInMilli=" + this.timestampInMilli + ", bmr=" + this.bmr +
                ")";
    }
}
