package app.healthconnect

import health.samples.WeightSample
import k1.v0_2
import kotlinx.coroutines.flow.FlowCollector
import n1.b_2

class StepsCollector(private val samples: MutableSet<WeightSample>) : FlowCollector<b_2<v0_2>> {
    override suspend fun emit(value: b_2<v0_2>) {
        // One WeightSample per record. It is timed by b() rather than c() and valued by c().j().
        val stepSamples = value.b().flatMap {
            listOf(
                WeightSample(it.b().toEpochMilli(), it.c().j()),
            )
        }
        this.samples.addAll(stepSamples)
    }


}
