/*
 * Holds one activity as a value object: its start and end in milliseconds, a time-zone int, an
 * activity type, several sample sets and nullable summary figures. The typed constructor rejects a
 * null activityType or sample set, with speed as the one exception. The masked constructor can
 * replace tz with SampleDefaults.getTimeZone() before handing everything to the typed one. equals,
 * hashCode and toString each walk the same 32 fields in declaration order, so instances built from
 * equal arguments compare equal and hash alike. Fields are private and are set only in the
 * constructor.
 */
package health.samples;

import java.util.Set;
import app.http.SampleDefaults;

/**
 * Final, so the instanceof test in equals cannot be loosened by a subclass and equality stays
 * symmetric.
 */
public final class ActivityData {
    /**
     * Primitive, so it is never null; equals compares it with != rather than areEqual.
     */
    private long startTimeMilli;
    /**
     * Either the caller's value or SampleDefaults.getTimeZone() through the masked constructor. It
     * takes part in equality, so the same span stored under two tz values gives unequal objects.
     */
    private int tz;
    private long endTimeMilli;
    /**
     * An empty set passes the constructor check and equals only another empty set.
     */
    private Set<HeartRateSample> hr;
    private Set<HrvSample> hrv;
    /**
     * Compared with String.equals, so "Run" and "run" make two instances unequal.
     */
    private String activityType;
    private Set<LocationSample> location;
    private Set<PowerSample> power;
    private Set<CadenceSample> cadence;
    private Set<Spo2Sample> oxygenSat;
    private Set<ElevationSample> elevation;
    /**
     * The boxed figures from here down may be null; equals treats two nulls as equal, and hashCode
     * counts a null as 0.
     */
    private Long minHr;
    private Long avgHr;
    private Long maxHr;
    private Long restingHr;
    private Double avgHrv;
    private Long activityMilliSeconds;
    private Double activeEnergyBurnt;
    private Double bmrCalories;
    private Double distanceM;
    private Double avgSpeed;
    private Double minSpeed;
    private Double maxSpeed;
    /**
     * The one sample set that the constructor does not check, so it may be null; hashCode guards
     * it and toString prints "null".
     */
    private Set<SpeedSample> speed;
    private Double minPace;
    private Double avgPace;
    private Double maxPace;
    private Double elevationGainedM;
    private Double floorsClimbed;
    private Long steps;
    private Long swimStrokes;
    private Double totalEnergyBurnt;

    /**
     * Stores each set reference as passed, with no copy, so a caller who later adds to a passed
     * set changes this object's equals and hashCode results.
     */
    public ActivityData(long startTimeMilli, int tz, long endTimeMilli, Set<HeartRateSample> hr, Set<HrvSample> hrv,
                        String activityType, Set<LocationSample> location, Set<PowerSample> power,
                        Set<CadenceSample> cadence, Set<Spo2Sample> oxygenSat, Set<ElevationSample> elevation,
                        Long minHr, Long avgHr, Long maxHr, Long restingHr, Double avgHrv,
                        Long activityMilliSeconds, Double activeEnergyBurnt, Double bmrCalories, Double distanceM,
                        Double avgSpeed, Double minSpeed, Double maxSpeed, Set<SpeedSample> speed,
                        Double minPace, Double avgPace, Double maxPace, Double elevationGainedM,
                        Double floorsClimbed, Long steps, Long swimStrokes, Double totalEnergyBurnt) {
        // activityType and every sample set except speed go through Intrinsics.checkNotNullParameter with their field
        // names. hashCode calls hashCode() on exactly these fields with no null guard, so a null
        // in any of them makes hashCode throw NullPointerException.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hr, "hr");
        // Checks run in parameter order and stop at the first null, so with hrv and power both
        // null the exception names hrv.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hrv, "hrv");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activityType, "activityType");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(location, "location");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(power, "power");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(cadence, "cadence");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(oxygenSat, "oxygenSat");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(elevation, "elevation");
        this.startTimeMilli = startTimeMilli;
        this.tz = tz;
        this.endTimeMilli = endTimeMilli;
        this.hr = hr;
        this.hrv = hrv;
        this.activityType = activityType;
        this.location = location;
        this.power = power;
        this.cadence = cadence;
        this.oxygenSat = oxygenSat;
        this.elevation = elevation;
        this.minHr = minHr;
        this.avgHr = avgHr;
        this.maxHr = maxHr;
        this.restingHr = restingHr;
        this.avgHrv = avgHrv;
        this.activityMilliSeconds = activityMilliSeconds;
        this.activeEnergyBurnt = activeEnergyBurnt;
        this.bmrCalories = bmrCalories;
        this.distanceM = distanceM;
        this.avgSpeed = avgSpeed;
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.speed = speed;
        this.minPace = minPace;
        this.avgPace = avgPace;
        this.maxPace = maxPace;
        this.elevationGainedM = elevationGainedM;
        this.floorsClimbed = floorsClimbed;
        this.steps = steps;
        this.swimStrokes = swimStrokes;
        this.totalEnergyBurnt = totalEnergyBurnt;
    }

    // Bit 2 of defaultMask selects the default time zone instead of tz.
    public ActivityData(long startTimeMilli, int tz, long endTimeMilli, Set hr, Set hrv, String activityType, Set location, Set power, Set cadence, Set oxygenSat, Set elevation, Long minHr, Long avgHr, Long maxHr, Long restingHr, Double avgHrv, Long activityMilliSeconds, Double activeEnergyBurnt, Double bmrCalories, Double distanceM, Double avgSpeed, Double minSpeed, Double maxSpeed, Set speed, Double minPace, Double avgPace, Double maxPace, Double elevationGainedM, Double floorsClimbed, Long steps, Long swimStrokes, Double totalEnergyBurnt, int defaultMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Only bit value 2 of defaultMask is read here. For example, 6 (binary 110) takes
        // SampleDefaults.getTimeZone(), while 5 (binary 101) keeps the passed tz. The raw Sets are
        // handed unchecked to the typed constructor.
        this(startTimeMilli, (defaultMask & 2) != 0 ? SampleDefaults.getTimeZone() : tz, endTimeMilli, hr, hrv, activityType, location, power, cadence, oxygenSat, elevation, minHr, avgHr, maxHr, restingHr, avgHrv, activityMilliSeconds, activeEnergyBurnt, bmrCalories, distanceM, avgSpeed, minSpeed, maxSpeed, speed, minPace, avgPace, maxPace, elevationGainedM, floorsClimbed, steps, swimStrokes, totalEnergyBurnt);
    }

    /**
     * Returns false at the first differing field. Primitives use != and the rest use
     * Intrinsics.areEqual, which is true for two nulls and otherwise calls equals on the first
     * value.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof ActivityData)) return false;
        // The primitive span fields are checked first, so objects with different times are
        // rejected without walking any sample set.
        if (this.startTimeMilli != ((ActivityData) o).startTimeMilli) return false;
        if (this.tz != ((ActivityData) o).tz) return false;
        if (this.endTimeMilli != ((ActivityData) o).endTimeMilli) return false;
        // Follows Set.equals: same size and mutual containment, so iteration order does not matter
        // and each element's equals decides membership.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.hr, ((ActivityData) o).hr)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.hrv, ((ActivityData) o).hrv)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.activityType, ((ActivityData) o).activityType)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.location, ((ActivityData) o).location)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.power, ((ActivityData) o).power)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.cadence, ((ActivityData) o).cadence)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.oxygenSat, ((ActivityData) o).oxygenSat)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.elevation, ((ActivityData) o).elevation)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.minHr, ((ActivityData) o).minHr)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.avgHr, ((ActivityData) o).avgHr)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.maxHr, ((ActivityData) o).maxHr)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.restingHr, ((ActivityData) o).restingHr)) return false;
        // Doubles compare through Double.equals, where NaN equals NaN and 0.0 differs from -0.0;
        // Double.hashCode below agrees with both cases.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.avgHrv, ((ActivityData) o).avgHrv)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.activityMilliSeconds, ((ActivityData) o).activityMilliSeconds)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.activeEnergyBurnt, ((ActivityData) o).activeEnergyBurnt)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.bmrCalories, ((ActivityData) o).bmrCalories)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.distanceM, ((ActivityData) o).distanceM)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.avgSpeed, ((ActivityData) o).avgSpeed)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.minSpeed, ((ActivityData) o).minSpeed)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.maxSpeed, ((ActivityData) o).maxSpeed)) return false;
        // Two null speed sets compare equal here, since areEqual accepts null on both sides.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.speed, ((ActivityData) o).speed)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.minPace, ((ActivityData) o).minPace)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.avgPace, ((ActivityData) o).avgPace)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.maxPace, ((ActivityData) o).maxPace)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.elevationGainedM, ((ActivityData) o).elevationGainedM)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.floorsClimbed, ((ActivityData) o).floorsClimbed)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.steps, ((ActivityData) o).steps)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.swimStrokes, ((ActivityData) o).swimStrokes)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.totalEnergyBurnt, ((ActivityData) o).totalEnergyBurnt))
            return false;
        return true;
    }

    /**
     * Folds every field as acc * 31 + fieldHash, in the same order as equals; int overflow wraps.
     * For startTimeMilli = 1, tz = 2, endTimeMilli = 3 the steps give 1, then 1 * 31 + 2 = 33,
     * then 33 * 31 + 3 = 1026.
     */
    @Override
    public final int hashCode() {
        // Long.hashCode xors the high and low 32 bits, so a value from 0 up to Integer.MAX_VALUE
        // hashes to itself.
        int result = Long.hashCode(this.startTimeMilli);
        int result1 = ((result * 31) + Integer.hashCode(this.tz)) * 31 + java.lang.Long.hashCode(this.endTimeMilli);
        // Set.hashCode sums the hashes of its elements, so two sets holding the same elements in a
        // different iteration order hash alike.
        int result2 = ((result1 * 31) + this.hr.hashCode()) * 31 + this.hrv.hashCode();
        int result3 = ((result2 * 31) + this.activityType.hashCode()) * 31 + this.location.hashCode();
        // From minHr onward each boxed value adds 0 when null, so the hash matches areEqual's rule
        // that null equals null.
        int result4 = ((((((((result3 * 31) + this.power.hashCode()) * 31 + this.cadence.hashCode()) * 31 + this.oxygenSat.hashCode()) * 31 + this.elevation.hashCode()) * 31 +
                (minHr == null ? 0 : minHr.hashCode())) * 31 +
                (avgHr == null ? 0 : avgHr.hashCode())) * 31 +
                (maxHr == null ? 0 : maxHr.hashCode())) * 31 +
                (restingHr == null ? 0 : restingHr.hashCode());
        // result5 is a scratch slot reused by each block below: it takes that field's hash or 0,
        // and the next line adds it and multiplies by 31 for the following field.
        int result5;
        result4 = result4 * 31;
        if (avgHrv == null) {
            result5 = 0;
        } else {
            result5 = avgHrv.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (activityMilliSeconds == null) {
            result5 = 0;
        } else {
            result5 = activityMilliSeconds.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (activeEnergyBurnt == null) {
            result5 = 0;
        } else {
            result5 = activeEnergyBurnt.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (bmrCalories == null) {
            result5 = 0;
        } else {
            result5 = bmrCalories.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (distanceM == null) {
            result5 = 0;
        } else {
            result5 = distanceM.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (avgSpeed == null) {
            result5 = 0;
        } else {
            result5 = avgSpeed.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (minSpeed == null) {
            result5 = 0;
        } else {
            result5 = minSpeed.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (maxSpeed == null) {
            result5 = 0;
        } else {
            result5 = maxSpeed.hashCode();
        }
        result4 = (result4 + result5) * 31;
        // The constructor does not check speed, so it is guarded here; a null speed adds 0.
        if (speed == null) {
            result5 = 0;
        } else {
            result5 = speed.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (minPace == null) {
            result5 = 0;
        } else {
            result5 = minPace.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (avgPace == null) {
            result5 = 0;
        } else {
            result5 = avgPace.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (maxPace == null) {
            result5 = 0;
        } else {
            result5 = maxPace.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (elevationGainedM == null) {
            result5 = 0;
        } else {
            result5 = elevationGainedM.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (floorsClimbed == null) {
            result5 = 0;
        } else {
            result5 = floorsClimbed.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (steps == null) {
            result5 = 0;
        } else {
            result5 = steps.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (swimStrokes == null) {
            result5 = 0;
        } else {
            result5 = swimStrokes.hashCode();
        }
        result4 = (result4 + result5) * 31;
        if (totalEnergyBurnt == null) {
            result5 = 0;
        } else {
            result5 = totalEnergyBurnt.hashCode();
        }
        // The last field is added with no trailing multiply, so the fold ends on
        // totalEnergyBurnt's hash.
        result4 += result5;
        return result4;
    }

    /**
     * Concatenates each field after a literal label, so renaming a field leaves its printed label
     * as written. Boxed nulls print as "null", and sets print through their own toString in their
     * iteration order.
     */
    @Override
    public final String toString() {
        return "ActivityData(startTimeMilli=" + this.startTimeMilli + ", tz=" + this.tz + ", endTimeMilli=" + this.endTimeMilli + ", hr=" + this.hr + ", hrv=" +
                this.hrv + ", activityType=" + this.activityType + ", location=" + this.location + ", power=" + this.power + ", cadence=" + this.cadence + ", " +
                "oxygenSat=" + this.oxygenSat + ", elevation=" + this.elevation + ", minHr=" + this.minHr + ", avgHr=" + this.avgHr + ", maxHr=" + this.maxHr + ", " +
                "restingHr=" + this.restingHr + ", avgHrv=" + this.avgHrv + ", activityMilliSeconds=" + this.activityMilliSeconds + ", activeEnergyBurnt=" +
                this.activeEnergyBurnt + ", bmrCalories=" + this.bmrCalories + ", distanceM=" + this.distanceM + ", avgSpeed=" + this.avgSpeed + ", minSpeed=" +
                this.minSpeed + ", maxSpeed=" + this.maxSpeed + ", speed=" + this.speed + ", minPace=" + this.minPace + ", avgPace=" + this.avgPace + ", maxPace=" +
                this.maxPace + ", " +
                "elevationGainedM=" + this.elevationGainedM + ", floorsClimbed=" + this.floorsClimbed + ", steps=" + this.steps + ", swimStrokes=" +
                this.swimStrokes + ", totalEnergyBurnt=" + this.totalEnergyBurnt + ")";
    }
}
