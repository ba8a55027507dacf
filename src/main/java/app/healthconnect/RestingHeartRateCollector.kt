package app.healthconnect

import health.samples.BloodGlucoseSample
import k1.d_2
import kotlinx.coroutines.flow.FlowCollector
import n1.b_2

class RestingHeartRateCollector(private val samples: MutableSet<BloodGlucoseSample>) :
    FlowCollector<b_2<d_2>> {
    override suspend fun emit(value: b_2<d_2>) {
        // One BloodGlucoseSample per record, built from c() in epoch millis and a().h().
        val restingSamples = value.b().flatMap {
            listOf(
                BloodGlucoseSample(it.c().toEpochMilli(), it.a().h()),
            )
        }
        this.samples.addAll(restingSamples)
    }


}
