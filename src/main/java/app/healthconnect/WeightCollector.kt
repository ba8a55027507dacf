package app.healthconnect

import health.samples.WeightSample
import androidx.health.connect.client.records.WeightRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class WeightCollector(private val samples: MutableSet<WeightSample>) : FlowCollector<ReadRecordsResponse<WeightRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<WeightRecord>) {
        // One WeightSample per record. It is timed by time and valued by weight in kilograms.
        val weightSamples = value.records.flatMap {
            listOf(
                WeightSample(it.time.toEpochMilli(), it.weight.inKilograms),
            )
        }
        this.samples.addAll(weightSamples)
    }


}
