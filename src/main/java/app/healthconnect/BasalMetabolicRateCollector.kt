package app.healthconnect

import health.samples.BmrSample
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class BasalMetabolicRateCollector(private val samples: MutableSet<BmrSample>) : FlowCollector<ReadRecordsResponse<BasalMetabolicRateRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BasalMetabolicRateRecord>) {
        // One BmrSample per record, from time as epoch millis and the rate in kilocalories per day.
        // An empty batch adds nothing.
        val basalMetabolicRateSamples = value.records.flatMap {
            listOf(
                BmrSample(it.time.toEpochMilli(), it.basalMetabolicRate.inKilocaloriesPerDay),
            )
        }
        this.samples.addAll(basalMetabolicRateSamples)
    }


}
