package app.healthconnect

import health.samples.BodyTemperatureSample
import k1.h_2
import kotlinx.coroutines.flow.FlowCollector
import n1.b_2

class WeightCollector(private val samples: MutableSet<BodyTemperatureSample>) :
    FlowCollector<b_2<h_2>> {
    override suspend fun emit(value: b_2<h_2>) {
        // Each record yields one BodyTemperatureSample, timed by c() in epoch millis and valued by
        // b().h().
        val weightSamples = value.b().flatMap {
            listOf(
                BodyTemperatureSample(it.c().toEpochMilli(), it.b().h()),
            )
        }
        this.samples.addAll(weightSamples)
    }


}
