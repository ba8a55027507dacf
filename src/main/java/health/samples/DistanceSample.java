/*
 * Value object pairing a required timestamp with a nullable distance, with equality and hashing
 * over both fields.
 */
package health.samples;

import kotlin.jvm.internal.Intrinsics;

public final class DistanceSample {
    private final long timestampInMilli;

    private Double distanceM;

    public DistanceSample(long timestampInMilli, Double distanceM) {
        this.timestampInMilli = timestampInMilli;
        this.distanceM = distanceM;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DistanceSample)) return false;
        DistanceSample that = (DistanceSample) other;

        // The primitive timestamp is compared directly; the nullable distance goes through
        // Intrinsics.areEqual, which matches null only with null.
        if (timestampInMilli != that.timestampInMilli) return false;
        if (!Intrinsics.areEqual(distanceM, that.distanceM)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is Long.hashCode(timestamp) * 31 plus the distance hash, or 0 when the distance
        // is null; timestamp 2 with a null distance gives 62.
        int hash = Long.hashCode(timestampInMilli) * 31;
        hash = hash + (distanceM == null ? 0 : distanceM.hashCode());
        return hash;
    }

    @Override
    public String toString() {
        return "DistanceSampleS(timestampInMilli=" + timestampInMilli + ", distanceM=" + distanceM + ")";
    }
}
