package app.healthconnect

import health.samples.HrvSample
import k1.x_2
import kotlinx.coroutines.flow.FlowCollector
import n1.b_2

class HydrationCollector(private val samples: MutableSet<HrvSample>) :
    FlowCollector<b_2<x_2>> {
    override suspend fun emit(value: b_2<x_2>) {
        // HrvSample takes the value a() first, then c() as epoch millis.
        val hydrationSamples = value.b().flatMap {
            listOf(
                HrvSample(it.a(), it.c().toEpochMilli()),
            )
        }
        this.samples.addAll(hydrationSamples)
    }


}
