/*
 * Runs one scripted start of the app under Robolectric. MainActivity comes up, NFC is turned on,
 * Health Connect gets a day of sample records and the NFC shadow gets a sensor image. The manager
 * is then created, connected to Health Connect, read through five of its read methods, and
 * connected to the glucose reader for one scan. Each step prints a START line with its outcome
 * instead of asserting, so a run shows the whole flow, and the test fails only when a call throws.
 */
package start

import android.content.pm.PackageManager
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Mass
import app.types.ConnectionType
import co.dalnorex.terra.fsl.FSLSensor
import com.example.newu_v2_native.MainActivity
import com.google.gson.Gson
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import model.ReadingResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import stub.nfc.LibreImage
import stub.nfc.ShadowLibreSensor
import testing.Sdk

/** The host's part of a start: stand-ins up, then MainActivity drives the SDK as the Flutter side would. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLibreSensor.ShadowBasicTagTechnology::class, ShadowLibreSensor.ShadowNfcV::class])
class StartScenario {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("START: MainActivity resumed: ${!activity.isFinishing}")
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val sdk = Sdk(activity)
        // Midnight UTC at the start of yesterday, since an Instant truncates to days in UTC. Every
        // record then lies in one past day, and the reads from day to 23:00 cover all of them.
        val day = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(1, ChronoUnit.DAYS)
        // For example, at(9) is 09:00 UTC of that day.
        fun at(hour: Long) = day.plus(hour, ChronoUnit.HOURS)
        // Sleep runs 01:00–07:00, weight is at 08:00, steps, heart rate and a run fall in
        // 09:00–10:00, and a 650 kcal meal is at 12:00–13:00. All of them lie between start and
        // end.
        sdk.insert(
            StepsRecord(at(9), null, at(10), null, 4200, Metadata.manualEntry()),
            HeartRateRecord(at(9), null, at(9).plusSeconds(1800), null, listOf(HeartRateRecord.Sample(at(9).plusSeconds(600), 96)), Metadata.manualEntry()),
            ExerciseSessionRecord(at(9), null, at(10), null, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
            SleepSessionRecord(at(1), null, at(7), null, Metadata.manualEntry()),
            WeightRecord(at(8), null, Mass.kilograms(71.5), Metadata.manualEntry()),
            NutritionRecord(at(12), null, at(13), null, energy = Energy.kilocalories(650.0), mealType = 3, metadata = Metadata.manualEntry()),
        )
        ShadowLibreSensor.reset(LibreImage.libre1(3 * 24 * 60 + 7, 3))

        // init gives back the manager together with the create2 outcome that is printed next.
        val (manager, init) = sdk.init()
        println("START: create2 -> $init")
        println("START: initConnection HEALTH_CONNECT -> ${sdk.connect(manager, ConnectionType.HEALTH_CONNECT)}")
        sdk.connected(manager)
        val start = Date.from(day)
        val end = Date.from(at(23))
        val gson = Gson()
        // All five references share one shape, so the loop calls each with the same connection
        // type, range, flag and callback.
        val reads = mapOf(
            "readActivity" to manager::readActivity, "readBody" to manager::readBody, "readDaily" to manager::readDaily,
            "readSleep" to manager::readSleep, "readNutrition" to manager::readNutrition,
        )
        for ((name, read) in reads) {
            // sdk.read waits for the callback and returns success, payload and error as three
            // values to destructure.
            val (ok, payload, error) = sdk.read { read(ConnectionType.HEALTH_CONNECT, start, end, false, it) }
            println("START: $name -> $ok ${payload?.javaClass?.simpleName} ${gson.toJson(payload)} $error")
        }
        println("START: initConnection FREESTYLE_LIBRE -> ${sdk.connect(manager, ConnectionType.FREESTYLE_LIBRE)}")
        // The reader activity is built from the intent that readGlucose started, then given a tag
        // with the sensor image's uid. done receives the reading.
        val glucose = Sdk.await<ReadingResult?> { done ->
            manager.readGlucose(done)
            val fsl = Robolectric.buildActivity(FSLSensor::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            fsl.onTagDiscovered(ShadowLibreSensor.tag(ShadowLibreSensor.sensor.uid))
        }
        println("START: readGlucose -> ${gson.toJson(glucose)}")
        // The test built this Sdk itself and has no @After, so it is stopped here.
        sdk.stop()
    }
}
