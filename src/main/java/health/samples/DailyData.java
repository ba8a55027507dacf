/*
 * Holds one period's figures: start and end times, a tz value, five sets of raw samples, and
 * nullable Long and Double summary values. The full constructor stores every argument as given.
 * The mask constructor only picks the tz value and then delegates to the full constructor. equals,
 * hashCode and toString all walk the same 22 fields in declaration order, so two instances are
 * equal only when every field matches.
 */
package health.samples;

import app.http.SampleDefaults;
import java.util.Set;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DailyData {

    private long startTimeMilli;

    private long endTimeMilli;

    /**
     * Copied straight from the constructor argument unless the mask constructor substitutes
     * SampleDefaults.getTimeZone().
     */
    private int tz;

    /**
     * The five sample sets are taken by reference with no copy or null check; equals accepts null
     * sets but hashCode dereferences each one.
     */
    private Set<HeartRateSample> hr;

    private Set<HrvSample> hrv;

    private Set<FloorClimbedSample> floorClimbedSamples;

    private Set<StepSample> stepSamples;

    private Set<Spo2Sample> spo2;

    /**
     * Summary figures from here on are boxed and may be null; equals and hashCode treat two nulls
     * as matching.
     */
    private Long minHr;

    private Long avgHr;

    private Long maxHr;

    private Long restingHr;

    private Double avgHrv;

    private Long activityMilliSeconds;

    private Double activeEnergyBurnt;

    private Double basalEnergyBurnt;

    private Double distanceM;

    private Double elevationGainedM;

    private Double floorsClimbed;

    private Long steps;

    private Long swimStrokes;

    private Double totalEnergyBurnt;

    /**
     * Stores each argument as given, with no validation, so a start after the end or any null set
     * or figure is accepted.
     */
    public DailyData(long startTimeMilli, long endTimeMilli, int tz, Set<HeartRateSample> hr, Set<HrvSample> hrv, Set<FloorClimbedSample> floorClimbedSamples, Set<StepSample> stepSamples, Set<Spo2Sample> spo2, Long minHr, Long avgHr, Long maxHr, Long restingHr, Double avgHrv, Long activityMilliSeconds, Double activeEnergyBurnt, Double basalEnergyBurnt, Double distanceM, Double elevationGainedM, Double floorsClimbed, Long steps, Long swimStrokes, Double totalEnergyBurnt) {
        this.startTimeMilli = startTimeMilli;
        this.endTimeMilli = endTimeMilli;
        this.tz = tz;
        this.hr = hr;
        this.hrv = hrv;
        this.floorClimbedSamples = floorClimbedSamples;
        this.stepSamples = stepSamples;
        this.spo2 = spo2;
        this.minHr = minHr;
        this.avgHr = avgHr;
        this.maxHr = maxHr;
        this.restingHr = restingHr;
        this.avgHrv = avgHrv;
        this.activityMilliSeconds = activityMilliSeconds;
        this.activeEnergyBurnt = activeEnergyBurnt;
        this.basalEnergyBurnt = basalEnergyBurnt;
        this.distanceM = distanceM;
        this.elevationGainedM = elevationGainedM;
        this.floorsClimbed = floorsClimbed;
        this.steps = steps;
        this.swimStrokes = swimStrokes;
        this.totalEnergyBurnt = totalEnergyBurnt;
    }

   // Bit 4 of mask selects the default time zone instead of tz.
   public DailyData(long startTimeMilli, long endTimeMilli, int tz,Set<HeartRateSample> hr, Set<HrvSample> hrv, Set<FloorClimbedSample> floorClimbedSamples, Set<StepSample> stepSamples, Set<Spo2Sample> spo2, Long minHr, Long avgHr, Long maxHr, Long restingHr, Double avgHrv, Long activityMilliSeconds, Double activeEnergyBurnt, Double basalEnergyBurnt, Double distanceM, Double elevationGainedM, Double floorsClimbed, Long steps, Long swimStrokes, Double totalEnergyBurnt, int mask, DefaultConstructorMarker defaultConstructorMarker) {
       // Only the value 4 in mask matters here: mask 4 or 7 swaps in the default, and mask 0 or 3
       // keeps tz. The marker argument is unused, and every other value passes through unchanged.
       this(startTimeMilli, endTimeMilli, (mask & 4) != 0 ? SampleDefaults.getTimeZone() : tz,
                hr, hrv, floorClimbedSamples, stepSamples, spo2, minHr, avgHr, maxHr, restingHr, avgHrv,
                activityMilliSeconds, activeEnergyBurnt, basalEnergyBurnt, distanceM, elevationGainedM,
                floorsClimbed, steps, swimStrokes, totalEnergyBurnt);
    }

    /**
     * Compares all 22 fields in declaration order and stops at the first mismatch.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DailyData)) return false;
        DailyData that = (DailyData) other;

        // Primitive fields are compared with !=, so the times and tz must match exactly.
        if (startTimeMilli != that.startTimeMilli) return false;
        if (endTimeMilli != that.endTimeMilli) return false;
        if (tz != that.tz) return false;
        // Sets compare by their elements under the Set contract, independent of iteration order or
        // set implementation; elements are matched with each sample type's own equals.
        if (!Intrinsics.areEqual(hr, that.hr)) return false;
        if (!Intrinsics.areEqual(hrv, that.hrv)) return false;
        if (!Intrinsics.areEqual(floorClimbedSamples, that.floorClimbedSamples)) return false;
        if (!Intrinsics.areEqual(stepSamples, that.stepSamples)) return false;
        if (!Intrinsics.areEqual(spo2, that.spo2)) return false;
        if (!Intrinsics.areEqual(minHr, that.minHr)) return false;
        if (!Intrinsics.areEqual(avgHr, that.avgHr)) return false;
        if (!Intrinsics.areEqual(maxHr, that.maxHr)) return false;
        if (!Intrinsics.areEqual(restingHr, that.restingHr)) return false;
        if (!Intrinsics.areEqual(avgHrv, that.avgHrv)) return false;
        if (!Intrinsics.areEqual(activityMilliSeconds, that.activityMilliSeconds)) return false;
        if (!Intrinsics.areEqual(activeEnergyBurnt, that.activeEnergyBurnt)) return false;
        if (!Intrinsics.areEqual(basalEnergyBurnt, that.basalEnergyBurnt)) return false;
        if (!Intrinsics.areEqual(distanceM, that.distanceM)) return false;
        if (!Intrinsics.areEqual(elevationGainedM, that.elevationGainedM)) return false;
        if (!Intrinsics.areEqual(floorsClimbed, that.floorsClimbed)) return false;
        if (!Intrinsics.areEqual(steps, that.steps)) return false;
        if (!Intrinsics.areEqual(swimStrokes, that.swimStrokes)) return false;
        if (!Intrinsics.areEqual(totalEnergyBurnt, that.totalEnergyBurnt)) return false;
        return true;
    }

    /**
     * Folds every field into a 31-based polynomial in the same order as equals, so equal objects
     * hash alike; int overflow simply wraps.
     */
    @Override
    public int hashCode() {
        // Long.hashCode folds the 64-bit value into an int by XORing its high and low halves; for
        // example, 1 hashes to 1.
        int hash = Long.hashCode(startTimeMilli);
        hash = (hash * 31) + Long.hashCode(endTimeMilli);
        hash = (hash * 31) + Integer.hashCode(tz);
        // These five lines throw NullPointerException if the matching set is null, so hashing
        // requires all sample sets to be present.
        hash = (hash * 31) + hr.hashCode();
        hash = (hash * 31) + hrv.hashCode();
        hash = (hash * 31) + floorClimbedSamples.hashCode();
        hash = (hash * 31) + stepSamples.hashCode();
        hash = (hash * 31) + spo2.hashCode();
        // A null summary figure contributes 0, so it hashes like a figure whose own hash is 0, but
        // equals still tells the two apart.
        hash = (hash * 31) + (minHr == null ? 0 : minHr.hashCode());
        hash = (hash * 31) + (avgHr == null ? 0 : avgHr.hashCode());
        hash = (hash * 31) + (maxHr == null ? 0 : maxHr.hashCode());
        hash = (hash * 31) + (restingHr == null ? 0 : restingHr.hashCode());
        hash = (hash * 31) + (avgHrv == null ? 0 : avgHrv.hashCode());
        hash = (hash * 31) + (activityMilliSeconds == null ? 0 : activityMilliSeconds.hashCode());
        hash = (hash * 31) + (activeEnergyBurnt == null ? 0 : activeEnergyBurnt.hashCode());
        hash = (hash * 31) + (basalEnergyBurnt == null ? 0 : basalEnergyBurnt.hashCode());
        hash = (hash * 31) + (distanceM == null ? 0 : distanceM.hashCode());
        hash = (hash * 31) + (elevationGainedM == null ? 0 : elevationGainedM.hashCode());
        hash = (hash * 31) + (floorsClimbed == null ? 0 : floorsClimbed.hashCode());
        hash = (hash * 31) + (steps == null ? 0 : steps.hashCode());
        hash = (hash * 31) + (swimStrokes == null ? 0 : swimStrokes.hashCode());
        hash = (hash * 31) + (totalEnergyBurnt == null ? 0 : totalEnergyBurnt.hashCode());
        return hash;
    }

    /**
     * Lists every field as name=value; sets print through their own toString, so the output grows
     * with the number of samples.
     */
    @Override
    public String toString() {
        return "DailyData(startTimeMilli=" + startTimeMilli + ", endTimeMilli=" + endTimeMilli
                + ", tz=" + tz
                + ", hr=" + hr + ", hrv=" + hrv + ", floorClimbedSamples=" + floorClimbedSamples
                + ", stepSamples=" + stepSamples + ", spo2=" + spo2 + ", minHr=" + minHr + ", avgHr=" + avgHr
                + ", maxHr=" + maxHr + ", restingHr=" + restingHr
                + ", avgHrv=" + avgHrv + ", activityMilliSeconds=" + activityMilliSeconds
                + ", activeEnergyBurnt=" + activeEnergyBurnt + ", basalEnergyBurnt=" + basalEnergyBurnt
                + ", distanceM=" + distanceM + ", elevationGainedM=" + elevationGainedM
                + ", floorsClimbed=" + floorsClimbed + ", steps=" + steps + ", swimStrokes=" + swimStrokes
                + ", totalEnergyBurnt=" + totalEnergyBurnt + ")";
    }
}
