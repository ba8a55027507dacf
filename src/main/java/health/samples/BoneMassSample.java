/*
 * Pairs a boxed timestamp with a bone-mass value, both nullable; equals uses null-safe areEqual
 * and hashCode folds both fields from a 0 seed.
 */
package health.samples;

public final class BoneMassSample {
    private final Long timestampInMilli;
    private final Double boneMass;

    public BoneMassSample(Long timestampInMilli, Double boneMass) {
        this.timestampInMilli = timestampInMilli;
        this.boneMass = boneMass;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BoneMassSample)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.timestampInMilli, ((BoneMassSample) o).timestampInMilli))
            return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.boneMass, ((BoneMassSample) o).boneMass)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = 0;
        // A timestamp of 1 with a null value hashes to 31, since the null adds 0 after the
        // multiply.
        result = (result * 31) + (timestampInMilli == null ? 0 : timestampInMilli.hashCode());
        result = (result * 31) + (boneMass == null ? 0 : boneMass.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "BoneMassSampleS(timestampInMilli=" + this.timestampInMilli + ", boneMass=" + this.boneMass + ")";
    }
}
