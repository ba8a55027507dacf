package health.samples;

import app.http.SampleDefaults;
import java.util.Set;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Represents the data from a sleep session
 */
public final class SleepData {

    private long startTimeInMilli;
    private long endTimeInMilli;
    private int tz;
    /**
     * The five sets hold the caller's own references, not copies. hashCode calls hashCode() on
     * each one with no null guard, so all five must be non-null. Changing a set after construction
     * changes equals and hashCode.
     */
    private Set<Spo2Sample> spo2;
    private Set<HeartRateSample> hr;
    private Set<HrvSample> hrv;
    private Set<SleepSample> sleepSamples;
    /**
     * The summary values are stored as given and may be null. Nothing here derives them from hr or
     * hrv, or checks that minHr <= avgHr <= maxHr.
     */
    private Long avgHr;
    private Long minHr;
    private Long maxHr;
    private Double avgHrv;
    private Set<BreathSample> respiratoryData;

    /**
     * Constructor
     *
     * @param startTimeInMilli the start time (in millis)
     * @param endTimeInMilli   the end time (in millis)
     * @param tz               the timezone
     * @param spo2             the spo2 level during sleep
     * @param hr               the heart rate during sleep
     * @param hrv              the heart rate's variability during sleep
     * @param sleepSamples     the sleep stages
     * @param avgHr            the average value of the heart rate record of the sleep
     * @param minHr            the minimum value of the heart rate record of the sleep
     * @param maxHr            the maximum value of the heart rate record of the sleep
     * @param avgHrv           the average value of the Heart Rate's Variability during the sleep session
     * @param respiratoryData  the respiratory data during the sleep session
     */
    public SleepData(
        long startTimeInMilli, 
        long endTimeInMilli, 
        int tz,
        Set<Spo2Sample> spo2, 
        Set<HeartRateSample> hr, 
        Set<HrvSample> hrv, 
        Set<SleepSample> sleepSamples, 
        Long avgHr, 
        Long minHr, 
        Long maxHr, 
        Double avgHrv, 
        Set<BreathSample> respiratoryData
    ){
        Intrinsics.checkNotNullParameter(spo2, "spo2");
        Intrinsics.checkNotNullParameter(hr, "hr");
        Intrinsics.checkNotNullParameter(hrv, "hrv");
        Intrinsics.checkNotNullParameter(sleepSamples, "sleepSamples");
        Intrinsics.checkNotNullParameter(respiratoryData, "respiratoryData");
        this.startTimeInMilli = startTimeInMilli;
        this.endTimeInMilli = endTimeInMilli;
        this.tz = tz;
        this.spo2 = spo2;
        this.hr = hr;
        this.hrv = hrv;
        this.sleepSamples = sleepSamples;
        this.avgHr = avgHr;
        this.minHr = minHr;
        this.maxHr = maxHr;
        this.avgHrv = avgHrv;
        this.respiratoryData = respiratoryData;
    }

    // Default-argument constructor: bit 4 of the mask replaces tz with the default timezone
    public SleepData(
        long startTimeInMilli,
        long endTimeInMilli,
        int tz,
        Set spo2,
        Set hr,
        Set hrv,
        Set sleepSamples,
        Long avgHr,
        Long minHr,
        Long maxHr,
        Double avgHrv,
        Set respiratoryData,
        int $mask0,
        DefaultConstructorMarker $marker) {
        // The mask value 4 is bit index 2, which is tz's place as the third argument, counting
        // startTimeInMilli as bit 0. No other bit is read, so every other argument passes through
        // even when its bit is set, and $marker is not read. The raw Set parameters reach the
        // typed constructor by unchecked conversion, so their element types are not verified at
        // compile time.
        this(
            startTimeInMilli, 
            endTimeInMilli, 
            (($mask0 & 4) != 0) ? SampleDefaults.getTimeZone() : tz, 
            spo2, 
            hr, 
            hrv, 
            sleepSamples, 
            avgHr, 
            minHr, 
            maxHr, 
            avgHrv, 
            respiratoryData);
    }
    
    /**
     * The class is final, so this instanceof test keeps equals symmetric. Every field compared
     * here is also folded into hashCode.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SleepData)) return false;
        SleepData that = (SleepData) other;
        if (startTimeInMilli != that.startTimeInMilli) return false;
        if (endTimeInMilli != that.endTimeInMilli) return false;
        if (tz != that.tz) return false;
        if (!Intrinsics.areEqual(spo2, that.spo2)) return false;
        if (!Intrinsics.areEqual(hr, that.hr)) return false;
        if (!Intrinsics.areEqual(hrv, that.hrv)) return false;
        if (!Intrinsics.areEqual(sleepSamples, that.sleepSamples)) return false;
        if (!Intrinsics.areEqual(avgHr, that.avgHr)) return false;
        if (!Intrinsics.areEqual(minHr, that.minHr)) return false;
        if (!Intrinsics.areEqual(maxHr, that.maxHr)) return false;
        if (!Intrinsics.areEqual(avgHrv, that.avgHrv)) return false;
        if (!Intrinsics.areEqual(respiratoryData, that.respiratoryData)) return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        // Fields fold in declaration order with multiplier 31, a null summary value adds 0, and
        // overflow wraps silently.
        int result = 0;
        result = result * 31 + Long.hashCode(startTimeInMilli);
        result = result * 31 + Long.hashCode(endTimeInMilli);
        result = result * 31 + Integer.hashCode(tz);
        result = result * 31 + spo2.hashCode();
        result = result * 31 + hr.hashCode();
        result = result * 31 + hrv.hashCode();
        result = result * 31 + sleepSamples.hashCode();
        result = result * 31 + ((avgHr == null) ? 0 : avgHr.hashCode());
        result = result * 31 + ((minHr == null) ? 0 : minHr.hashCode());
        result = result * 31 + ((maxHr == null) ? 0 : maxHr.hashCode());
        result = result * 31 + ((avgHrv == null) ? 0 : avgHrv.hashCode());
        result = result * 31 + respiratoryData.hashCode();
        return result;
    }
    
    @Override
    public String toString() {
        return "SleepData(" +
            "startTimeInMilli=" + startTimeInMilli +
            ", endTimeInMilli=" + endTimeInMilli +
            ", tz=" + tz +
            ", spo2=" + spo2 +
            ", hr=" + hr +
            ", hrv=" + hrv +
            ", sleepSamples=" + sleepSamples +
            ", avgHr=" + avgHr +
            ", minHr=" + minHr +
            ", maxHr=" + maxHr +
            ", avgHrv=" + avgHrv +
            ", respiratoryData=" + respiratoryData +
        ")";
    }
    
}
