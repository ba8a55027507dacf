/*
 * Immutable value pairing a nullable timestamp with a nullable height; both fields drive equals,
 * hashCode and toString.
 */
package health.samples;

import kotlin.jvm.internal.Intrinsics;

public final class HeightSample {
  private final Long timestampInMilli;

  private final Double height;

  public HeightSample(Long timestampInMilli, Double height) {
    this.timestampInMilli = timestampInMilli;
    this.height = height;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof HeightSample)) return false;
    HeightSample that = (HeightSample) other;

    // Both comparisons are null-safe, so two samples with every field null are equal.
    if (!Intrinsics.areEqual(timestampInMilli, that.timestampInMilli)) return false;
    if (!Intrinsics.areEqual(height, that.height)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Nulls hash as 0: a null timestamp with a null height gives 0, and timestamp 4 with a null
    // height gives 124.
    int hash = (timestampInMilli == null ? 0 : timestampInMilli.hashCode()) * 31;
    hash = hash + (height != null ? height.hashCode() : 0);
    return hash;
  }

  @Override
  public String toString() {
    return "HeightSampleS(timestampInMilli=" + timestampInMilli + ", height=" + height + ")";
  }
}
