/*
 * Immutable value pairing a nullable timestamp with a nullable lean body mass; equals, hashCode
 * and toString use both.
 */
package health.samples;

import kotlin.jvm.internal.Intrinsics;

public final class LeanBodySample {
  private final Long timestampInMilli;

  private final Double leanBodyMass;

  public LeanBodySample(Long timestampInMilli, Double leanBodyMass) {
    this.timestampInMilli = timestampInMilli;
    this.leanBodyMass = leanBodyMass;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof LeanBodySample)) return false;
    LeanBodySample that = (LeanBodySample) other;

    // Intrinsics.areEqual matches null only with null and otherwise falls back to the boxed
    // equals.
    if (!Intrinsics.areEqual(timestampInMilli, that.timestampInMilli)) return false;
    if (!Intrinsics.areEqual(leanBodyMass, that.leanBodyMass)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The timestamp hash, or 0 for null, is multiplied by 31 before the mass hash is added;
    // timestamp 1 with a null mass gives 31.
    int hash = (timestampInMilli == null ? 0 : timestampInMilli.hashCode()) * 31;
    hash = hash + (leanBodyMass != null ? leanBodyMass.hashCode() : 0);
    return hash;
  }

  @Override
  public String toString() {
    return "LeanBodySampleS(timestampInMilli=" + timestampInMilli + ", leanBodyMass=" + leanBodyMass + ")";
  }
}
