package app.healthconnect

import health.samples.BoneMassSample
import androidx.health.connect.client.records.BoneMassRecord
import kotlinx.coroutines.flow.FlowCollector
import androidx.health.connect.client.response.ReadRecordsResponse

class BoneMassCollector(private val samples: MutableSet<BoneMassSample>) : FlowCollector<ReadRecordsResponse<BoneMassRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BoneMassRecord>) {
        // Maps each record of value.records to one BoneMassSample, using time as epoch millis and
        // mass in kilograms as the value.
        val boneMassSamples = value.records.flatMap {
            listOf(
                BoneMassSample(it.time.toEpochMilli(), it.mass.inKilograms),
            )
        }
        this.samples.addAll(boneMassSamples)
    }


}
