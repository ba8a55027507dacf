package app.healthconnect

import androidx.health.connect.client.HealthConnectClient
import app.http.TerraError
import healthconnect.HealthConnect
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import qa.e_2

/**
 * All launches share the SupervisorJob, so one failing sync does not cancel the others.
 */
class HealthConnectSync(
    private val client: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect
) : CoroutineScope {
    private val scope = SupervisorJob()
    private val queue = e_2()

    // A new four-thread dispatcher is created on every access.
    override val coroutineContext: CoroutineContext
        get() = scope + Executors.newFixedThreadPool(4).asCoroutineDispatcher()


    /**
     * Each call reads coroutineContext, so each sync runs on its own four-thread executor.
     */
    fun sync(
        packageName: String,
        startTime: Long,
        endTime: Long,
        includeHistory: Boolean,
        includeCurrent: Boolean,
        callback: (Boolean, String, TerraError?) -> Unit,
    ): Job {
        // Returns at once. The callback goes to fetchBodyData, and the Job only tracks completion.
        return launch {
            healthConnect.fetchBodyData(
                packageName,
                startTime = startTime,
                endTime = endTime,
                includeHistory,
                includeCurrent,
                callback
            )
        }
    }
}
