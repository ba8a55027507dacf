/*
 * Holds one sleep stage label with the start and end of its span in milliseconds, as a value
 * object whose equals, hashCode and toString compare or show all three fields.
 */
package health.samples;

import kotlin.jvm.internal.Intrinsics;

public final class SleepSample {

    /**
     * Non-null from construction on. It is compared with String.equals, so labels match
     * case-sensitively, and no fixed set of stage names is enforced.
     */
    private String stage;
    private long startTimestampInMilli;
    private long endTimestampInMilli;
    
    public SleepSample(String stage, long startTimestampInMilli, long endTimestampInMilli) {
        // Throws before any field is assigned if stage is null.
        Intrinsics.checkNotNullParameter(stage, "stage");
        this.stage = stage;
        this.startTimestampInMilli = startTimestampInMilli;
        this.endTimestampInMilli = endTimestampInMilli;
    }
    
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SleepSample)) return false;
        SleepSample that = (SleepSample) other;
        if (!Intrinsics.areEqual(stage, that.stage)) return false;
        if (startTimestampInMilli != that.startTimestampInMilli) return false;
        if (endTimestampInMilli != that.endTimestampInMilli) return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        int result = 0;
        // stage.hashCode() is called without a guard; the constructor's null check is what keeps
        // this call from throwing.
        result = result * 31 + stage.hashCode();
        result = result * 31 + Long.hashCode(startTimestampInMilli);
        result = result * 31 + Long.hashCode(endTimestampInMilli);
        return result;
    }
    
    @Override
    public String toString() {
        return "SleepSampleS(" +
            "stage=" + stage +
            ", startTimestampInMilli=" + startTimestampInMilli +
            ", endTimestampInMilli=" + endTimestampInMilli +
        ")";
    }

}
