package app.healthconnect

import health.samples.Spo2Sample
import androidx.health.connect.client.records.OxygenSaturationRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class DistanceCollector(private val samples: MutableSet<Spo2Sample>) :
    FlowCollector<ReadRecordsResponse<OxygenSaturationRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<OxygenSaturationRecord>) {
        // Spo2Sample takes the percentage first and the time second.
        val distSamples = value.records.flatMap {
            listOf(
                Spo2Sample(it.percentage.value, it.time.toEpochMilli()),
            )
        }
        this.samples.addAll(distSamples)
    }


}
