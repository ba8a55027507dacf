package app.healthconnect

import health.samples.BoneMassSample
import k1.j_2
import kotlinx.coroutines.flow.FlowCollector
import n1.b_2

class SleepSessionCollector(private val samples: MutableSet<BoneMassSample>) : FlowCollector<b_2<j_2>> {
    override suspend fun emit(value: b_2<j_2>) {
        // Maps each record of value.b() to one BoneMassSample, using c() as epoch millis and
        // a().j() as the value.
        val sleepSamples = value.b().flatMap {
            listOf(
                BoneMassSample(it.c().toEpochMilli(), it.a().j()),
            )
        }
        this.samples.addAll(sleepSamples)
    }


}
