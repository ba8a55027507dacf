package app.healthconnect

import health.samples.LeanBodySample
import k1.b0_2
import kotlinx.coroutines.flow.FlowCollector
import n1.b_2

class ActiveCaloriesCollector(private val samples: MutableSet<LeanBodySample>) :
    FlowCollector<b_2<b0_2>> {
    override suspend fun emit(value: b_2<b0_2>) {
        // One LeanBodySample per record, timed by c() in epoch millis and valued by a().j().
        val activeCalSamples = value.b().flatMap {
            listOf(
                LeanBodySample(it.c().toEpochMilli(), it.a().j()),
            )
        }
        this.samples.addAll(activeCalSamples)
    }


}
