package app.healthconnect

import health.samples.HeightSample
import androidx.health.connect.client.records.HeightRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class HeightCollector(private val samples: MutableSet<HeightSample>) :
    FlowCollector<ReadRecordsResponse<HeightRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<HeightRecord>) {
        // Each record gives one HeightSample, built from time in epoch millis and height in meters.
        val heightSamples = value.records.flatMap {
            listOf(
                HeightSample(it.time.toEpochMilli(), it.height.inMeters),
            )
        }
        this.samples.addAll(heightSamples)
    }


}
