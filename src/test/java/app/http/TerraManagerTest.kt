package app.http

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.types.ConnectionType
import com.example.newu_v2_native.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.healthconnect.ShadowHealthConnectClient
import testing.Sdk
import testing.Sdk.Companion.ANDROID_ID

@RunWith(RobolectricTestRunner::class)
class TerraManagerTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val sdk = Sdk(activity)
    private val prefs = activity.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)

    @After
    fun stop() = sdk.stop()

    @Test
    fun initStoresSettingsRestoresResourcesAndSchedulesPushes() {
        sdk.server.timers(1, 2, 3, 4, 5).scopes("activity,sleep").addUser("${ANDROID_ID}hc", "health_connect", "u-hc")
        val (manager, result) = sdk.init()
        assertEquals(true to null, result)
        assertEquals(listOf(60_000L, 120_000L, 180_000L, 240_000L, 300_000L),
            listOf("activity", "daily", "body", "sleep", "nutrition").map { prefs.getLong("co.dalnorex.$it.timer", 0) })
        assertEquals("dev-1", prefs.getString("co.dalnorex.dev.id", null))
        assertEquals("u-hc", manager.getResourceUserId(ConnectionType.HEALTH_CONNECT))
        val unique = "co.dalnorex.health_connect.scheduler.mimic"
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(unique).get().single()
        // it waits for a network, then runs
        WorkManagerTestInitHelper.getTestDriver(activity)!!.setAllConstraintsMet(work.id)
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(activity).getWorkInfoById(work.id).get()!!.state)
        // ScheduleMimic pushed each scope it was given, as triggered by the scheduler
        val pushes = Sdk.until { sdk.server.all("/v2/hooks/healthconnect/").takeIf { it.size >= 2 } }
        assertEquals(setOf("activity", "sleep"), pushes.map { it.path().split("/")[4] }.toSet())
        assertTrue(pushes.all { it.query()["triggered_by_scheduler"] == "true" && it.query()["resource_user_id"] == "${ANDROID_ID}hc" })
    }

    @Test
    fun aCancelledScheduledRunDoesNotStopLaterOnes() {
        sdk.server.addUser("${ANDROID_ID}hc", "health_connect", "u-hc")
        val workManager = WorkManager.getInstance(activity)
        val unique = "co.dalnorex.health_connect.scheduler.mimic"
        sdk.init()
        workManager.cancelWorkById(workManager.getWorkInfosForUniqueWork(unique).get().single().id).result.get()
        sdk.init()
        val next = workManager.getWorkInfosForUniqueWork(unique).get().single { it.state != WorkInfo.State.CANCELLED }
        WorkManagerTestInitHelper.getTestDriver(activity)!!.setAllConstraintsMet(next.id)
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(next.id).get()!!.state)
    }

    @Test
    fun initErrors() {
        val unknown = Sdk.await<Pair<Boolean, TerraError?>> { done ->
            TerraManager.create2("nobody", activity, null) { ok, e -> done(ok to e) }
        }
        assertTrue(unknown.second is InvalidDevIdError)
        System.setProperty("sdk.api.origin", "http://127.0.0.1:1")
        val (manager, failed) = sdk.init()
        assertTrue(failed.second is GenericError)
        // Without a successful init no connection can be made
        assertTrue(sdk.connect(manager, ConnectionType.HEALTH_CONNECT).second is NotInitialisedError)
    }

    @Test
    fun connectHealthConnectAuthenticatesAndStores() {
        val (manager, _) = sdk.init()
        assertEquals(true to null, sdk.connect(manager, ConnectionType.HEALTH_CONNECT))
        val userId = manager.getResourceUserId(ConnectionType.HEALTH_CONNECT)
        assertEquals(sdk.server.userId("${ANDROID_ID}hc", "health_connect"), userId)
        assertNull(manager.getResourceUserId(ConnectionType.SAMSUNG))
        // the permissions of the scopes, without their android.permission.health. prefix
        assertTrue(sdk.server.permissions("${ANDROID_ID}hc", "health_connect").containsAll(listOf("READ_STEPS", "READ_SLEEP", "READ_NUTRITION")))

        assertEquals(true to null, sdk.connect(manager, ConnectionType.GOOGLE_FIT, custom = setOf(app.types.HealthDataType.STEPS)))
        assertEquals(listOf("READ_STEPS"), sdk.server.permissions("${ANDROID_ID}gsdk", "googlefit"))
        assertEquals(setOf("STEPS"), prefs.getStringSet("co.dalnorex.googlefit.custom.permissions", null))
    }

    @Test
    fun connectErrors() {
        val (manager, _) = sdk.init()
        assertTrue(sdk.connect(manager, ConnectionType.SAMSUNG, token = "forged").second is InvalidTokenError)
        sdk.server.setUserLimit(0)
        assertTrue(sdk.connect(manager, ConnectionType.HEALTH_CONNECT).second is UserLimitError)
        System.setProperty("sdk.api.origin", "http://127.0.0.1:1")
        assertTrue(sdk.connect(manager, ConnectionType.HEALTH_CONNECT).second is EmptyResponseError)
        ShadowHealthConnectClient.client = null
        assertTrue(sdk.connect(manager, ConnectionType.HEALTH_CONNECT).second is HealthConnectUnavailableError)
    }

    @Test
    fun connectFreestyleLibreSetsTheGlucoseFlag() {
        val (manager, _) = sdk.init()
        val result = Sdk.await<Pair<Boolean, TerraError?>> { done ->
            manager.initConnection(ConnectionType.FREESTYLE_LIBRE, sdk.token, activity, emptySet(), false, "scan.Activity") { ok, e -> done(ok to e) }
        }
        assertEquals(true to null, result)
        assertTrue(prefs.getBoolean("co.dalnorex.terra.fslsdk", false))
        assertEquals("scan.Activity", prefs.getString("co.dalnorex.terra.fslsdkscan", null))
        assertEquals(sdk.server.userId("${ANDROID_ID}sfsl", "freestylelibresdk"), manager.getResourceUserId(ConnectionType.FREESTYLE_LIBRE))
    }
}
