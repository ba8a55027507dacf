/*
 * Value object holding a nullable latitude, longitude and timestamp; all three take part in
 * equality, hashing and the text form.
 */
package health.samples;

import kotlin.jvm.internal.Intrinsics;

public final class LocationSample {
    private Double latitude;

    private Double longitude;

    private Long timestampInMilli;

    public LocationSample(Double latitude, Double longitude, Long timestampInMilli) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestampInMilli = timestampInMilli;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LocationSample)) return false;
        LocationSample that = (LocationSample) other;

        // Each field is compared null-safely in declaration order, and the method returns at the
        // first difference.
        if (!Intrinsics.areEqual(latitude, that.latitude)) return false;
        if (!Intrinsics.areEqual(longitude, that.longitude)) return false;
        if (!Intrinsics.areEqual(timestampInMilli, that.timestampInMilli)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is ((lat * 31) + lon) * 31 + ts, with nulls counted as 0; with both coordinates
        // null and timestamp 7 the result is 7.
        int hash = (latitude == null ? 0 : latitude.hashCode()) * 31;
        hash = (hash + (longitude == null ? 0 : longitude.hashCode())) * 31;
        hash = hash + (timestampInMilli != null ? timestampInMilli.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Any missing field prints as null.
        return "LocationSampleS(latitude=" + latitude + ", longitude=" + longitude + ", timestampInMilli=" + timestampInMilli + ")";
    }
}
