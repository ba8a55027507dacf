package app.healthconnect

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.MealType
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.stubs.Stub
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import app.http.TerraError
import app.http.TerraManager
import app.types.ConnectionType
import com.example.newu_v2_native.MainActivity
import java.time.Instant
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import models.DataPayload
import models.TerraDailyDataPayload
import models.TerraNutritionDataPayload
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
class DailyNutritionReadTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val sdk = Sdk(activity)
    private val day = Instant.parse("2026-11-10T00:00:00Z")

    @After
    fun stop() = sdk.stop()

    private fun at(time: String, days: Long = 0): Instant = Instant.parse("2026-11-10T${time}Z").plusSeconds(86400 * days)


    @Test
    fun readDailyGivesOneDailyDataADay() {
        val manager = sdk.connected()
        for (d in 0L..1L) sdk.insert(
            HeartRateRecord(at("12:00:00", d), null, at("12:01:00", d), null, listOf(HeartRateRecord.Sample(at("12:00:00", d), 70 + d)), Metadata.manualEntry()),
            HeartRateVariabilityRmssdRecord(at("12:00:00", d), null, 50.0, Metadata.manualEntry()),
            StepsRecord(at("10:00:00", d), null, at("10:30:00", d), null, 1000 - 500 * d, Metadata.manualEntry()),
            FloorsClimbedRecord(at("10:00:00", d), null, at("10:30:00", d), null, 3.0, Metadata.manualEntry()),
            OxygenSaturationRecord(at("12:00:00", d), null, Percentage(97.0), Metadata.manualEntry()),
        )
        sdk.healthConnect.overrides.aggregate = Stub {
            AggregationResult(metrics = mapOf(
                StepsRecord.COUNT_TOTAL to 1000L, HeartRateRecord.BPM_MIN to 60L,
                DistanceRecord.DISTANCE_TOTAL to Length.meters(1200.0), TotalCaloriesBurnedRecord.ENERGY_TOTAL to Energy.kilocalories(2000.0)))
        }
        val range = Date.from(day) to Date.from(at("20:00:00", 1))

        val (ok, payload, error) = sdk.read { manager.readDaily(ConnectionType.HEALTH_CONNECT, range.first, range.second, false, it) }
        assertEquals(true to null, ok to error)
        assertEquals("/v2/normalize/daily/health_connect", sdk.server.last("/v2/normalize/")!!.path())
        val days = (payload as TerraDailyDataPayload).data!!
        assertEquals(listOf(1000.0, 500.0), days.map { it.list("stepSamples").single()["steps"] })
        assertEquals(listOf(70.0, 71.0), days.map { it.list("hr").single()["bpm"] })
        assertEquals(3.0, days[0].list("floorClimbedSamples").single()["floors"])
        assertEquals(97.0, days[0].list("spo2").single()["spo2Percentage"])
        assertEquals(50.0, days[0].list("hrv").single()["hrv"])
        assertEquals(1000.0, days[0]["steps"])
        assertEquals(60.0, days[0]["minHr"])
        assertEquals(1200.0, days[0]["distanceM"])
        assertEquals(2000.0, days[0]["totalEnergyBurnt"] as Double, 1e-6)

        val (_, pushed, _) = sdk.read { manager.readDaily(ConnectionType.HEALTH_CONNECT, range.first, range.second, true, it) }
        val push = sdk.received("/v2/hooks/healthconnect/daily/push")
        assertEquals((pushed as WebhookPayload).reference, push.query()["payload_reference"])
    }

    @Test
    fun readNutritionGivesOneNutritionDataADayWithItsMeals() {
        val manager = sdk.connected()
        sdk.insert(
            NutritionRecord(startTime = at("08:00:00"), startZoneOffset = null, endTime = at("08:30:00"), endZoneOffset = null,
                metadata = Metadata.manualEntry(), name = "oats", mealType = MealType.MEAL_TYPE_BREAKFAST,
                energy = Energy.kilocalories(500.0), calcium = Mass.milligrams(200.0), protein = Mass.grams(20.0)),
        )
        sdk.healthConnect.overrides.aggregate = Stub {
            AggregationResult(metrics = mapOf(NutritionRecord.CALCIUM_TOTAL to Mass.milligrams(200.0), NutritionRecord.ENERGY_TOTAL to Energy.kilocalories(500.0)))
        }
        val range = Date.from(day) to Date.from(at("20:00:00"))

        val (ok, payload, error) = sdk.read { manager.readNutrition(ConnectionType.HEALTH_CONNECT, range.first, range.second, false, it) }
        assertEquals(true to null, ok to error)
        val nutrition = (payload as TerraNutritionDataPayload).data!!.single()
        val meal = nutrition.list("meals").single()
        assertEquals("breakfast", meal["meal_type"])
        assertEquals("oats", meal["name"])
        assertEquals(500.0, meal["calories_kcal"] as Double, 1e-6)
        assertEquals(200.0, meal["calcium_mg"] as Double, 1e-6)
        assertEquals(20.0, meal["protein_g"] as Double, 1e-6)
        assertEquals(200.0, nutrition["calcium"] as Double, 1e-6)
        assertEquals(500.0, nutrition["calories"] as Double, 1e-6)

        val (_, pushed, _) = sdk.read { manager.readNutrition(ConnectionType.HEALTH_CONNECT, range.first, range.second, true, it) }
        val push = sdk.received("/v2/hooks/healthconnect/nutrition/push")
        assertEquals((pushed as WebhookPayload).reference, push.query()["payload_reference"])

        // An end before the start reads no day
        val (_, empty, _) = sdk.read { manager.readNutrition(ConnectionType.HEALTH_CONNECT, range.second, Date.from(day.minusSeconds(86400)), false, it) }
        assertEquals(emptyList<Any>(), (empty as TerraNutritionDataPayload).data)
    }
}
