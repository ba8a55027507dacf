/*
 * Exercises the Health Connect side of the SDK under Robolectric, using fake Health Connect
 * clients and the Sdk test harness. The tests cover permission requests while connecting, failure
 * when the context is not an Activity, granted permission names, paged and aggregate reads, the
 * changes-token flow and the webhook push. Each test that builds an Sdk stores it in sdk. stop()
 * then shuts it down and clears the update handler after the test, so one test's harness or
 * handler cannot reach the next.
 */
package healthconnect

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.testing.stubs.Stub
import androidx.health.connect.client.time.TimeRangeFilter
import app.events.ChangeEvent
import app.http.GenericError
import app.http.TerraCallbacks
import app.http.TerraError
import app.types.ConnectionType
import app.types.HealthDataType
import com.example.newu_v2_native.MainActivity
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import testing.Sdk
import testing.Sdk.Companion.ANDROID_ID

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    /**
     * A fixed base instant, so record times and time filters line up on every run.
     */
    private val start = Instant.parse("2026-12-01T08:00:00Z")
    private var sdk: Sdk? = null

    @After
    fun stop() {
        sdk?.stop()
        TerraCallbacks.updateHandler = null
    }

    /**
     * Builds the i-th steps record: it starts i minutes after start, lasts 30 seconds and counts
     * 10 + i. For example, steps(4) runs from start+240s to start+270s with a count of 14.
     */
    private fun steps(i: Int) = StepsRecord(start.plusSeconds(60L * i), null, start.plusSeconds(60L * i + 30), null, 10L + i, Metadata.manualEntry())

    @Test
    fun grantedPermissionsCompleteTheConnectionAtOnce() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        sdk = Sdk(activity)
        // Grants every permission of every PermissionGroup up front. connect should then finish
        // without asking the user, and the activity should record no permission request.
        shadowOf(activity.application).grantPermissions(*PermissionGroup.entries.flatMap { it.permissions }.toTypedArray())
        assertEquals(true to null, sdk!!.connect(sdk!!.init().first, ConnectionType.HEALTH_CONNECT))
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun missingPermissionIsAskedThroughTheLauncher() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        val activity = controller.get()
        sdk = Sdk(activity)
        val manager = sdk!!.init().first
        val result = AtomicReference<Pair<Boolean, Any?>>()
        // The callback only stores its outcome, so result stays null until the permission answer
        // has been handled.
        manager.initConnection(ConnectionType.HEALTH_CONNECT, sdk!!.token, activity, emptySet(), false, null) { ok, e -> result.set(ok to e) }
        // Polls until the activity has recorded a permission request.
        val asked = Sdk.until { shadowOf(activity).lastRequestedPermission }
        assertTrue(asked.requestedPermissions.contains(HealthPermission.getReadPermission(StepsRecord::class)))
        assertNull(result.get())
        // the user's answer comes back through TerraManager's permission result
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        // The IntArray of zeros passed above answers PERMISSION_GRANTED for every requested
        // permission. The callback's success is awaited only after the activity has been started
        // and resumed.
        controller.start().resume()
        assertEquals(true to null, Sdk.until { result.get() })
    }

    @Test
    fun plainActivityRequestsThroughActivityCompat() {
        // MainActivity is fully set up and gets no permissions granted beforehand. connect must
        // still report success, and the steps read permission must have been requested on the
        // activity itself.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        sdk = Sdk(activity)
        assertEquals(true to null, sdk!!.connect(sdk!!.init().first, ConnectionType.HEALTH_CONNECT))
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(HealthPermission.getReadPermission(StepsRecord::class)))
    }

    @Test
    fun aContextThatIsNoActivityFailsTheConnectionAndReleasesTheLatch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        sdk = Sdk(activity)
        // SDK_INT is a static field shared by the whole test process, so the real level is kept
        // and restored in finally for later tests.
        val level = Build.VERSION.SDK_INT
        try {
            // the permission check of API 34 and later, then the older Health Connect contract
            for (api in listOf(level, 33)) {
                // Overwritten by reflection so the same construction runs once on the current
                // level and once on level 33.
                ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", api)
                val latch = CountDownLatch(1)
                var result: Pair<Boolean, TerraError?>? = null
                // Built from the Application, which is not an Activity. It must report failure
                // with a GenericError through the callback and count the latch down to zero, so
                // nothing waiting on the latch stays blocked.
                HealthConnect(activity.application, "dev-1", PermissionGroup.ACTIVITY.permissions, null, null, latch) { ok, e -> result = ok to e }
                assertEquals(0L, latch.count)
                assertFalse(result!!.first)
                assertTrue(result!!.second is GenericError)
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
        }
    }

    @Test
    fun grantedPermissionsAreSimplified() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        sdk = Sdk(activity)
        val manager = sdk!!.init().first
        val called = java.util.concurrent.atomic.AtomicBoolean(false)
        manager.fetchGrantedPermissions { called.set(true) }
        // Leaves time for a callback that must not come: before connected(manager),
        // fetchGrantedPermissions is not expected to answer.
        Thread.sleep(200)
        assertFalse(called.get())
        sdk!!.connected(manager)
        // After connection the names come back without their dotted prefix, so READ_STEPS is
        // present and no name contains a dot.
        val names = Sdk.await<Set<String>> { manager.fetchGrantedPermissions(it) }
        assertTrue(names.containsAll(listOf("READ_STEPS", "READ_HEART_RATE")))
        assertFalse(names.any { it.contains('.') })
    }

    @Test
    fun readsSpanPages() = runBlocking {
        val client = FakeHealthConnectClient()
        client.insertRecords((0 until 5).map(::steps))
        // A page size of 2 over five records gives pages of 2, 2 and 1. The flow must follow the
        // page token through all three, and the counts must come out as 10 to 14 in order.
        val request = ReadRecordsRequest(StepsRecord::class, TimeRangeFilter.after(start.minusSeconds(1)), pageSize = 2)
        val pages = HealthConnect.readRecordsIfPermissionsIncluded(client, request).toList()
        assertEquals(3, pages.size)
        assertEquals((10L until 15L).toList(), pages.flatMap { it.records }.map { it.count })
    }

    @Test
    fun aggregatesNeedAGrantedPermissionAndFailuresGiveNull() = runBlocking {
        // grantAll = false starts the fake with no permission granted.
        val client = FakeHealthConnectClient(permissionController = FakePermissionController(grantAll = false))
        var asked = 0
        // The stub counts each call and then throws, so the test can tell whether the client was
        // asked at all and that a failing aggregate gives null.
        client.overrides.aggregate = Stub { asked++; throw IllegalStateException("no aggregate") }
        val range = TimeRangeFilter.after(start)
        // Without the steps read permission, no aggregate call is made and the result is null.
        assertNull(HealthConnect.readAggregateData(client, setOf(StepsRecord.COUNT_TOTAL), range, emptySet()))
        assertEquals(0, asked)
        (client.permissionController as FakePermissionController).grantPermission(HealthPermission.getReadPermission(StepsRecord::class))
        // With steps granted but heart rate not, the client is asked exactly once. Its exception
        // still ends in null instead of propagating.
        assertNull(HealthConnect.readAggregateData(client, setOf(StepsRecord.COUNT_TOTAL, HeartRateRecord.BPM_AVG), range, emptySet()))
        assertEquals(1, asked)
    }

    @Test
    fun changeUpdatesReachTheHandler() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        sdk = Sdk(activity)
        val fake = sdk!!.healthConnect
        // These prefs names must match the keys the SDK reads: the stored changes token and the
        // set of subscribed types.
        val prefs = activity.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
        // The token is taken before the insert, so the later steps insert shows up as a change
        // since this token.
        val token = runBlocking { fake.getChangesToken(ChangesTokenRequest(setOf(StepsRecord::class))) }
        prefs.edit().putString("co.dalnorex.terra.health.connect.changes.token", token)
            .putStringSet("co.dalnorex.subscribed.types.google.fit", setOf("HEART_RATE")).commit()
        runBlocking { fake.insertRecords(listOf(steps(1))) }
        // Registers the resource user id ANDROID_ID + "hc" under health_connect. This is the same
        // id the push test expects in resource_user_id.
        sdk!!.server.addUser("${ANDROID_ID}hc", "health_connect", "u-hc")
        // The handler is installed before init, so a change reported during init reaches it rather
        // than being lost.
        val received = Sdk.await<Pair<HealthDataType, ChangeEvent>> { done ->
            TerraCallbacks.updateHandler = { type, event -> done(type to event) }
            sdk!!.init()
        }
        // The stored subscribed set names HEART_RATE, yet the change read through the token is the
        // steps insert, reported as STEPS with count 10 + 1 = 11.
        assertEquals(HealthDataType.STEPS, received.first)
        assertEquals(10L + 1, (received.second.record as StepsRecord).count)

        // An expired token is replaced with a new one
        fake.expireToken(token)
        // After the old token is expired, the stub makes any newly issued token read "renewed", so
        // prefs must end up holding that value.
        fake.overrides.getChangesToken = Stub { "renewed" }
        val client = HealthConnect(activity, "dev-1", emptySet(), null, null, null) { _, _ -> }
        // join waits for the request job, and the extra sleep leaves time for the new token to be
        // written to prefs.
        runBlocking { client.requestChanges { _, _ -> }.join() }
        Thread.sleep(300)
        val renewed = prefs.getString("co.dalnorex.terra.health.connect.changes.token", null)
        assertEquals("renewed", renewed)

        // With no stored token, as on a fresh install, one is made for the subscribed types
        prefs.edit().remove("co.dalnorex.terra.health.connect.changes.token").commit()
        // This call is not joined; Sdk.until polls prefs until the new token appears.
        client.requestChanges { _, _ -> }
        assertEquals("renewed", Sdk.until { prefs.getString("co.dalnorex.terra.health.connect.changes.token", null) })
    }

    @Test
    fun pushDataPostsToTheWebhook() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        sdk = Sdk(activity)
        val client = HealthConnect(activity, "dev-1", emptySet(), null, null, null) { _, _ -> }
        // Pushes "[]" as the body data. The request must reach /v2/hooks/healthconnect/body/push
        // carrying the dev id, the resource user id, the scheduler flag as the text "false" and
        // the payload reference as query values.
        client.pushData("[]", "body", "dev-1", "com.google.android.apps.healthdata", "ref-1", false)
        val push = sdk!!.received("/v2/hooks/healthconnect/body/push")
        assertEquals(mapOf("resource_user_id" to "${ANDROID_ID}hc", "triggered_by_scheduler" to "false", "payload_reference" to "ref-1"), push.query())
        assertEquals("[]", push.body())
        assertEquals("dev-1", push.devId())
    }
}
