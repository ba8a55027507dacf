package app.healthconnect

import health.samples.BodyFatSample
import androidx.health.connect.client.records.BodyFatRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class BodyFatCollector(private val samples: MutableSet<BodyFatSample>) :
    FlowCollector<ReadRecordsResponse<BodyFatRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BodyFatRecord>) {
        // One BodyFatSample per record, from time as epoch millis and the percentage, added to the
        // caller's set.
        val bodyFatSamples = value.records.flatMap {
            listOf(
                BodyFatSample(it.time.toEpochMilli(), it.percentage.value),
            )
        }
        this.samples.addAll(bodyFatSamples)
    }


}
