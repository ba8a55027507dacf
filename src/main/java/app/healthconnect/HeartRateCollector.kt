/*
 * Collects batches of heart-rate records into a caller-owned set, each record giving every one of
 * its timed beat entries rather than a single value.
 */
package app.healthconnect

import health.samples.HeartRateSample
import androidx.health.connect.client.records.HeartRateRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class HeartRateCollector(private val samples: MutableSet<HeartRateSample>) : FlowCollector<ReadRecordsResponse<HeartRateRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<HeartRateRecord>) {
        // Flattens every record's samples into one HeartRateSample each. Records with no
        // entries add nothing.
        val heartRateSamples = value.records.flatMap {
            it.samples.map {
                // Each sample keeps its own entry time, not the record's start, so readings inside
                // one record stay apart.
                HeartRateSample(bpm = it.beatsPerMinute, time = it.time.toEpochMilli())
            }
        }
        // HeartRateSample compares bpm and time, so an identical reading already in the set is
        // kept once; in DailyFetcher this set is one day's hrList.
        this.samples.addAll(heartRateSamples)
    }


}
