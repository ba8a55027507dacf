package app.healthconnect

import health.samples.HeartRateSample
import k1.w_2
import kotlinx.coroutines.flow.FlowCollector
import n1.b_2

class ExerciseCollector(private val samples: MutableSet<HeartRateSample>) : FlowCollector<b_2<w_2>> {
    override suspend fun emit(value: b_2<w_2>) {
        // Flattens every record's d() entries into one HeartRateSample each. Records with no
        // entries add nothing.
        val workoutSamples = value.b().flatMap {
            it.d().map {
                HeartRateSample(bpm = it.a(), time = it.b().toEpochMilli())
            }
        }
        this.samples.addAll(workoutSamples)
    }


}
