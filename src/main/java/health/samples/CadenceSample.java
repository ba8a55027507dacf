/*
 * Immutable value pairing a nullable cadence reading with a nullable timestamp; equals, hashCode
 * and toString all derive from both fields, so instances can serve as set members or map keys.
 */
package health.samples;

import kotlin.jvm.internal.Intrinsics;

public final class CadenceSample {
  private final Double cadence;

  private final Long timestampInMilli;

  public CadenceSample(Double cadence, Long timestampInMilli) {
    this.cadence = cadence;
    this.timestampInMilli = timestampInMilli;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof CadenceSample)) return false;
    CadenceSample that = (CadenceSample) other;

    // Intrinsics.areEqual is null-safe, so two null cadences match, and boxed Double equality
    // treats NaN as equal to NaN.
    if (!Intrinsics.areEqual(cadence, that.cadence)) return false;
    if (!Intrinsics.areEqual(timestampInMilli, that.timestampInMilli)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int hash = (cadence == null ? 0 : cadence.hashCode()) * 31;
    hash = hash + (timestampInMilli != null ? timestampInMilli.hashCode() : 0);
    return hash;
  }

  @Override
  public String toString() {
    return "CadenceSampleS(cadence=" + cadence + ", timestampInMilli=" + timestampInMilli + ")";
  }
}
