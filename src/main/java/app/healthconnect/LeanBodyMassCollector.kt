package app.healthconnect

import health.samples.LeanBodySample
import androidx.health.connect.client.records.LeanBodyMassRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class LeanBodyMassCollector(private val samples: MutableSet<LeanBodySample>) :
    FlowCollector<ReadRecordsResponse<LeanBodyMassRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<LeanBodyMassRecord>) {
        // One LeanBodySample per record, timed by time in epoch millis and valued by mass in
        // kilograms.
        val leanBodyMassSamples = value.records.flatMap {
            listOf(
                LeanBodySample(it.time.toEpochMilli(), it.mass.inKilograms),
            )
        }
        this.samples.addAll(leanBodyMassSamples)
    }


}
