package app.healthconnect

import health.samples.HeightSample
import k1.y_2
import kotlinx.coroutines.flow.FlowCollector
import n1.b_2

class BodyTemperatureCollector(private val samples: MutableSet<HeightSample>) :
    FlowCollector<b_2<y_2>> {
    override suspend fun emit(value: b_2<y_2>) {
        // Each record gives one HeightSample, built from c() in epoch millis and a().h().
        val bodyTempSamples = value.b().flatMap {
            listOf(
                HeightSample(it.c().toEpochMilli(), it.a().h()),
            )
        }
        this.samples.addAll(bodyTempSamples)
    }


}
