package co.dalnorex.terra.healthconnect

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.http.TerraError
import app.types.ConnectionType
import app.types.ResourceType
import healthconnect.HealthConnect
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Enqueued by TerraManager after init for a connected resource. Reads each scope given in
 * "permissions" over the last interval of its stored timer and pushes it to the webhook as triggered
 * by the scheduler.
 */
class ScheduleMimic(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
        val devId = prefs.getString("co.dalnorex.dev.id", null) ?: return Result.failure()
        val connection = when (inputData.getString("resource")) {
            "GOOGLEFIT" -> ConnectionType.GOOGLE_FIT
            "SAMSUNG" -> ConnectionType.SAMSUNG
            else -> ConnectionType.HEALTH_CONNECT
        }
        val scopes = ResourceType.parse(inputData.getString("permissions") ?: "")
        // No permissions are asked for here: there is no activity to ask from.
        val client = HealthConnect(applicationContext, devId, emptySet(), null, null, null) { _, _ -> }
        val latch = CountDownLatch(scopes.size)
        val done: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> latch.countDown() }
        val endDate = Date()
        for (scope in scopes) {
            val startDate = Date(endDate.time - prefs.getLong("co.dalnorex.${scope.name.lowercase()}.timer", 0))
            when (scope) {
                ResourceType.ACTIVITY -> client.readActivity(connection, startDate, endDate, true, true, done)
                ResourceType.BODY -> client.readBody(connection, startDate, endDate, true, true, done)
                ResourceType.DAILY -> client.readDaily(connection, startDate, endDate, true, true, done)
                ResourceType.SLEEP -> client.readSleep(connection, startDate, endDate, true, true, done)
                ResourceType.NUTRITION -> client.readNutrition(connection, startDate, endDate, true, true, done)
                else -> latch.countDown()
            }
        }
        latch.await(5, TimeUnit.MINUTES)
        return Result.success()
    }
}
