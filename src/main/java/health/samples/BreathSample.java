/*
 * Holds a breathing rate and its timestamp as primitives, so neither can be null. The constructor
 * takes the rate first, while the boxed samples take the timestamp first.
 */
package health.samples;

public final class BreathSample {
    private double breathPerMin;
    private long timestampInMilli;

    /**
     * Argument order matters: both values are numbers, and swapping them still compiles, silently
     * storing each in the other field.
     */
    public BreathSample(double breathPerMin, long timestampInMilli) {
        this.breathPerMin = breathPerMin;
        this.timestampInMilli = timestampInMilli;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BreathSample)) return false;
        // The double goes through Double.compare while the long is compared with !=. The hash mirrors
        // this, using Double.hashCode then Long.hashCode folded with 31.
        if (Double.compare(this.breathPerMin, ((BreathSample) o).breathPerMin) != 0) return false;
        if (this.timestampInMilli != ((BreathSample) o).timestampInMilli) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Seeds with the rate's hash rather than 0, so the result is Double.hashCode(rate) * 31 +
        // Long.hashCode(timestamp).
        int result = Double.hashCode(this.breathPerMin);
        result = (result * 31) + Long.hashCode(this.timestampInMilli);
        return result;
    }

    @Override
    public final String toString() {
        return "BreathSampleS(breathPerMin=" + this.breathPerMin + ", timestampInMilli=" +
                this.timestampInMilli + ")";
    }
}
