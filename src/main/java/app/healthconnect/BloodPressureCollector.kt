/*
 * Turns each page of Health Connect blood pressure records that reaches emit into
 * BloodPressureSample values, one per record, and adds them to a set owned by the caller, so
 * several emits build up one collection.
 */
package app.healthconnect

import health.samples.BloodPressureSample
import androidx.health.connect.client.records.BloodPressureRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class BloodPressureCollector(private val samples: MutableSet<BloodPressureSample>) :
    FlowCollector<ReadRecordsResponse<BloodPressureRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BloodPressureRecord>) {
        // systolic is passed before diastolic, so the argument order matters.
        val bloodPressureSamples = value.records.flatMap {
            listOf(
                BloodPressureSample(
                    it.time.toEpochMilli(),
                    it.systolic.inMillimetersOfMercury,
                    it.diastolic.inMillimetersOfMercury
                ),
            )
        }
        // Because the target is a set, a sample equal to one already held is not added a second
        // time.
        this.samples.addAll(bloodPressureSamples)
    }


}
