package health.samples;

/**
 * The steps counted over a span, stamped at the span's start. Both fields are primitives, so
 * equality and hash never have to handle null.
 */
public final class StepSample {
  private long steps;

  private long timestampInMilli;

  public StepSample(long steps, long timestampInMilli) {
    this.steps = steps;
    this.timestampInMilli = timestampInMilli;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof StepSample)) return false;
    StepSample that = (StepSample) other;

    if (steps != that.steps) return false;
    if (timestampInMilli != that.timestampInMilli) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int hash = Long.hashCode(steps);
    hash = (hash * 31) + Long.hashCode(timestampInMilli);
    return hash;
  }

  @Override
  public String toString() {
    return "StepSampleS(steps=" + steps + ", timestampInMilli=" + timestampInMilli + ")";
  }
}
