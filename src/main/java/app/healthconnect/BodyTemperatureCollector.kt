package app.healthconnect

import health.samples.BodyTemperatureSample
import androidx.health.connect.client.records.BodyTemperatureRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class BodyTemperatureCollector(private val samples: MutableSet<BodyTemperatureSample>) :
    FlowCollector<ReadRecordsResponse<BodyTemperatureRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BodyTemperatureRecord>) {
        // Each record yields one BodyTemperatureSample, timed by time in epoch millis and valued by
        // temperature in Celsius.
        val bodyTemperatureSamples = value.records.flatMap {
            listOf(
                BodyTemperatureSample(it.time.toEpochMilli(), it.temperature.inCelsius),
            )
        }
        this.samples.addAll(bodyTemperatureSamples)
    }


}
