package app.healthconnect

import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.Stub
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Power
import androidx.health.connect.client.units.Pressure
import androidx.health.connect.client.units.Temperature
import androidx.health.connect.client.units.Velocity
import app.http.GenericError
import app.http.NotConnectedError
import app.http.SampleDefaults
import app.http.TerraError
import app.http.TerraManager
import app.http.UnsupportedResourceError
import android.os.RemoteException
import app.types.ConnectionType
import com.example.newu_v2_native.MainActivity
import com.google.gson.Gson
import java.time.Instant
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import models.DataPayload
import models.TerraActivityDataPayload
import models.TerraBodyDataPayload
import models.TerraSleepDataPayload
import models.WebhookPayload
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.Sdk
import testing.Sdk.Companion.list

@RunWith(RobolectricTestRunner::class)
class ActivityBodySleepReadTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val sdk = Sdk(activity)
    private val day = Instant.parse("2026-11-10T00:00:00Z")

    @After
    fun stop() = sdk.stop()

    private fun at(time: String): Instant = Instant.parse("2026-11-10T${time}Z")


    @Test
    fun readActivityGivesOneActivityPerSession() {
        val manager = sdk.connected()
        sdk.insert(
            ExerciseSessionRecord(at("10:00:00"), null, at("10:30:00"), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
            HeartRateRecord(at("10:00:00"), null, at("10:29:00"), null,
                listOf(HeartRateRecord.Sample(at("10:05:00"), 120), HeartRateRecord.Sample(at("10:10:00"), 130)), Metadata.manualEntry()),
            PowerRecord(at("10:00:00"), null, at("10:29:00"), null, listOf(PowerRecord.Sample(at("10:05:00"), Power.watts(200.0))), Metadata.manualEntry()),
            CyclingPedalingCadenceRecord(at("10:00:00"), null, at("10:29:00"), null,
                listOf(CyclingPedalingCadenceRecord.Sample(at("10:05:00"), 80.0)), Metadata.manualEntry()),
            SpeedRecord(at("10:00:00"), null, at("10:29:00"), null, listOf(SpeedRecord.Sample(at("10:05:00"), Velocity.metersPerSecond(3.0))), Metadata.manualEntry()),
            // 120 steps/min for the first minute, 60 for the second: 180 steps with no aggregate
            StepsCadenceRecord(at("10:00:00"), null, at("10:10:00"), null,
                listOf(StepsCadenceRecord.Sample(at("10:01:00"), 120.0), StepsCadenceRecord.Sample(at("10:02:00"), 60.0)), Metadata.manualEntry()),
        )
        val range = Date.from(day) to Date.from(day.plusSeconds(86400))

        val (ok, payload, error) = sdk.read { manager.readActivity(ConnectionType.HEALTH_CONNECT, range.first, range.second, false, it) }
        assertEquals(true to null, ok to error)
        assertEquals("/v2/normalize/activity/health_connect", sdk.server.last("/v2/normalize/")!!.path())
        val activity = (payload as TerraActivityDataPayload).data!!.single()
        assertEquals("running", activity["activityType"])
        assertEquals(listOf(120.0, 130.0), activity.list("hr").map { it["bpm"] }.sortedBy { it as Double })
        assertEquals(listOf(200.0), activity.list("power").map { it["watt"] })
        assertEquals(listOf(80.0), activity.list("cadence").map { it["cadence"] })
        assertEquals(listOf(3.0), activity.list("speed").map { it["speed"] })
        assertEquals(1_800_000.0, activity["activityMilliSeconds"])
        assertEquals(180.0, activity["steps"])
        assertEquals(SampleDefaults.timeZone.toDouble(), activity["tz"])

        // Webhook mode: pushed, and the reference comes back
        val (_, pushed, _) = sdk.read { manager.readActivity(ConnectionType.HEALTH_CONNECT, range.first, range.second, true, it) }
        val reference = (pushed as WebhookPayload).reference
        val push = sdk.received("/v2/hooks/healthconnect/activity/push")
        assertEquals(reference, push.query()["payload_reference"])
        assertEquals("false", push.query()["triggered_by_scheduler"])
        assertEquals(1, Gson().fromJson(push.body(), List::class.java).size)
    }

    @Test
    fun readBodyGivesOneBodyDataADayAndPushesInWebhookMode() {
        val manager = sdk.connected()
        sdk.insert(
            WeightRecord(at("12:00:00"), null, Mass.kilograms(70.0), Metadata.manualEntry()),
            HeightRecord(at("12:00:00"), null, Length.meters(1.8), Metadata.manualEntry()),
            BloodPressureRecord(time = at("12:00:00"), zoneOffset = null, metadata = Metadata.manualEntry(),
                systolic = Pressure.millimetersOfMercury(120.0), diastolic = Pressure.millimetersOfMercury(80.0)),
            BodyTemperatureRecord(time = at("12:00:00"), zoneOffset = null, metadata = Metadata.manualEntry(), temperature = Temperature.celsius(36.6)),
            OxygenSaturationRecord(at("12:00:00"), null, Percentage(97.0), Metadata.manualEntry()),
        )
        val range = Date.from(day) to Date.from(at("20:00:00"))

        val (ok, payload, error) = sdk.read { manager.readBody(ConnectionType.HEALTH_CONNECT, range.first, range.second, false, it) }
        assertEquals(true to null, ok to error)
        val body = (payload as TerraBodyDataPayload).data!!.single()
        assertEquals((day.epochSecond - SampleDefaults.timeZone) * 1000.0, body["startTimeInMilli"])
        assertEquals(70.0, body.list("weightInKg").single()["weight"])
        assertEquals(1.8, body.list("heightInM").single()["height"])
        assertEquals(120.0, body.list("bloodPressure").single()["systolic"])
        assertEquals(80.0, body.list("bloodPressure").single()["diastolic"])
        assertEquals(36.6, body.list("bodyTemperature").single()["temperature"])
        assertEquals(97.0, body.list("spo2").single()["spo2Percentage"])
        assertEquals(0, body.list("hr").size)

        // toWebhook (the 5th flag) decides the push here as in the other readers
        val (_, pushed, _) = sdk.read { manager.readBody(ConnectionType.HEALTH_CONNECT, range.first, range.second, true, it) }
        val reference = (pushed as WebhookPayload).reference
        val push = sdk.received("/v2/hooks/healthconnect/body/push")
        assertEquals(reference, push.query()["payload_reference"])
        assertEquals("false", push.query()["triggered_by_scheduler"])
    }

    @Test
    fun readSleepGivesOneSleepDataASession() {
        val manager = sdk.connected()
        val start = day.minusSeconds(7200)
        sdk.insert(
            SleepSessionRecord(start, null, at("06:00:00"), null, Metadata.manualEntry(), stages = listOf(
                SleepSessionRecord.Stage(start, at("01:00:00"), SleepSessionRecord.STAGE_TYPE_DEEP),
                SleepSessionRecord.Stage(at("01:00:00"), at("02:00:00"), SleepSessionRecord.STAGE_TYPE_REM))),
            HeartRateRecord(at("00:30:00"), null, at("00:31:00"), null, listOf(HeartRateRecord.Sample(at("00:30:00"), 55)), Metadata.manualEntry()),
            HeartRateVariabilityRmssdRecord(at("00:30:00"), null, 40.0, Metadata.manualEntry()),
            HeartRateVariabilityRmssdRecord(at("03:00:00"), null, 60.0, Metadata.manualEntry()),
            OxygenSaturationRecord(at("00:30:00"), null, Percentage(96.0), Metadata.manualEntry()),
            RespiratoryRateRecord(at("00:30:00"), null, 14.0, Metadata.manualEntry()),
        )

        val (ok, payload, error) = sdk.read {
            manager.readSleep(ConnectionType.HEALTH_CONNECT, Date.from(day.minusSeconds(43200)), Date.from(at("12:00:00")), false, it)
        }
        assertEquals(true to null, ok to error)
        val sleep = (payload as TerraSleepDataPayload).data!!.single()
        assertEquals(setOf("deep", "rem"), sleep.list("sleepSamples").map { it["stage"] }.toSet())
        assertEquals(listOf(55.0), sleep.list("hr").map { it["bpm"] })
        assertEquals(50.0, sleep["avgHrv"])
        assertEquals(96.0, sleep.list("spo2").single()["spo2Percentage"])
        assertEquals(14.0, sleep.list("respiratoryData").single()["breathPerMin"])
    }

    @Test
    fun readErrors() {
        val manager = sdk.init().first
        val range = Date.from(day) to Date.from(at("20:00:00"))
        assertTrue(sdk.read { manager.readActivity(ConnectionType.FREESTYLE_LIBRE, range.first, range.second, false, it) }.third is UnsupportedResourceError)
        assertTrue(sdk.read { manager.readBody(ConnectionType.HEALTH_CONNECT, range.first, range.second, false, it) }.third is NotConnectedError)
        sdk.connected(manager)
        // A health read that throws reaches the caller as an error, and the reader serves later reads
        sdk.insert(
            ExerciseSessionRecord(at("10:00:00"), null, at("10:30:00"), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
            SleepSessionRecord(at("01:00:00"), null, at("06:00:00"), null, Metadata.manualEntry()),
        )
        val permissions = (sdk.healthConnect.permissionController as FakePermissionController).overrides
        permissions.getGrantedPermissions = Stub { throw RemoteException("Health Connect is gone") }
        for (read in listOf(manager::readActivity, manager::readSleep, manager::readDaily, manager::readNutrition)) {
            assertTrue(sdk.read { read(ConnectionType.HEALTH_CONNECT, range.first, range.second, false, it) }.third is GenericError)
        }
        permissions.getGrantedPermissions = null
        assertEquals(true, sdk.read { manager.readActivity(ConnectionType.HEALTH_CONNECT, range.first, range.second, false, it) }.first)
        // No answer from the normalize endpoint is not the payload
        System.setProperty("sdk.api.origin", "http://127.0.0.1:1")
        assertTrue(sdk.read { manager.readSleep(ConnectionType.HEALTH_CONNECT, range.first, range.second, false, it) }.third is GenericError)
    }

    @Test
    fun sixteenActivityReadsAtOnceAllAnswer() {
        val manager = sdk.connected()
        val plain = FakeHealthConnectClient()
        runBlocking { plain.insertRecords(listOf(ExerciseSessionRecord(at("10:00:00"), null, at("10:30:00"), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null))) }
        // Health Connect answers the first read only once all sixteen are waiting for it
        val waiting = CountDownLatch(16)
        sdk.healthConnect.overrides.readRecords = Stub { request ->
            waiting.countDown()
            waiting.await(5, TimeUnit.SECONDS)
            @Suppress("UNCHECKED_CAST")
            runBlocking { plain.readRecords(request as ReadRecordsRequest<Record>) }
        }
        val answered = AtomicInteger()
        Sdk.await<Unit> { done ->
            repeat(16) {
                manager.readActivity(ConnectionType.HEALTH_CONNECT, Date.from(day), Date.from(at("20:00:00")), false) { ok, _, _ ->
                    if (ok && answered.incrementAndGet() == 16) done(Unit)
                }
            }
        }
    }

    @Test
    fun readsLeaveNoThreadsBehind() {
        val manager = sdk.connected()
        val range = Date.from(day) to Date.from(at("20:00:00"))
        fun threads() = Thread.getAllStackTraces().keys.count { it.isAlive && !it.isDaemon }
        fun readAll() = listOf(manager::readBody, manager::readSleep, manager::readDaily, manager::readNutrition).forEach { read ->
            assertTrue(sdk.read { read(ConnectionType.HEALTH_CONNECT, range.first, range.second, false, it) }.first)
        }
        readAll()
        val before = threads()
        repeat(3) { readAll() }
        assertTrue(threads() - before < 3)
    }
}
