/*
 * Turns each batch of blood glucose records read from Health Connect into samples and adds them to
 * a set the caller owns, so a single set can gather every batch a flow emits.
 */
package app.healthconnect

import health.samples.BloodGlucoseSample
import androidx.health.connect.client.records.BloodGlucoseRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class BloodGlucoseCollector(private val samples: MutableSet<BloodGlucoseSample>) :
    FlowCollector<ReadRecordsResponse<BloodGlucoseRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BloodGlucoseRecord>) {
        // One BloodGlucoseSample per record, built from time in epoch millis and level in mg/dL.
        val bloodGlucoseSamples = value.records.flatMap {
            // A one-item list per record makes this flatMap act as a plain map, giving exactly one
            // sample per record.
            listOf(
                BloodGlucoseSample(it.time.toEpochMilli(), it.level.inMilligramsPerDeciliter),
            )
        }
        // Sets only add, so samples pile up across batches, and one equal to a sample already held
        // is not stored twice.
        this.samples.addAll(bloodGlucoseSamples)
    }


}
