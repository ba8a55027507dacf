package app.healthconnect

import health.samples.BmrSample
import k1.c_2
import kotlinx.coroutines.flow.FlowCollector
import n1.b_2

class HeightCollector(private val samples: MutableSet<BmrSample>) : FlowCollector<b_2<c_2>> {
    override suspend fun emit(value: b_2<c_2>) {
        // One BmrSample per record, from c() as epoch millis and a().i(). An empty batch adds
        // nothing.
        val heightSamples = value.b().flatMap {
            listOf(
                BmrSample(it.c().toEpochMilli(), it.a().i()),
            )
        }
        this.samples.addAll(heightSamples)
    }


}
