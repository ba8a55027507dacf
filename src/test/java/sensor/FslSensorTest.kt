package sensor

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Button
import app.http.TerraManager
import co.dalnorex.terra.fsl.FSLSensor
import com.example.newu_v2_native.R
import com.google.gson.JsonParser
import model.ReadingResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import stub.nfc.LibreImage
import stub.nfc.ShadowLibreSensor
import stub.server.SdkServer
import testing.Sdk

/** FSLSensor + SensorAsyncTask against the stand-in sensor and server (prefs as a FreeStyle connection leaves them). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLibreSensor.ShadowBasicTagTechnology::class, ShadowLibreSensor.ShadowNfcV::class])
class FslSensorTest {
    private lateinit var server: SdkServer
    private val calls = ArrayList<ReadingResult?>()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        server = SdkServer().start()
        System.setProperty("sdk.api.origin", server.origin())
        TerraManager.getReadingFlag().set(false)
        app.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("co.dalnorex.terra.fslsdk", true).putString("co.dalnorex.dev.id", "dev-1").commit()
    }

    @After
    fun tearDown() = server.stop()

    private fun read(image: LibreImage, setup: () -> Unit = {}): Pair<ReadingResult?, FSLSensor> {
        ShadowLibreSensor.reset(image)
        setup()
        val activity = Robolectric.buildActivity(FSLSensor::class.java).setup().get()
        val result = Sdk.await<ReadingResult?> { done ->
            FSLSensor.setReadCallback { calls.add(it); done(it) }
            activity.onTagDiscovered(ShadowLibreSensor.tag(image.uid))
        }
        Sdk.await<Unit> { done -> Thread { while (!activity.isFinishing) Thread.sleep(5); done(Unit) }.start() }
        assertEquals(1, calls.size)
        assertFalse(TerraManager.getReadingFlag().get())
        return result to activity
    }

    /** The success result and the body pushed to the freestylelibre webhook agree with the image. */
    private fun checkSuccess(r: ReadingResult?, image: LibreImage, serial: String, history: List<Int>) {
        assertEquals("success", r!!.resultCode)
        assertEquals("READY", r.sensorState)
        assertEquals(serial, r.DeviceId)
        assertEquals(serial, r.patchInfo!!.SerialNumber)
        assertTrue(r.patchInfo!!.getStartTime()!!.isNotEmpty())
        val push = Sdk.await<SdkServer.Received> { done ->
            Thread { while (server.last("/v2/hooks/freestylelibre/push") == null) Thread.sleep(5); done(server.last("/v2/hooks/freestylelibre/push")) }.start()
        }
        assertEquals("dev-1", push.devId)
        val body = JsonParser.parseString(push.body).asJsonObject
        assertEquals(history, body.getAsJsonArray("data").map { it.asInt })
        assertEquals(image.trend(), body.getAsJsonArray("trend").map { it.asInt })
        assertEquals(image.ageMinutes * 60, body.get("lastTab4").asInt)
        assertEquals(serial, body.get("sn").asString)
        @Suppress("UNCHECKED_CAST")
        val cloudHistory = r.sensorData!!["history"] as List<Map<String, Any>>
        assertEquals(history.filter { it != 0 }, cloudHistory.map { it["value"] })
    }

    @Test
    fun libre1() {
        val image = LibreImage.libre1(3 * 24 * 60 + 7, 3)
        val (r, _) = read(image)
        checkSuccess(r, image, "0002UA4MW64", image.history(32))
        assertEquals(1, server.all("/v2/calibrate_one").size)
    }

    @Test
    fun libre2Encrypted() {
        val image = LibreImage.libre2(5 * 24 * 60 + 11, 3)
        server.setSensorStart(SensorUtils.decodeSerialNumber(image.uid, SensorUtils.SensorType.Libre2), "2024-05-01T08:00:00Z")
        val (r, _) = read(image)
        checkSuccess(r, image, SensorUtils.decodeSerialNumber(image.uid, SensorUtils.SensorType.Libre2), image.history(32))
        assertTrue(r!!.DeviceId!!.startsWith("3"))
        assertEquals("2024-05-01T08:00:00Z", r.patchInfo!!.getStartTime())
    }

    @Test
    fun libreProShortAndLongHistory() {
        val young = LibreImage.pro(600, 3)
        val serial = SensorUtils.decodeSerialNumber(young.uid, SensorUtils.SensorType.LibreProH)
        checkSuccess(read(young).first, young, serial, young.history(1000))
        assertEquals(0, server.all("/v2/calibrate").size)
        server.clearReceived(); calls.clear(); TerraManager.getReadingFlag().set(false)
        val old = LibreImage.pro(3 * 24 * 60, 3)
        checkSuccess(read(old).first, old, serial, old.history(96))
        assertEquals(1, server.all("/v2/calibrate").size)
    }

    @Test
    fun newLibre2IsActivatedAndNotReady() {
        val (r, _) = read(LibreImage.libre2(0, 1))
        assertEquals("error", r!!.resultCode)
        assertEquals("WARMING_UP", r.sensorState)
        assertTrue(ShadowLibreSensor.SENT.any { it.size == 8 && it[1] == 0xA1.toByte() && it[3] == 0x1B.toByte() })
        assertNull(server.last("/v2/hooks/freestylelibre/push"))
    }

    @Test
    fun tagLostMidReadGivesEmpty() {
        val (r, _) = read(LibreImage.libre1(2000, 3)) { ShadowLibreSensor.dropAfter = 5 }
        assertTrue(r is ReadingResult.Empty)
    }

    @Test
    fun cancelButtonCallsBackNull() {
        val activity = Robolectric.buildActivity(FSLSensor::class.java).setup().get()
        FSLSensor.setReadCallback { calls.add(it) }
        activity.findViewById<Button>(R.id.cancel_button)!!.performClick()
        assertEquals(listOf<ReadingResult?>(null), calls)
        assertTrue(activity.isFinishing)
        assertNull(FSLSensor.readCallback)
    }
}
