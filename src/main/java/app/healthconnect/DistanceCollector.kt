package app.healthconnect

import health.samples.Spo2Sample
import k1.h0_2
import kotlinx.coroutines.flow.FlowCollector
import n1.b_2

class DistanceCollector(private val samples: MutableSet<Spo2Sample>) :
    FlowCollector<b_2<h0_2>> {
    override suspend fun emit(value: b_2<h0_2>) {
        // Spo2Sample takes the value b().h() first and the time c() second.
        val distSamples = value.b().flatMap {
            listOf(
                Spo2Sample(it.b().h(), it.c().toEpochMilli()),
            )
        }
        this.samples.addAll(distSamples)
    }


}
