/*
 * Connects the app to Health Connect. On construction it asks for the given health permissions and
 * reports the outcome through an optional latch and a completion callback. The read methods then
 * pass a source package and a date range to helper objects, which report back through a callback.
 * Work launched here runs in this object's own scope, one coroutine at a time. A changes token
 * kept in shared preferences lets requestChanges either pass upserted records to a handler or
 * start over with a fresh token. The companion holds shared read helpers that turn permission and
 * read failures into null or an empty flow, and pushData posts a payload over HTTP.
 */
package healthconnect

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.RemoteException
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import app.events.ChangeEvent
import app.healthconnect.ActivityReader
import app.healthconnect.DailyFetcher
import app.healthconnect.HealthConnectSync
import app.healthconnect.NutritionGetter
import app.healthconnect.SleepReader
import app.http.GenericError
import app.http.HttpRequestClient
import app.http.TerraError
import app.http.TerraManager
import app.types.ConnectionType
import app.types.HealthDataType
import app.types.ResourceType
import java.io.IOException
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.stream.Collectors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * healthConnectPermissions is the set requested in init, and which launcher is used depends on the
 * API level and on whether context is a ComponentActivity. latch and completion are kept as
 * properties so completeWithLatch can finish a request from outside.
 */
class HealthConnect(
    private val context: Context,
    private val devId: String,
    healthConnectPermissions: Set<String>,
    permissionLauncherLegacy: ActivityResultLauncher<Set<String>>?,
    permissionLauncher: ActivityResultLauncher<Array<String>>?,
    private val latch: CountDownLatch?,
    private val completion: (Boolean, TerraError?) -> Unit,
) : CoroutineScope {

    /**
     * The client is created on first access, which happens during construction when the reader
     * fields further down are initialized.
     */
    private val healthConnectClient: HealthConnectClient by lazy {
        HealthConnectClient.getOrCreate(context)
    }

    private val job = SupervisorJob()
    private val singleThreadDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Read from secure settings on every access, so it may be null, and pushData puts the value
     * into the URL exactly as returned.
     */
    private val androidId: String?
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    /**
     * Holds the changes token and the names of the subscribed data types, both of which
     * requestChanges reads.
     */
    private val prefs = context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)


    /**
     * With a SupervisorJob, a failing launched coroutine does not cancel its siblings or this
     * scope. The dispatcher runs launched coroutines one at a time on the shared IO threads.
     */
    override val coroutineContext: CoroutineContext
        get() = job + singleThreadDispatcher

    /**
     * Releases the latch before calling back, and always reports success with no error.
     */
    private fun countDownAndComplete(latch: CountDownLatch?, callback: (Boolean, TerraError?) -> Unit) {
        latch?.countDown()
        callback(true, null)
    }

    companion object {
        /**
         * A null instance does nothing; otherwise the instance's own latch and completion are
         * used.
         */
        fun completeWithLatch(healthConnect: HealthConnect?) {
            healthConnect?.let {
                healthConnect.countDownAndComplete(it.latch, it.completion)
            }
        }

        /**
         * FREESTYLE_LIBRE has no package name. The five read calls assert
         * non-null, so they throw NullPointerException for it.
         */
        fun ConnectionType.toPackageName(): String? {
             return when (this) {
                ConnectionType.SAMSUNG -> "com.sec.android.app.shealth"
                ConnectionType.GOOGLE_FIT -> "com.google.android.apps.fitness"
                ConnectionType.HEALTH_CONNECT -> "com.google.android.apps.healthdata"
                ConnectionType.FREESTYLE_LIBRE -> null
            }
        }

        /**
         * Any resource type without a case maps to null, so callers must treat null as meaning no
         * permission group.
         */
        fun toHealthPermission(resourceType: ResourceType): PermissionGroup? {
            return when (resourceType) {
                ResourceType.ACTIVITY -> PermissionGroup.ACTIVITY
                ResourceType.BODY ->  PermissionGroup.BODY
                ResourceType.DAILY -> PermissionGroup.DAILY
                ResourceType.SLEEP -> PermissionGroup.SLEEP
                ResourceType.NUTRITION -> PermissionGroup.NUTRITION
                ResourceType.MENSTRUATION -> PermissionGroup.MENSTRUATION
                else -> null
            }
        }

        /**
         * Asks the client for the granted permissions, keeps only the metrics that
         * PermissionGroup.filterMetrics allows for them, and sends one aggregate request for the
         * rest.
         */
        suspend fun <T : Any> readAggregateData(
              client: HealthConnectClient,
              metrics: Set<AggregateMetric<out T>>,
              timeRangeFilter: TimeRangeFilter,
              dataOriginFilter: Set<DataOrigin>,
          ): AggregationResult? {
            val grantedPermissions = client.permissionController.getGrantedPermissions()
            val filteredMetrics = PermissionGroup.filterMetrics(metrics, grantedPermissions)
            // When no metric survives the filter, no request is sent and null comes back.
            if (filteredMetrics.isEmpty())
                return null

            val request = AggregateRequest(filteredMetrics, timeRangeFilter, dataOriginFilter)
            // Each caught failure also becomes null, so a caller cannot tell a failed read apart
            // from having no permitted metric.
            return try {
                client.aggregate(request)
            }
            catch (securityException: SecurityException) {
                Log.e(
                    "javaClass",
                    "User did not grant permission for aggregate data type"
                )
                null
            } catch (remoteException: RemoteException) {
                Log.e(
                    "javaClass",
                    "Failed to read aggregate data type, " + remoteException.message
                )
                null
            }  catch (e: java.lang.IllegalStateException) {
                null
            } catch (e: IOException) {
                Log.e(
                    "javaClass",
                    "Can only read when app is in foreground"
                )
                null
            }
        }

        /**
         * Reads every page before emitting anything. For example, pages whose tokens are "a", "b"
         * and then null take three readRecords calls, and the flow yields three responses in page
         * order.
         */
        suspend fun <T : Record> readRecordsIfPermissionsIncluded(
            client: HealthConnectClient,
            request: ReadRecordsRequest<T>,
        ): Flow<ReadRecordsResponse<T>> {
            val outputList = ArrayList<ReadRecordsResponse<T>>()
            return try {
                var response = client.readRecords(request)
                outputList.add(response)

                // the next page is asked for with the token while the response carries a non-empty one
                var nextToken = response.pageToken
                while (nextToken != null && nextToken != "") {
                    // The follow-up request copies every field of the original request and swaps
                    // in only the page token.
                    response = client.readRecords(request.run {
                        ReadRecordsRequest(recordType, timeRangeFilter, dataOriginFilter, ascendingOrder, pageSize, nextToken)
                    })
                    outputList.add(response)
                    nextToken = response.pageToken
                }

                outputList.asFlow()
            } catch (securityException: SecurityException) {
                Log.e(
                    "javaClass",
                    "User did not grant permission for aggregate data type " + securityException.message
                )
                flowOf()
            } catch (remoteException: RemoteException) {
                Log.e(
                    "javaClass",
                    "Failed to read raw data type, " + remoteException.message
                )
                flowOf()
            } catch (e: java.lang.IllegalStateException) {
                flowOf()
            } catch (e: IOException) {
                Log.e(
                    "javaClass",
                    "Can only read when app is in foreground"
                )
                flowOf()
            }
        }
    }

    /**
     * Builds a changes token covering the record classes of the given types, limited to records
     * whose origin is the package mapped from ConnectionType.GOOGLE_FIT. The token is handed to
     * the callback from a coroutine launched in this scope.
     */
    private fun generateChangesToken(dataTypes: Set<HealthDataType>, callback: (String) -> Unit) =
        this.launch {
            // The types go into a set, so two types sharing one record class add that class only
            // once.
            val allTypes = dataTypes
                .stream()
                .map {
                    it.recordType()
                }.collect(Collectors.toSet())


            val healthConnectPackage = ConnectionType.GOOGLE_FIT.toPackageName()!!

            val dataSources = setOf(
                DataOrigin(
                    healthConnectPackage
                )
            )

            val request = ChangesTokenRequest(allTypes,
                dataSources
            )

            callback(this@HealthConnect.healthConnectClient.getChangesToken(request))
        }

    /**
     * A record is matched by its exact runtime class, and the first HealthDataType whose
     * recordType() equals that class is used. The event carries the record's metadata id together
     * with the record.
     */
    private fun processChangesInternal(changes: ChangesResponse, handler: (HealthDataType, ChangeEvent) -> Unit) {
        // A deletion names no record type, so only upsertions of a known type reach the handler.
        for (change in changes.changes) {
            when (change) {
                is UpsertionChange -> HealthDataType.entries.find { it.recordType() == change.record::class }
                    ?.let { handler(it, ChangeEvent(change.record.metadata.id, change.record)) }
                is DeletionChange -> Log.d("javaClass", "Record deleted: " + change.recordId)
            }
        }
    }

    /**
     * Returns the Job of the launched coroutine, and the handler runs on that coroutine.
     */
    fun requestChanges(updateHandler: (HealthDataType, ChangeEvent) -> Unit): Job =
        this.launch {
            // The token is only written by the callback passed to generateChangesToken.
            val currentToken = prefs.getString("co.dalnorex.terra.health.connect.changes.token", null)

            // Only the single response returned for the stored token is looked at.
            val changes = currentToken?.let { this@HealthConnect.healthConnectClient.getChanges(it) }

            // With no stored token, or when changesTokenExpired is true, the subscribed types are loaded and a new
            // token is stored. Otherwise the changes go to the handler.
            if (changes == null || changes.changesTokenExpired) {
                // The default is an empty set, so the non-null assertion holds even when nothing
                // was stored. valueOf throws for any stored name that matches no HealthDataType
                // constant.
                val subscribedTypes = prefs.getStringSet("co.dalnorex.subscribed.types.google.fit", emptySet())!!
                val typeList = subscribedTypes.stream().map { type ->
                    HealthDataType.valueOf(type)
                }.collect(Collectors.toSet())

                // generateChangesToken launches its own coroutine in this scope, so the returned
                // Job can finish before the new token is saved. The token is written with apply,
                // which does not wait for the write to reach disk.
                generateChangesToken(typeList) { newToken ->
                    prefs.edit().putString("co.dalnorex.terra.health.connect.changes.token", newToken).apply()
                }

            } else {
                processChangesInternal(changes, updateHandler)
            }
        }

    /**
     * Keeps the text after the last dot, so "android.permission.health.READ_STEPS" becomes
     * "READ_STEPS", and a string with no dot is returned whole.
     */
    private fun extractPermissionName(fullPermission: String): String {
        val parts = fullPermission.split('.')
        return parts.lastOrNull() ?: "UNKNOWN"
    }

    /**
     * Names are shortened into a set, so two permissions ending in the same segment reach the
     * completion only once.
     */
    fun getAllPermissions(completion: (Set<String>) -> Unit): Job =
        this.launch {
            val permissions = this@HealthConnect.healthConnectClient.permissionController.getGrantedPermissions()

            val simplifiedPermissions = permissions
                .stream()
                .map { permission ->
                    extractPermissionName(permission)
                }.collect(Collectors.toSet())

            completion(simplifiedPermissions)
        }

    /**
     * This runs after the properties declared above it and before the reader fields below it are
     * set. It may call completion while construction is still in progress.
     */
    init {
        val permissionContract = PermissionController.createRequestPermissionResultContract()
        // From API 34 health permissions are checked one by one with checkSelfPermission, and if
        // all are already granted the request ends at once with success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val neededPermissions = ArrayList(healthConnectPermissions)
            val shouldRequestPermissions =
                neededPermissions.any {
                    ContextCompat.checkSelfPermission(
                        context, it
                    ) != PackageManager.PERMISSION_GRANTED
                }

            if (!shouldRequestPermissions) {
                countDownAndComplete(latch, completion)
            } else {
                // The launcher gets the full requested set, while the Activity branch asks only
                // for the copy built from it, which holds the same entries.
                if (context is ComponentActivity && permissionLauncher != null) {
                    permissionLauncher.launch(healthConnectPermissions.toTypedArray())
                } else if (context is Activity) {
                    // Completion reports success right after the request is made, before the user
                    // has answered.
                    ActivityCompat.requestPermissions(
                        context, neededPermissions.toTypedArray(), 1
                    )
                    countDownAndComplete(latch, completion)
                } else {
                    latch?.countDown()
                    completion(false, GenericError("Context superclass does not extend [android.app.Activity]"))
                }
            }
        } else if (context is ComponentActivity && permissionLauncherLegacy != null) {
            permissionLauncherLegacy.launch(healthConnectPermissions)
        } else if (context is Activity) {
            // The intent comes from the Health Connect permission contract and is started with
            // request code 10111. Success is reported without waiting for the result.
            context.startActivityForResult(permissionContract.createIntent(context, healthConnectPermissions), 10111)
            countDownAndComplete(latch, completion)
        } else {
            // A context that is not an Activity cannot ask; the latch is released and failure reported.
            latch?.countDown()
            completion(false, GenericError("Context superclass does not extend [android.app.Activity]"))
        }
    }

    /**
     * These are built once per instance and share the client, devId and this scope. Only
     * activityReader is used by the read methods below.
     */
    private var activityReader = ActivityReader(healthConnectClient, devId, this)
    private var healthConnectSync = HealthConnectSync(healthConnectClient, devId, this)
    private var nutritionGetter = NutritionGetter(healthConnectClient, devId, this)
    private var dailyFetcher = DailyFetcher(healthConnectClient, devId, this)
    private var sleepReader = SleepReader(healthConnectClient, devId, this)

    /**
     * Throws NullPointerException from the assertion when the connection has no package name. The
     * dates are passed on as epoch milliseconds.
     */
    fun readActivity(
        connection: ConnectionType,
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> })
    {
        val packageName = connection.toPackageName()!!
        activityReader.getActivity(
            packageName, startDate.time, endDate.time,
            triggeredByScheduler, toWebhook
        ) { success, payload, error -> callback(success, payload, error) }
    }

    fun readBody(connection: ConnectionType,
                 startDate: Date,
                 endDate: Date,
                 triggeredByScheduler: Boolean = false,
                 toWebhook: Boolean = true,
                 callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> })
    {
        val packageName = connection.toPackageName()!!
        // A new HealthConnectSync is built on each call instead of reusing the healthConnectSync
        // field. The same pattern holds for the other read methods below.
        HealthConnectSync(healthConnectClient, devId, this)
            .sync(packageName, startDate.time, endDate.time,
                triggeredByScheduler, toWebhook) { success, payload, error -> callback(success, payload, error) }
    }

    fun readDaily(
        connection: ConnectionType,
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> })
    {
        val packageName = connection.toPackageName()!!
        DailyFetcher(healthConnectClient, devId, this)
            .fetchDaily(
                packageName, startDate.time, endDate.time,
                triggeredByScheduler, toWebhook) { success, payload, error -> callback(success, payload, error) }
    }

    fun readNutrition(
        connection: ConnectionType,
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> })
    {
        val packageName = connection.toPackageName()!!
        NutritionGetter(healthConnectClient, devId, this)
            .fetchNutrition(
                packageName, startDate.time, endDate.time,
                triggeredByScheduler, toWebhook) { success, payload, error -> callback(success, payload, error) }
    }

    fun readSleep(
        connection: ConnectionType,
        startDate: Date,
        endDate: Date,
        triggeredByScheduler: Boolean = false,
        toWebhook: Boolean = true,
        callback: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> })
    {
        val packageName = connection.toPackageName()!!
        SleepReader(healthConnectClient, devId, this)
            .getSleep(
                packageName, startDate.time, endDate.time,
                triggeredByScheduler, toWebhook) { success, payload, error -> callback(success, payload, error) }
    }

    /**
     * The devId parameter shadows the constructor property, so the dev-id header carries the value
     * passed in here.
     */
    fun pushData(
        data: String,
        dataType: String,
        devId: String,
        packageName: String,
        payloadReference: String?,
        triggeredByScheduler: Boolean) {
        // The query string joins the Android id, the fragment from TerraManager.resourceForPackage
        // and the scheduler flag. payload_reference is appended only when it is non-null, and no
        // value is URL-encoded here.
        HttpRequestClient.Builder()
            .setMethod("POST")
            .setUrl(
                "https://api.healthhooks.example/v2/hooks/healthconnect/$dataType/push?" +
                    "resource_user_id=${this.androidId}" +
                    TerraManager.resourceForPackage(packageName) +
                    "&triggered_by_scheduler=$triggeredByScheduler" +
                    (payloadReference?.let { "&payload_reference=$it" } ?: "")
            )
            .setData(data)
            .setHeaders(mapOf("dev-id" to devId))
            .build()
            .runWithCancel()
    }
}
