package app.healthconnect

import healthconnect.HealthConnect
import health.samples.BodyData
import app.http.SyncError
import app.http.timeZone
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import k1.b0_2
import k1.c_2
import k1.d_2
import k1.e_2
import k1.f_2
import k1.h0_2
import k1.h_2
import k1.j_2
import k1.v0_2
import k1.w_2
import k1.x_2
import k1.y_2

// Reads body-related Health Connect records day by day over the requested range and
// hands the serialized result (or the id of the pushed upload) to the callback.
class HealthConnectSync {

    private suspend fun fetchBody(
        provider: String, startTs: Long, endTs: Long,
        pushToTerra: Boolean, serialize: Boolean,
        callback: (Boolean, String, SyncError?) -> Unit
    ) {
        // An empty origin filter reads records written by every app
        val packages = if (provider != "com.google.android.apps.healthdata")
            setOf(l1.a_2(provider))
        else
            emptySet()

        // Both ends are cut to UTC midnight in epoch seconds, so the day holding endTs is always
        // read in full.
        val startDate = Instant.ofEpochMilli(startTs).truncatedTo(ChronoUnit.DAYS).epochSecond
        val endDate   = Instant.ofEpochMilli(endTs).truncatedTo(ChronoUnit.DAYS).epochSecond
        // Insertion-ordered set, so the payload lists days in ascending order.
        val dayList   = mutableSetOf<BodyData>()

        // The range is inclusive of endDate. If startTs is later than endTs, no day is read and an
        // empty set is serialized.
        for (date in startDate..endDate step 86400L) {
            // Each UTC day window is moved back by timeZone seconds. For example, with timeZone
            // 3600 the day at 86400 covers 82800 to 169200.
            val timeRange = o1.a_2.e.a(
                Instant.ofEpochSecond(date).minusSeconds(timeZone.toLong()),
                Instant.ofEpochSecond(date + 86400L).minusSeconds(timeZone.toLong())
            )
            val tempList     = mutableSetOf<IBodyTemperature>()
            val hrList       = mutableSetOf<IHeartRate>()
            val bpList       = mutableSetOf<IBloodPressure>()
            val hydrationList = mutableSetOf<IHydration>()
            val vo2List      = mutableSetOf<IO2Saturation>()
            val heightList   = mutableSetOf<IHeight>()
            val weightList   = mutableSetOf<IWeight>()
            val distList     = mutableSetOf<IDistance>()
            val exerciseList = mutableSetOf<IExercise>()
            val restList     = mutableSetOf<IRestingHeartrate>()
            val diaList      = mutableSetOf<IDiastolicBloodPressure>()
            val sysList      = mutableSetOf<ISystolicBloodPressure>()

            // Read all body-related HC record types
            HealthConnect.readRecords(healthConnectClient, m1.c_2(w_2::class, timeRange, packages)).collect { vo2List.add(it) }
            HealthConnect.readRecords(healthConnectClient, m1.c_2(v0_2::class, timeRange, packages)).collect { bpList.add(it) }
            HealthConnect.readRecords(healthConnectClient, m1.c_2(y_2::class, timeRange, packages)).collect { tempList.add(it) }
            HealthConnect.readRecords(healthConnectClient, m1.c_2(x_2::class, timeRange, packages)).collect { hydrationList.add(it) }
            HealthConnect.readRecords(healthConnectClient, m1.c_2(f_2::class, timeRange, packages)).collect { hrList.add(it) }
            HealthConnect.readRecords(healthConnectClient, m1.c_2(d_2::class, timeRange, packages)).collect { distList.add(it) }
            HealthConnect.readRecords(healthConnectClient, m1.c_2(e_2::class, timeRange, packages)).collect { exerciseList.add(it) }
            HealthConnect.readRecords(healthConnectClient, m1.c_2(h0_2::class, timeRange, packages)).collect { weightList.add(it) }
            HealthConnect.readRecords(healthConnectClient, m1.c_2(b0_2::class, timeRange, packages)).collect { sysList.add(it) }
            HealthConnect.readRecords(healthConnectClient, m1.c_2(j_2::class, timeRange, packages)).collect { diaList.add(it) }
            HealthConnect.readRecords(healthConnectClient, m1.c_2(h_2::class, timeRange, packages)).collect { restList.add(it) }
            HealthConnect.readRecords(healthConnectClient, m1.c_2(c_2::class, timeRange, packages)).collect { heightList.add(it) }

            // These are the same bounds as the query window, but in milliseconds. With date 86400
            // and timeZone 3600 they are 82800000 and 169200000.
            dayList.add(BodyData(
                effectiveTime               = (date - timeZone) * 1000,
                date                        = (date - timeZone + 86400) * 1000,
                bodyTemperatureList         = tempList,
                bloodPressureList           = bpList,
                heartRateList               = hrList,
                hydrationList               = hydrationList,
                ioSaturationList            = vo2List,
                heightList                  = heightList,
                weightList                  = weightList,
                distanceList                = distList,
                exerciseList                = exerciseList,
                restingHeartrateList        = restList,
                diastolicBloodPressureList  = diaList,
                systolicBloodPressureList   = sysList
            ))
        }

        // The payload is always built, even when only the event id is handed back.
        val payload = serializer.serialize(dayList)
        if (pushToTerra) {
            // A fresh id for each call, and the caller receives it instead of the payload.
            val eventId = UUID.randomUUID().toString()
            healthConnect.pushData(jsonStr = payload, eventType = "body", devId = devId, provider = provider, eventId = eventId, serialize = serialize)
            // This runs only after pushData returns.
            callback(true, eventId, null)
        } else {
            callback(true, payload, null)
        }
    }
}
