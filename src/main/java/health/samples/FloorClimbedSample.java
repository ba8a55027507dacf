/*
 * Value object holding a floor count and a timestamp, both primitive, with equality and hashing
 * over the pair.
 */
package health.samples;

public final class FloorClimbedSample {
  private double floors;

  private long timestampInMilli;

  public FloorClimbedSample(double floors, long timestampInMilli) {
    this.floors = floors;
    this.timestampInMilli = timestampInMilli;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof FloorClimbedSample)) return false;
    FloorClimbedSample that = (FloorClimbedSample) other;

    // Double.compare matches NaN with NaN and separates 0.0 from -0.0, consistent with
    // Double.hashCode below.
    if (Double.compare(floors, that.floors) != 0) return false;
    if (timestampInMilli != that.timestampInMilli) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int hash = Double.hashCode(floors);
    // Here floors seeds the hash, and the timestamp hash is added after multiplying by 31.
    hash = (hash * 31) + Long.hashCode(timestampInMilli);
    return hash;
  }

  @Override
  public String toString() {
    return "FloorClimbedSampleS(floors=" + floors + ", timestampInMilli=" + timestampInMilli + ")";
  }
}
