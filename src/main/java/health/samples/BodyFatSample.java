/*
 * Pairs a boxed timestamp with a body-fat value, both nullable; equality and the hash are
 * null-safe over both fields.
 */
package health.samples;

public final class BodyFatSample {
    private final Long timestampInMilli;
    private final Double bodyFat;

    public BodyFatSample(Long timestampInMilli, Double bodyFat) {
        this.timestampInMilli = timestampInMilli;
        this.bodyFat = bodyFat;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BodyFatSample)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.timestampInMilli, ((BodyFatSample) o).timestampInMilli))
            return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.bodyFat, ((BodyFatSample) o).bodyFat)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = 0;
        // A null timestamp adds 0, so a null timestamp with a body-fat value of v hashes to
        // Double.hashCode(v) alone.
        result = (result * 31) + (timestampInMilli == null ? 0 : timestampInMilli.hashCode());
        result = (result * 31) + (bodyFat == null ? 0 : bodyFat.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "BodyFatSampleS(timestampInMilli=" + this.timestampInMilli + ", bodyFat=" + this.bodyFat + ")";
    }
}
