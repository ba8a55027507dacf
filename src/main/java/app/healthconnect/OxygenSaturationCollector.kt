package app.healthconnect

import health.samples.BodyFatSample
import k1.f_2
import kotlinx.coroutines.flow.FlowCollector
import n1.b_2

class OxygenSaturationCollector(private val samples: MutableSet<BodyFatSample>) :
    FlowCollector<b_2<f_2>> {
    override suspend fun emit(value: b_2<f_2>) {
        // One BodyFatSample per record, from c() as epoch millis and b().h(), added to the
        // caller's set.
        val oxygenSamples = value.b().flatMap {
            listOf(
                BodyFatSample(it.c().toEpochMilli(), it.b().h()),
            )
        }
        this.samples.addAll(oxygenSamples)
    }


}
