package testing

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.health.connect.client.records.Record
import app.http.TerraError
import app.http.TerraManager
import app.types.ConnectionType
import app.types.HealthDataType
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import models.DataPayload
import org.robolectric.Shadows.shadowOf
import stub.healthconnect.ShadowHealthConnectClient
import stub.server.SdkServer

/**
 * Sets up the stand-ins (server, Health Connect, WorkManager) and drives the SDK as the app does.
 */
internal class Sdk(val activity: Activity, val devId: String = "dev-1") {
    val server: SdkServer = SdkServer().start().addDevId(devId)
    val healthConnect = FakeHealthConnectClient()
    val token: String = server.issueToken(devId)

    init {
        System.setProperty("sdk.api.origin", server.origin())
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
        ShadowHealthConnectClient.client = healthConnect
        TerraManager.updateResources(ArrayList())
        WorkManagerTestInitHelper.initializeTestWorkManager(
            activity, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /** TerraManager.create2, returning once init has completed. */
    fun init(): Pair<TerraManager, Pair<Boolean, TerraError?>> {
        var manager: TerraManager? = null
        val result = await<Pair<Boolean, TerraError?>> { done ->
            manager = TerraManager.create2(devId, activity, null) { ok, err -> done(ok to err) }
        }
        return manager!! to result
    }

    fun connect(
        manager: TerraManager, type: ConnectionType, token: String = this.token,
        custom: Set<HealthDataType> = emptySet(), scheduler: Boolean = false,
    ) = await<Pair<Boolean, TerraError?>> { done ->
        manager.initConnection(type, token, activity, custom, scheduler, null) { ok, err -> done(ok to err) }
    }

    /** create2 and a HEALTH_CONNECT connection, returning once the manager holds its client (stored just after the answer). */
    fun connected(manager: TerraManager = init().first): TerraManager {
        check(connect(manager, ConnectionType.HEALTH_CONNECT) == true to null)
        until { val answered = CountDownLatch(1); manager.fetchGrantedPermissions { answered.countDown() }; answered.await(50, TimeUnit.MILLISECONDS).takeIf { it } }
        return manager
    }

    fun insert(vararg records: Record) = runBlocking { healthConnect.insertRecords(records.toList()) }

    /** Runs one of TerraManager's reads and gives what its completion got. */
    fun read(block: (completion: (Boolean, DataPayload?, TerraError?) -> Unit) -> Unit): Triple<Boolean, DataPayload?, TerraError?> =
        await { done -> block { ok, payload, error -> done(Triple(ok, payload, error)) } }

    /** The latest request the server received under the path prefix, once there is one. */
    fun received(prefix: String): SdkServer.Received = until { server.last(prefix) }

    fun stop() {
        server.stop()
        ShadowHealthConnectClient.client = null
    }

    companion object {
        const val ANDROID_ID = "android-1"

        @Suppress("UNCHECKED_CAST")
        fun Map<String, Any?>.list(name: String) = this[name] as List<Map<String, Any?>>

        /** Waits until get gives a value, running main-looper tasks meanwhile. */
        fun <T> until(get: () -> T?): T = await { done ->
            Thread { while (true) { get()?.let { done(it); return@Thread }; Thread.sleep(10) } }.start()
        }

        /** Runs block and waits for the value it hands back, running main-looper tasks meanwhile. */
        fun <T> await(seconds: Long = 20, block: ((T) -> Unit) -> Unit): T {
            val latch = CountDownLatch(1)
            var value: T? = null
            block { value = it; latch.countDown() }
            val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
            while (!latch.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle()
                check(System.nanoTime() < end) { "no answer in $seconds s" }
            }
            @Suppress("UNCHECKED_CAST")
            return value as T
        }
    }
}
