package app.healthconnect

import health.samples.BloodPressureSample
import k1.e_2
import kotlinx.coroutines.flow.FlowCollector
import n1.b_2

class BloodPressureCollector(private val samples: MutableSet<BloodPressureSample>) :
    FlowCollector<b_2<e_2>> {
    override suspend fun emit(value: b_2<e_2>) {
        // The time comes from d() here, not c(). c().h() is passed before a().h(), so the argument
        // order matters.
        val bloodPressureSamples = value.b().flatMap {
            listOf(
                BloodPressureSample(
                    it.d().toEpochMilli(),
                    it.c().h(),
                    it.a().h()
                ),
            )
        }
        this.samples.addAll(bloodPressureSamples)
    }


}
