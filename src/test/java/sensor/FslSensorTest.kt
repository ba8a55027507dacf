/*
 * Drives glucose reads from an NFC sensor through the FSLSensor activity under Robolectric. NFC
 * shadows answer from a LibreImage, and a test server records what is pushed. setUp turns on the
 * NFC feature, starts an Sdk and clears the reading flag. Each test then either connects through
 * the manager or writes the prefs a connection leaves. read() hands a tag to FSLSensor and waits
 * for the callback and for the activity to finish; checkSuccess() compares the result and the
 * webhook body with the image. tearDown stops the Sdk and clears the static read callback.
 */
package sensor

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import app.http.TerraManager
import app.types.ConnectionType
import co.dalnorex.terra.fsl.FSLSensor
import com.example.newu_v2_native.MainActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import stub.nfc.LibreImage
import stub.nfc.ShadowLibreSensor
import testing.Sdk

/** FreeStyle Libre reads: FSLSensor + SensorAsyncTask against the stand-in sensor and server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLibreSensor.ShadowBasicTagTechnology::class, ShadowLibreSensor.ShadowNfcV::class])
class FslSensorTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets its own set-up
     * MainActivity before setUp runs.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private lateinit var sdk: Sdk
    /**
     * Every value handed to a read callback, so a test can check that exactly one callback arrived
     * per read.
     */
    private val calls = ArrayList<ReadingResult?>()

    @Before
    fun setUp() {
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        sdk = Sdk(activity)
        // The reading flag is reached through a static accessor and is shared, so it is cleared in
        // case an earlier test left it set.
        TerraManager.getReadingFlag().set(false)
    }

    @After
    fun tearDown() {
        sdk.stop()
        FSLSensor.setReadCallback(null)
    }

    /** The prefs a FreeStyle Libre connection leaves. */
    private fun connected() = activity.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("co.dalnorex.terra.fslsdk", true).putString("co.dalnorex.dev.id", "dev-1").commit()

    /**
     * Defaults to a freshly set-up FSLSensor when the caller does not pass the one that
     * readGlucose started.
     */
    private fun read(image: LibreImage, fsl: FSLSensor = Robolectric.buildActivity(FSLSensor::class.java).setup().get()): ReadingResult? {
        // If no callback is set, one is installed that records into calls. If one is already set,
        // as after readGlucose, it is wrapped so the existing callback runs first and done then
        // releases the wait.
        val result = Sdk.await<ReadingResult?> { done ->
            if (FSLSensor.readCallback == null) FSLSensor.setReadCallback { calls.add(it); done(it) }
            else FSLSensor.readCallback.let { cb -> FSLSensor.setReadCallback { cb.accept(it); done(it) } }
            fsl.onTagDiscovered(ShadowLibreSensor.tag(image.uid))
        }
        // A separate thread polls isFinishing until the activity closes itself after the read.
        Sdk.await<Unit> { done -> Thread { while (!fsl.isFinishing) Thread.sleep(5); done(Unit) }.start() }
        // Exactly one callback per read, and the reading flag must be off again afterwards.
        assertEquals(1, calls.size)
        assertFalse(TerraManager.getReadingFlag().get())
        return result
    }

    /** The success result and the body pushed to the freestylelibre webhook agree with the image. */
    private fun checkSuccess(r: ReadingResult?, image: LibreImage, serial: String, history: List<Int>) {
        assertEquals("success", r!!.resultCode)
        assertEquals("READY", r.sensorState)
        assertEquals(serial, r.DeviceId)
        assertEquals(serial, r.patchInfo!!.SerialNumber)
        assertTrue(r.patchInfo!!.getStartTime()!!.isNotEmpty())
        // The last push to the webhook must carry the dev id from prefs and the device's
        // ANDROID_ID as resource_user_id.
        val push = sdk.received("/v2/hooks/freestylelibre/push")
        assertEquals("dev-1", push.devId)
        assertEquals(Sdk.ANDROID_ID, push.query["resource_user_id"])
        val body = JsonParser.parseString(push.body).asJsonObject
        // The pushed data array holds the full history, zero slots included. The history in
        // sensorData keeps only the non-zero values, so both are checked against the same list.
        assertEquals(history, body.getAsJsonArray("data").map { it.asInt })
        assertEquals(image.trend(), body.getAsJsonArray("trend").map { it.asInt })
        // lastTab4 is the image's age in minutes times 60.
        assertEquals(image.ageMinutes * 60, body.get("lastTab4").asInt)
        assertEquals(serial, body.get("sn").asString)
        @Suppress("UNCHECKED_CAST")
        val cloudHistory = r.sensorData!!["history"] as List<Map<String, Any>>
        assertEquals(history.filter { it != 0 }, cloudHistory.map { it["value"] })
    }

    @Test
    fun libre1FromConnectionThroughReadGlucose() {
        val (manager, _) = sdk.init()
        assertEquals(true to null, sdk.connect(manager, ConnectionType.FREESTYLE_LIBRE))
        val image = LibreImage.libre1(3 * 24 * 60 + 7, 3)
        ShadowLibreSensor.reset(image)
        manager.readGlucose { calls.add(it) }
        // readGlucose started FSLSensor with this intent, and the activity is built from that same
        // intent so it sees what the manager put in it.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FSLSensor::class.java.name, intent.component!!.className)
        val r = read(image, Robolectric.buildActivity(FSLSensor::class.java, intent).setup().get())
        checkSuccess(r, image, "0002UA4MW64", image.history(32))
        assertEquals(1, sdk.server.all("/v2/calibrate_one").size)
    }

    @Test
    fun readGlucoseBeforeConnectionCallsBackNull() {
        val (manager, _) = sdk.init()
        manager.readGlucose { calls.add(it) }
        // Without a stored connection, the callback gets null at once and no reader activity is
        // started.
        assertEquals(listOf<ReadingResult?>(null), calls)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun readGlucoseFromAnApplicationContextStartsTheReaderInANewTask() {
        connected()
        // The manager is made from the Application, not an Activity. Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context, so the intent must
        // carry it.
        val manager = TerraManager.create2("dev-1", activity.application, null) { _, _ -> }
        manager.readGlucose { calls.add(it) }
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(FSLSensor::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun libre2Encrypted() {
        connected()
        val image = LibreImage.libre2(5 * 24 * 60 + 11, 3)
        ShadowLibreSensor.reset(image)
        // The serial comes from decoding the image uid as a Libre2 sensor. Giving the server a
        // start time for it means patchInfo's start time must equal the server's value.
        val serial = SensorUtils.decodeSerialNumber(image.uid, SensorUtils.SensorType.Libre2)
        sdk.server.setSensorStart(serial, "2024-05-01T08:00:00Z")
        val r = read(image)
        checkSuccess(r, image, serial, image.history(32))
        assertTrue(serial.startsWith("3"))
        assertEquals("2024-05-01T08:00:00Z", r!!.patchInfo!!.getStartTime())
    }

    @Test
    fun libreProShortAndLongHistory() {
        connected()
        val young = LibreImage.pro(600, 3)
        ShadowLibreSensor.reset(young)
        val serial = SensorUtils.decodeSerialNumber(young.uid, SensorUtils.SensorType.LibreProH)
        checkSuccess(read(young), young, serial, young.history(1000))
        assertEquals(0, sdk.server.all("/v2/calibrate").size)
        // Recorded requests, calls and the static callback are cleared, so the second read is
        // counted on its own and gets a fresh callback.
        sdk.server.clearReceived(); calls.clear(); FSLSensor.setReadCallback(null)
        val old = LibreImage.pro(3 * 24 * 60, 3)
        ShadowLibreSensor.reset(old)
        checkSuccess(read(old), old, serial, old.history(96))
        assertEquals(1, sdk.server.all("/v2/calibrate").size)
    }

    @Test
    fun newLibre2IsActivatedAndNotReady() {
        connected()
        ShadowLibreSensor.reset(LibreImage.libre2(0, 1))
        val r = read(ShadowLibreSensor.sensor)
        assertEquals("error", r!!.resultCode)
        assertEquals("WARMING_UP", r.sensorState)
        // At least one 8-byte command with the given bytes at positions 1 and 3 must have been
        // sent to the tag.
        assertTrue(ShadowLibreSensor.SENT.any { it.size == 8 && it[1] == 0xA1.toByte() && it[3] == 0x1B.toByte() })
        assertNull(sdk.server.last("/v2/hooks/freestylelibre/push"))
    }

    @Test
    fun tagLostMidReadGivesEmpty() {
        connected()
        ShadowLibreSensor.reset(LibreImage.libre1(2000, 3))
        // With dropAfter set, the read must end in ReadingResult.Empty rather than null or an
        // error result.
        ShadowLibreSensor.dropAfter = 5
        assertTrue(read(ShadowLibreSensor.sensor) is ReadingResult.Empty)
        // also while a new Libre Pro is being activated
        calls.clear()
        ShadowLibreSensor.reset(LibreImage.pro(0, 1))
        ShadowLibreSensor.dropAfter = 3
        assertTrue(read(ShadowLibreSensor.sensor) is ReadingResult.Empty)
    }

    @Test
    fun cancelButtonCallsBackNull() {
        connected()
        val fsl = Robolectric.buildActivity(FSLSensor::class.java).setup().get()
        FSLSensor.setReadCallback { calls.add(it) }
        // Cancel must give a null result, finish the activity and clear the static callback, so no
        // later read calls it.
        fsl.findViewById<Button>(R.id.cancel_button)!!.performClick()
        assertEquals(listOf<ReadingResult?>(null), calls)
        assertTrue(fsl.isFinishing)
        assertNull(FSLSensor.readCallback)
    }
}
