/*
 * Value object holding a primitive hrv reading and timestamp; getHrv exposes the reading, and
 * equality covers both fields.
 */
package health.samples;

public final class HrvSample {
  private double hrv;

  private long timestampInMilli;

  public HrvSample(double hrv, long timestampInMilli) {
    this.hrv = hrv;
    this.timestampInMilli = timestampInMilli;
  }

  /**
   * Only the reading has an accessor; the timestamp is read only inside equals, hashCode and
   * toString.
   */
  public final double getHrv() {
    return hrv;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof HrvSample)) return false;
    HrvSample that = (HrvSample) other;

    // Double.compare treats NaN readings as equal and 0.0 and -0.0 as different.
    if (Double.compare(hrv, that.hrv) != 0) return false;
    if (timestampInMilli != that.timestampInMilli) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int hash = Double.hashCode(hrv);
    hash = (hash * 31) + Long.hashCode(timestampInMilli);
    return hash;
  }

  @Override
  public String toString() {
    return "HRVSampleS(hrv=" + hrv + ", timestampInMilli=" + timestampInMilli + ")";
  }
}
