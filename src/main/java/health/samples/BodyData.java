/*
 * Groups body measurements taken between two millisecond instants under an int time zone, with one
 * sample set per kind. The typed constructor stores the sets as given. The masked constructor can
 * replace tz with SampleDefaults.getTimeZone() before delegating. equals, hashCode and toString
 * all visit the 15 fields in declaration order, which here is start, end, tz rather than
 * ActivityData's start, tz, end.
 */
package health.samples;

import java.util.Set;
import app.http.SampleDefaults;

/**
 * Body measurements over a start–end span with an int tz, one set of samples per kind. Only spo2
 * goes through Intrinsics.checkNotNullParameter; every other set may be null and is hashed with a null guard.
 */
public final class BodyData {
    /**
     * Primitives, so they are never null; equals compares them with != before any set is examined.
     */
    private long startTimeInMilli;
    private long endTimeInMilli;
    /**
     * Part of equality and the hash, so identical samples stored under different tz values give
     * unequal objects.
     */
    private int tz;
    private Set<HeightSample> heightInM;
    private Set<WeightSample> weightInKg;
    private Set<BodyFatSample> bodyFat;
    private Set<HrvSample> hrv;
    private Set<HeartRateSample> hr;
    private Set<BmrSample> bmr;
    /**
     * The one field hashed without a null guard; the constructor check keeps it non-null.
     */
    private Set<Spo2Sample> spo2;
    private Set<BloodGlucoseSample> bloodGlucose;
    private Set<BloodPressureSample> bloodPressure;
    private Set<BodyTemperatureSample> bodyTemperature;
    private Set<BoneMassSample> boneMass;
    private Set<LeanBodySample> leanBodyMass;

    /**
     * Assigns each set reference directly with no copy, so later changes to a passed set show up
     * in equals and hashCode.
     */
    public BodyData(long startTimeInMilli, long endTimeInMilli, int tz, Set<HeightSample> heightInM,
                    Set<WeightSample> weightInKg, Set<BodyFatSample> bodyFat, Set<HrvSample> hrv,
                    Set<HeartRateSample> hr,
                    Set<BmrSample> bmr, Set<Spo2Sample> spo2, Set<BloodGlucoseSample> bloodGlucose,
                    Set<BloodPressureSample> bloodPressure, Set<BodyTemperatureSample> bodyTemperature, Set<BoneMassSample> boneMass,
                    Set<LeanBodySample> leanBodyMass) {
        // Runs before any assignment, and a null spo2 fails with the name "spo2".
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(spo2, "spo2");
        this.startTimeInMilli = startTimeInMilli;
        this.endTimeInMilli = endTimeInMilli;
        this.tz = tz;
        this.heightInM = heightInM;
        this.weightInKg = weightInKg;
        this.bodyFat = bodyFat;
        this.hrv = hrv;
        this.hr = hr;
        this.bmr = bmr;
        this.spo2 = spo2;
        this.bloodGlucose = bloodGlucose;
        this.bloodPressure = bloodPressure;
        this.bodyTemperature = bodyTemperature;
        this.boneMass = boneMass;
        this.leanBodyMass = leanBodyMass;
    }

    // Bit 4 of defaultMask selects the default time zone instead of tz.
    public BodyData(long startTimeInMilli, long endTimeInMilli, int tz, Set heightInM, Set weightInKg, Set bodyFat, Set hrv, Set hr, Set bmr, Set spo2, Set bloodGlucose, Set bloodPressure, Set bodyTemperature, Set boneMass, Set leanBodyMass, int defaultMask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Only bit value 4 is read here. For example, 4 (binary 100) or 5 (binary 101) takes
        // SampleDefaults.getTimeZone(), while 2 (binary 010) keeps the passed tz.
        this(startTimeInMilli, endTimeInMilli, (defaultMask & 4) != 0 ? SampleDefaults.getTimeZone() : tz, heightInM, weightInKg, bodyFat, hrv, hr, bmr, spo2, bloodGlucose, bloodPressure, bodyTemperature, boneMass, leanBodyMass);
    }

    /**
     * Same pattern as ActivityData.equals: an identity shortcut, then instanceof (false for null),
     * then each field in order, with areEqual treating two null sets as equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BodyData)) return false;
        if (this.startTimeInMilli != ((BodyData) o).startTimeInMilli) return false;
        if (this.endTimeInMilli != ((BodyData) o).endTimeInMilli) return false;
        if (this.tz != ((BodyData) o).tz) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.heightInM, ((BodyData) o).heightInM)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.weightInKg, ((BodyData) o).weightInKg)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.bodyFat, ((BodyData) o).bodyFat)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.hrv, ((BodyData) o).hrv)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.hr, ((BodyData) o).hr)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.bmr, ((BodyData) o).bmr)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.spo2, ((BodyData) o).spo2)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.bloodGlucose, ((BodyData) o).bloodGlucose)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.bloodPressure, ((BodyData) o).bloodPressure)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.bodyTemperature, ((BodyData) o).bodyTemperature))
            return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.boneMass, ((BodyData) o).boneMass)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.leanBodyMass, ((BodyData) o).leanBodyMass)) return false;
        return true;
    }

    /**
     * Folds the 15 fields with 31 in equals order. For start 1, end 2, tz 3 the steps give 1 * 31
     * + 2 = 33, then 33 * 31 + 3 = 1026, then 1026 * 31 = 31806 before heightInM's hash (0 if
     * null) is added.
     */
    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.startTimeInMilli);
        // tz is added as is, which gives the same value as Integer.hashCode(tz).
        int result1 =
                ((((result * 31) + java.lang.Long.hashCode(this.endTimeInMilli)) * 31) + this.tz) * 31;
        int result2 = result1 + (heightInM == null ? 0 : heightInM.hashCode());
        int result3 = (result2 * 31) + (weightInKg == null ? 0 : weightInKg.hashCode());
        int result4 = (((((result3 * 31) + (bodyFat == null ? 0 : bodyFat.hashCode())) * 31) +
                (hrv == null ? 0 : hrv.hashCode())) * 31) +
                (hr == null ? 0 : hr.hashCode());
        // This multiply opens the slot for bmr, whose hash is added on the line after the if
        // block.
        int result5 = result4 * 31;
        // The seed variable result is reused to hold bmr's hash or 0; its old value is already
        // folded into result1, so nothing is lost.
        if (bmr == null) {
            result = 0;
        } else {
            result = bmr.hashCode();
        }
        // An empty spo2 set hashes to 0 because Set.hashCode sums element hashes, the same amount
        // a null set adds elsewhere; equals still tells empty and null apart.
        result5 = ((((result5 + result) * 31) + this.spo2.hashCode()) * 31) +
                (bloodGlucose == null ? 0 : bloodGlucose.hashCode());
        result5 = (((result5 * 31) +
                (bloodPressure == null ? 0 : bloodPressure.hashCode())) * 31) +
                (bodyTemperature == null ? 0 : bodyTemperature.hashCode());
        // The trailing * 31 opens the slot for leanBodyMass, which is added last with no further
        // multiply.
        result5 = ((result5 * 31) + (boneMass == null ? 0 : boneMass.hashCode())) * 31;
        int result6;
        if (leanBodyMass == null) {
            result6 = 0;
        } else {
            result6 = leanBodyMass.hashCode();
        }
        result6 = result5 + result6;
        return result6;
    }

    /**
     * Prints every field after a literal label; a null set prints as "null" and other sets through
     * their own toString.
     */
    @Override
    public final String toString() {
        return "BodyData(startTimeInMilli=" + this.startTimeInMilli + ", endTimeInMilli=" +
                this.endTimeInMilli + ", tz=" + this.tz + ", heightInM=" + this.heightInM + ", weightInKg=" + this.weightInKg + ", bodyFat=" + this.bodyFat + ", hrv=" + this.hrv + ", hr=" + this.hr + ", bmr=" + this.bmr + ", spo2=" + this.spo2 + ", bloodGlucose=" + this.bloodGlucose +
                ", bloodPressure=" + this.bloodPressure + ", bodyTemperature=" + this.bodyTemperature + ", boneMass=" + this.boneMass + ", " +
                "leanBodyMass=" + this.leanBodyMass + ")";
    }
}
