/*
 * Converts each page of oxygen saturation records that reaches emit into Spo2Sample values, one
 * per record, and adds them to the caller's set, so repeated emits accumulate into one collection.
 */
package app.healthconnect

import health.samples.Spo2Sample
import androidx.health.connect.client.records.OxygenSaturationRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class OxygenSaturationCollector(private val samples: MutableSet<Spo2Sample>) :
    FlowCollector<ReadRecordsResponse<OxygenSaturationRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<OxygenSaturationRecord>) {
        // Spo2Sample takes the percentage first and the time second.
        val oxygenSaturationSamples = value.records.flatMap {
            listOf(
                Spo2Sample(it.percentage.value, it.time.toEpochMilli()),
            )
        }
        // A sample equal to one already in the set is not added again.
        this.samples.addAll(oxygenSaturationSamples)
    }


}
