/*
 * Gathers RMSSD heart rate variability records into a caller-owned set as one HrvSample per
 * record, which DailyFetcher later lists and averages for the day.
 */
package app.healthconnect

import health.samples.HrvSample
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class HeartRateVariabilityCollector(private val samples: MutableSet<HrvSample>) :
    FlowCollector<ReadRecordsResponse<HeartRateVariabilityRmssdRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<HeartRateVariabilityRmssdRecord>) {
        // HrvSample takes the value in milliseconds first, then time as epoch millis.
        val heartRateVariabilitySamples = value.records.flatMap {
            // A one-item list per record keeps this flatMap to exactly one sample per record.
            listOf(
                HrvSample(it.heartRateVariabilityMillis, it.time.toEpochMilli()),
            )
        }
        // Each call only adds, so the set grows across batches until its owner drops it, and a
        // sample equal to one already held is not added again.
        this.samples.addAll(heartRateVariabilitySamples)
    }


}
