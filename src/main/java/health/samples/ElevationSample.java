/*
 * Value object pairing a required timestamp with a nullable elevation reading; equals, hashCode
 * and toString each use both fields.
 */
package health.samples;

import kotlin.jvm.internal.Intrinsics;

public final class ElevationSample {
    private final long timestampInMilli;
    private Double elevationM;

    public ElevationSample(long timestampInMilli, Double elevationM) {
        this.timestampInMilli = timestampInMilli;
        this.elevationM = elevationM;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ElevationSample)) return false;
        ElevationSample that = (ElevationSample) other;

        // The timestamp must match exactly; the elevation then goes through the null-safe
        // Intrinsics.areEqual, so null equals only null.
        if (timestampInMilli != that.timestampInMilli) return false;
        if (!Intrinsics.areEqual(elevationM, that.elevationM)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Timestamp 3 with a null elevation hashes to 3 * 31 + 0 = 93.
        int hash = Long.hashCode(timestampInMilli) * 31;
        hash = hash + (elevationM == null ? 0 : elevationM.hashCode());
        return hash;
    }

    @Override
    public String toString() {
        return "ElevationSampleS(timestampInMilli=" + timestampInMilli + ", elevationM=" + elevationM + ")";
    }
}
