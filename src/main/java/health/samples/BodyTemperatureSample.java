/*
 * Pairs a boxed timestamp with a temperature, either of which may be null; equals and hashCode
 * cover both fields in that order.
 */
package health.samples;

public final class BodyTemperatureSample {
    private final Long timestampInMilli;
    private final Double temperature;

    public BodyTemperatureSample(Long timestampInMilli, Double temperature) {
        this.timestampInMilli = timestampInMilli;
        this.temperature = temperature;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BodyTemperatureSample)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.timestampInMilli, ((BodyTemperatureSample) o).timestampInMilli))
            return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.temperature, ((BodyTemperatureSample) o).temperature))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = 0;
        // Two nulls hash to 0; a timestamp of 4 with a null temperature gives 4 * 31 = 124.
        result = (result * 31) + (timestampInMilli == null ? 0 : timestampInMilli.hashCode());
        result = (result * 31) + (temperature == null ? 0 : temperature.hashCode());
        return result;
    }

    @Override
    public final String toString() {
        return "BodyTemperatureS(timestampInMilli=" + this.timestampInMilli + ", temperature=" + this.temperature + ")";
    }
}
