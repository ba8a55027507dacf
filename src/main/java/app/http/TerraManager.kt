/*
 * Sets up one backend session for a developer id: the constructor registers permission launchers
 * and sends an init request, then restores each connected resource and queues background sync
 * work. Later calls connect a health source or a glucose sensor and read data. The init response
 * sets the sync intervals, the scope set in permissions and the resource list, which lives in the
 * companion and is shared by every instance. Connecting goes through authenticateFreestyle or
 * connectResource, which authenticate with the backend when no user id is known and then create
 * the HealthConnect client that the read methods need. Each read method gets raw data from that
 * client, then either returns it for webhook delivery or posts it to a normalize endpoint and
 * returns the parsed payload.
 */
package app.http

import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import backend.AuthResponse
import backend.InitResponse
import backend.ResourceEntry
import backend.ResourcePermissionsRequest
import co.dalnorex.terra.fsl.FSLSensor
import co.dalnorex.terra.healthconnect.ScheduleMimic
import healthconnect.HealthConnect
import java.util.Date
import java.util.Optional
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.stream.Collectors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import models.DataPayload
import models.FailedPayload
import models.TerraActivityDataPayload
import models.TerraBodyDataPayload
import models.TerraDailyDataPayload
import models.TerraNutritionDataPayload
import models.TerraSleepDataPayload
import models.WebhookPayload
import model.ReadingResult
import app.types.ConnectionType
import app.types.HealthDataType
import app.types.ResourceType

/**
 * Instances come only from create2. The constructor sends the init request at once and reports its
 * outcome through completion. Until that response succeeds the scopes stay unset, and
 * initConnection refuses to run.
 */
internal class TerraManager private constructor(
    private val devId: String,
    private val context: Context,
    private val referenceId: String?,
    val completion: (Boolean, TerraError?) -> Unit,
) : CoroutineScope {
    /**
     * Sync intervals in milliseconds. Activity defaults to 20 minutes (20 × 60 × 1000 = 1,200,000
     * ms) and the rest to 480 minutes (28,800,000 ms, eight hours). A successful init response
     * overwrites all five.
     */
    private var activityTimer: Long = (20 * 60 * 1000).toLong()
    private var dailyTimer: Long = (480 * 60 * 1000).toLong()
    private var bodyTimer: Long = (480 * 60 * 1000).toLong()
    private var sleepTimer: Long = (480 * 60 * 1000).toLong()
    private var nutritionTimer: Long = (480 * 60 * 1000).toLong()
    /**
     * One private preferences file holds the persisted timers, the dev id, the scheduler switch,
     * the stored custom permission names, the subscribed type names and the glucose sensor flag
     * and address.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)

    /**
     * Coroutines launched from this object run on the five-thread pool under a SupervisorJob, so
     * one failed child does not cancel the others or the scope.
     */
    override val coroutineContext: CoroutineContext get() = scope + executor.asCoroutineDispatcher()

    /**
     * Everything here is static, so the resource list, the init flag, the permission contract and
     * the granted permission names are shared by every instance in the process.
     */
    companion object {
        // Replaced wholesale by updateResources from the init response, and appended to after each
        // successful backend authentication.
        private var resources = ArrayList<ResourceEntry>()
        // Handed out by getInitializedFlag. Nothing in this class sets it, so it changes only
        // through callers that hold that reference.
        private val sdkInitialized: AtomicBoolean = AtomicBoolean(false)
        // Health Connect's permission-request contract, built once and used to register the
        // launcher below API 34.
        private val permissionContract = PermissionController.createRequestPermissionResultContract()
        // Holds the last set of granted permission strings reported by either permission callback.
        private var googleFitPermissions = emptySet<String>()
        // Set while a sensor read runs.
        private val readingFlag = AtomicBoolean(false)

        // The only way to build an instance, since the constructor is private. Construction itself
        // sends the init request.
        fun create2(
            devId: String,
            context: Context,
            referenceId: String?,
            completion: (Boolean, TerraError?) -> Unit,
        ) = TerraManager(
            devId,
            context,
            referenceId,
            completion
        )

        // Returns the shared AtomicBoolean itself, so callers read and set the same flag that
        // every instance sees.
        fun getInitializedFlag() = sdkInitialized

        // Returns the shared reading flag object, not a snapshot of its value.
        fun getReadingFlag() = readingFlag

        // Returns the live list, not a copy, so adding to the result changes the list every
        // instance reads.
        fun getConnectedResources(): ArrayList<ResourceEntry> = resources

        // Replaces the list reference. References that callers took earlier keep pointing at the
        // old list.
        fun updateResources(resourcesList: ArrayList<ResourceEntry>) {
            resources = resourcesList
        }

        // Maps an app package name to the identifier suffix used for that source. Any other
        // package gives an empty string.
        fun resourceForPackage(packageName: String): String {
            return when (packageName) {
                "com.google.android.apps.fitness" -> "gsdk"
                "com.google.android.apps.healthdata" -> "hc"
                else -> ""
            }
        }

        // Gives the suffix appended to the Android ID to form a per-source user identifier, for
        // example the Android ID plus hc for health_connect. Both google_fit (from ConnectionType
        // names) and googlefit (from stored resource names) map to gsdk, so reads and connections
        // build the same identifier. samsung and unknown names get no suffix, which leaves the
        // bare Android ID.
        fun resourceSuffix(resource: String): String {
            return when (resource) {
                "google_fit", "googlefit" -> "gsdk"
                "freestylelibresdk" -> "sfsl"
                "health_connect" -> "hc"
                "samsung" -> ""
                else -> ""
            }
        }
    }

    /**
     * Parent job for coroutineContext. Because it is a SupervisorJob, its children fail
     * independently.
     */
    @Suppress("DEPRECATION")
    private val scope = SupervisorJob()
    /**
     * Fixed pool of five threads that backs the coroutine dispatcher.
     */
    private val executor = Executors.newFixedThreadPool(5)
    /**
     * Null when the cast fails, and then the notification channel is simply not created.
     */
    private val notificationManager: NotificationManager? =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    // Health Connect Client
    private var client: HealthConnect? = null
    /**
     * Scopes from the init response. This field stays uninitialised until that response succeeds,
     * and initConnection checks it before doing anything else.
     */
    private lateinit var permissions: Set<ResourceType>
    /**
     * At most one of the two launchers is set, chosen by API level, and only when the context is a
     * ComponentActivity and registration succeeds. Otherwise both stay null and are passed to
     * HealthConnect as they are.
     */
    private var permissionLauncherLegacy: ActivityResultLauncher<Set<String>>? = null
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null

    init {

        // Setup Notification Channel
        val channel =
            NotificationChannel(
                "co.dalnorex.terra.notification",
                "Scheduler Service",
                NotificationManager.IMPORTANCE_LOW,
            )

        // Recreating a channel with the same id on every construction is harmless, because the
        // platform only updates its name and description.
        notificationManager?.createNotificationChannel(channel)

        // Launchers can be registered only when the context is a ComponentActivity. A plain
        // Context leaves both null.
        val component = context as? ComponentActivity
        if (component != null) {
            // registerForActivityResult throws IllegalStateException once the activity has reached
            // STARTED. For permission prompts to work, construction must happen early in the
            // activity's life, such as in onCreate.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // From API 34 the request uses the platform's runtime-permission contract,
                    // whose result maps each permission name to a granted flag.
                    permissionLauncher = component.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                        onPermissionMapResult(it)
                    }
                } else {
                    // Below API 34 Health Connect's own contract is used, and it returns the
                    // granted set directly.
                    permissionLauncherLegacy = component.registerForActivityResult(permissionContract) {
                        onPermissionSetResult(it)
                    }
                }
            } catch (e: IllegalStateException) {
                // A registration failure is only logged. Construction continues and the init
                // request is still sent.
                Log.e("TerraManager", "Attempt to call on resumed state")
            }
        }


        // Now, initialise SDK
        HttpRequestClient.Builder()
            .setUrl("https://api.dalnorex.co/v2/auth/initSDK?resource_user_identifier=${readAndroidId()}")
            .setInputModel(InitResponse::class.java)
            .setHeaders(mutableMapOf("dev-id" to devId))
            .build().execute { response ->
                val data = response as InitResponse?
                val isSuccessful = data?.status == "success"
                // A null response also counts as failure: data?.status is then null, and
                // completion gets a GenericError with an empty message.
                if (!isSuccessful) {
                    // Only this exact backend message becomes InvalidDevIdError. Any other message
                    // becomes GenericError.
                    if (data?.message == "Invalid dev-id was provided")
                        completion(
                            false,
                            InvalidDevIdError(
                                data.message ?: ""
                            )
                        )
                    else completion(false, GenericError(data?.message ?: ""))
                    // Returning here leaves the timers at their defaults and permissions
                    // uninitialised, so later initConnection calls fail with NotInitialisedError.
                    return@execute
                }

                // The backend sends minutes in a fixed order: activity, daily, body, sleep,
                // nutrition. Each value becomes milliseconds, so 30 becomes 30 × 60 × 1000 =
                // 1,800,000. The list must have at least five entries.
                activityTimer = (data.timers!![0] * 60 * 1000).toLong()
                dailyTimer = (data.timers!![1] * 60 * 1000).toLong()
                bodyTimer = (data.timers!![2] * 60 * 1000).toLong()
                sleepTimer = (data.timers!![3] * 60 * 1000).toLong()
                nutritionTimer = (data.timers!![4] * 60 * 1000).toLong()

                // Persist these times
                prefs.edit().putLong("co.dalnorex.body.timer", bodyTimer).apply()
                // Each key is applied in its own edit. apply updates the in-memory values at once
                // and writes to disk in the background.
                prefs.edit().putLong("co.dalnorex.sleep.timer", sleepTimer).apply()
                prefs.edit().putLong("co.dalnorex.activity.timer", activityTimer).apply()
                prefs.edit().putLong("co.dalnorex.daily.timer", dailyTimer).apply()
                prefs.edit().putLong("co.dalnorex.nutrition.timer", nutritionTimer).apply()
                // The dev id is stored here, and authenticateFreestyle also stores it in a
                // separate preferences file.
                prefs.edit().putString("co.dalnorex.dev.id", devId).apply()
                // Setting this lateinit field is what lets initConnection proceed. It is set
                // before the resources are restored, so connectResource below can pass it on.
                permissions = ResourceType.parse(data.scopes!!)

                // Reads the switch last written by initConnection. When none was ever stored the
                // default is true, so scheduling is on by default.
                val schedulerEnabled = prefs.getBoolean("co.dalnorex.scheduler.on", true)

                // Replaces the shared list with the server's view of connected resources before
                // the loop below goes through it.
                updateResources(data.resources!!)
                // Now configure schedulers for connected resources
                val countDownLatch = CountDownLatch(getConnectedResources().size)
                val workManager = WorkManager.getInstance(context)
                // Scheduled work waits until any network connection is available.
                val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                getConnectedResources().forEach {
                    // Resource names are matched in upper case, as the server returns them.
                    when (it.resource) {
                        "FREESTYLELIBRESDK" -> {
                            // With the server's user id this call only rewrites the local glucose
                            // settings and never counts down the latch. So whenever this resource
                            // is listed, the wait below lasts its full two seconds.
                            authenticateFreestyle(it.userId, null, context, null, countDownLatch) { _, _ -> }
                        }

                        "HEALTH_CONNECT", "SAMSUNG", "GOOGLEFIT" -> {
                            // Stored as HealthDataType enum names. A stored name missing from the
                            // enum makes valueOf throw IllegalArgumentException.
                            val permissionString =
                                prefs.getStringSet("co.dalnorex.googlefit.custom.permissions", emptySet())!!
                            // Names stored by earlier successful connections become HealthDataType
                            // values. An empty set makes connectResource derive the permissions
                            // from the scopes instead.
                            val permissions = permissionString.map {
                                HealthDataType.valueOf(
                                    it
                                )
                            }.toSet()
                            // The named argument is the scope set, and the positional permissions
                            // after it is the local HealthDataType set, which becomes
                            // grantedPermissions. The first health resource creates the client and
                            // hands it this callback and the latch. Any later one finds the client
                            // already set and succeeds at once without counting down.
                            connectResource(
                                it.userId,
                                it.resource,
                                null,
                                context,
                                permissions = this@TerraManager.permissions,
                                permissions,
                                countDownLatch
                            ) { success, _ ->
                                if (schedulerEnabled && success) {
                                    // One unique chain runs per resource, for example
                                    // "co.dalnorex.health_connect.scheduler.mimic". APPEND_OR_REPLACE
                                    // queues the new run behind existing ones instead of running
                                    // it in parallel, and starts a new chain when the last run
                                    // failed or was cancelled. The work is expedited while quota
                                    // allows and otherwise runs as normal work.
                                    val scheduleMimicRequest = OneTimeWorkRequestBuilder<ScheduleMimic>()
                                        .setConstraints(constraints)
                                        .setInputData(
                                            workDataOf(
                                                "resource" to it.resource,
                                                "permissions" to this@TerraManager.permissions.stream()
                                                    .map { type -> type.name }
                                                    .collect(Collectors.joining(","))
                                            )
                                        )
                                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                    // Inside this callback, it still refers to the forEach entry,
                                    // because the callback names both of its parameters. The
                                    // permissions input is the scope names joined by commas, so
                                    // two scopes X and Y are sent as "X,Y".
                                    workManager
                                        .beginUniqueWork(
                                            "co.dalnorex." + it.resource.lowercase() + ".scheduler.mimic",
                                            ExistingWorkPolicy.APPEND_OR_REPLACE,
                                            scheduleMimicRequest.build()
                                        )
                                        .enqueue()
                                }

                            }
                        }

                        else -> Log.e("TerraManager", "Unknown resource?")
                    }
                }
                // await blocks this callback's thread for up to two seconds and returns early once
                // every count is down. Success is reported whether the wait ended early or timed
                // out, and subscriptions start only after the wait.
                try {
                    countDownLatch.await(2, TimeUnit.SECONDS)
                    subscribeStoredTypes()
                    completion(true, null)
                } catch (e: InterruptedException) {
                    // Only an interrupt during the wait turns into a failure here.
                    completion(false, GenericError(e.message ?: ""))
                }
            }
    }

    /**
     * Registers change listeners again for the type names stored under the subscription key. It
     * needs both a registered update handler and an existing client, and it runs after the init
     * wait so that a client created during the restore can be seen.
     */
    private fun subscribeStoredTypes() {
        if (TerraCallbacks.updateHandler == null || client == null) return
        // Subscribe for updates as well

        val subscribedNames = prefs.getStringSet("co.dalnorex.subscribed.types.google.fit", emptySet())

        // A missing or empty stored set means nothing was subscribed, so no listener is
        // registered.
        if (subscribedNames.isNullOrEmpty()) {
            return
        }

        for (type in subscribedNames) {
            // STEPS entries are skipped. Every other stored name leads to one requestChanges call
            // with the shared update handler.
            if (type == "STEPS")
                continue
            client!!.requestChanges(TerraCallbacks.updateHandler!!)
        }
    }

    /**
     * The Android ID is the base of every resource user identifier sent to the backend. The lint
     * suppression covers reading a hardware identifier.
     */
    @SuppressLint("HardwareIds")
    private fun readAndroidId(): String =
        Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )

    /**
     * Maps exact backend messages to typed errors. Any other text, even one that differs only in
     * case, becomes a GenericError carrying the message.
     */
    private fun mapErrorMessage(message: String): TerraError =
        when (message) {
            "Invalid authentication token passed" -> InvalidTokenError(message)
            "Current user limit has been reached" -> UserLimitError(message)
            "Invalid dev-id was provided" -> InvalidDevIdError(message)
            else -> GenericError(message)
        }

    /**
     * With a known device id, only local settings are written; callback is not called and the latch
     * is not counted down. Otherwise the user is authenticated, and each outcome calls callback once
     * and counts down once.
     */
    private fun authenticateFreestyle(
        userId: String?,
        token: String?,
        context: Context,
        sensorMac: String?,
        countDownLatch: CountDownLatch?,
        callback: (Boolean, TerraError?) -> Unit,
    ) {
        // Resource user already known: only persist the local settings
        if (userId != null) {
            // readGlucose checks this flag before reading. The sensor address is saved only when
            // one is given.
            prefs.edit().putBoolean("co.dalnorex.terra.fslsdk", true).apply()
            if (sensorMac != null)
                prefs.edit().putString("co.dalnorex.terra.fslsdkscan", sensorMac).apply()

            // The dev id is also written to a separate preferences file of its own name.
            context.getSharedPreferences("co.dalnorex.co.devid", Context.MODE_PRIVATE).edit()
                .putString("co.dalnorex.co.devid", devId).apply()
            return
        }

        // Because of token!! below, a null token with no user id throws before any request is
        // sent. The user identifier is the Android ID plus sfsl, which matches resourceSuffix for
        // freestylelibresdk. reference_id is added only when one was given.
        HttpRequestClient.Builder()
            .setUrl(
                if (referenceId != null)
                    "https://api.dalnorex.co/v2/auth/authenticateSDKUser?resource=freestylelibresdk&resource_user_identifier=${readAndroidId()}sfsl&reference_id=$referenceId"
                else "https://api.dalnorex.co/v2/auth/authenticateSDKUser?resource=freestylelibresdk&resource_user_identifier=${readAndroidId()}sfsl"
            )
            .setHeaders(mutableMapOf("dev-id" to devId, "token" to token!!))
            .setMethod("POST")
            .setInputModel(AuthResponse::class.java)
            .build().execute { response ->
                if (response == null) {
                    // A null response means no parsed body came back. The caller gets
                    // EmptyResponseError, and the latch still counts down so a waiter is not held
                    // up.
                    callback(false, EmptyResponseError())
                    countDownLatch?.countDown()
                    return@execute
                }
                response as AuthResponse
                // Any message in the body is treated as an error, even when a user id is also
                // present.
                if (response.message != null) {
                    callback(false, mapErrorMessage(response.message!!))
                    countDownLatch?.countDown()
                    return@execute
                }

                // These are the same local writes as in the known-user branch, done only after the
                // backend has accepted the user.
                prefs.edit().putBoolean("co.dalnorex.terra.fslsdk", true).apply()
                if (sensorMac != null)
                    prefs.edit().putString("co.dalnorex.terra.fslsdkscan", sensorMac).apply()
                context.getSharedPreferences("co.dalnorex.co.devid", Context.MODE_PRIVATE).edit()
                    .putString("co.dalnorex.co.devid", devId).apply()

                // The new user id joins the shared list, so getResourceUserId can find it without
                // another init.
                getConnectedResources().add(ResourceEntry(response.userId!!, "FREESTYLELIBRESDK"))
                callback(true, null)
                countDownLatch?.countDown()
            }
    }

    /**
     * Connects one Health Connect-backed resource in one of three ways. With a known user id it
     * restores; if a client already exists it reports success at once; otherwise it authenticates
     * with the backend and then creates the client. Every failure calls callback once and counts
     * down the latch once. On success, callback and latch are either used here or handed to the
     * new HealthConnect.
     */
    private fun connectResource(
        userId: String?,
        resource: String,
        token: String?,
        context: Context,
        permissions: Set<ResourceType>,
        grantedPermissions: Set<HealthDataType>,
        countDownLatch: CountDownLatch?,
        callback: (Boolean, TerraError?) -> Unit,
    ) {

        // This check comes first, so no request is made and no client is created when Health
        // Connect is missing or needs an update.
        val status = HealthConnectClient.getSdkStatus(this@TerraManager.context)
        if (status != HealthConnectClient.SDK_AVAILABLE) {
            callback(
                false,
                HealthConnectUnavailableError("Health Connect is not available on this device")
            )
            countDownLatch?.countDown()
            return
        }


        // Custom data types take priority over scopes. Without them, each scope that
        // toHealthPermission maps adds its permission set, and scopes it cannot map are dropped.
        // With them, each type's healthPermissions is used. reduce unions the sets, so {a, b} and
        // {b, c} give {a, b, c}. When nothing was mapped it yields an empty Optional, which the
        // orElse calls below turn into an empty set.
        val permissionSet: Optional<Set<String>> =
            if (grantedPermissions.isEmpty()) permissions
                .mapNotNull { HealthConnect.toHealthPermission(it)?.permissions }
                .stream()
                .reduce { set1, set2 -> set1 union set2 }
            else grantedPermissions.stream()
                .map { it.healthPermissions }
                .reduce { set1, set2 -> set1 union set2 }


        // A known user id skips authentication. The first time, callback and the latch are handed to
        // the new HealthConnect instead of being called here. Once a client exists, success is
        // reported at once and the latch is not counted down.
        if (userId != null && client == null) {
            // The permission set is fixed when the client is built. A later call with other
            // permissions does not reach this client, because the branch below only reports
            // success.
            client = HealthConnect(
                context,
                devId,
                permissionSet.orElse(emptySet()),
                permissionLauncherLegacy,
                permissionLauncher,
                countDownLatch,
                callback
            )
            return
        } else if (userId != null) {
            callback(true, null)
            return
        }

        // This is reached only without a user id, so token!! throws if the caller gave none. The
        // identifier is the Android ID plus the suffix for the lowercase name, for example
        // health_connect plus hc. reference_id is added only when set. The body lists each
        // permission with its first 26 characters removed.
        HttpRequestClient.Builder()
            .setUrl(
                if (referenceId != null)
                    "https://api.dalnorex.co/v2/auth/authenticateSDKUser?resource=${resource.lowercase()}&resource_user_identifier=${readAndroidId()}${resourceSuffix(resource.lowercase())}&reference_id=$referenceId"
                else "https://api.dalnorex.co/v2/auth/authenticateSDKUser?resource=${resource.lowercase()}&resource_user_identifier=${readAndroidId()}${resourceSuffix(resource.lowercase())}"
            )
            .setHeaders(mutableMapOf("dev-id" to devId, "token" to token!!))
            .setMethod("POST")
            .setJsonData(
                ResourcePermissionsRequest(
                    permissionSet.orElseGet { emptySet() }.map { it.substring(26) }.toSet()
                )
            )
            .setInputModel(AuthResponse::class.java)
            .build().execute { response ->
                if (response == null) {
                    // With no parsed body, the call fails with EmptyResponseError and counts down
                    // so a waiter is not held up.
                    callback(false, EmptyResponseError())
                    countDownLatch?.countDown()
                    return@execute
                }
                response as AuthResponse
                // Any message means failure, and it is mapped through mapErrorMessage.
                if (response.message != null) {
                    callback(false, mapErrorMessage(response.message!!))
                    countDownLatch?.countDown()
                    return@execute
                }

                // The names already stored are read first, so the new set is merged with them
                // instead of overwriting them.
                val allPerms = prefs.getStringSet("co.dalnorex.googlefit.custom.permissions", emptySet()) ?: emptySet()
                // The server's user id joins the shared list under the resource name as given, for
                // example HEALTH_CONNECT.
                getConnectedResources().add(ResourceEntry(response.userId!!, resource))

                // The stored names only grow: the granted type names are unioned with those
                // already stored. A later init turns them back into HealthDataType values with
                // valueOf.
                prefs
                    .edit()
                    .putStringSet(
                        "co.dalnorex.googlefit.custom.permissions",
                        grantedPermissions.stream().map { it.name }.collect(Collectors.toSet()) union allPerms
                    )
                    .apply()

                // A new client replaces any existing one. It gets the untrimmed permission set
                // behind the list sent to the backend, along with the caller's callback and latch.
                client = HealthConnect(
                    context,
                    devId,
                    permissionSet.orElse(emptySet()),
                    permissionLauncherLegacy,
                    permissionLauncher,
                    countDownLatch,
                    callback
                )
            }
    }

    /**
     * Result of the Health Connect contract below API 34. The granted set is stored as it is, then
     * the current client, which may be null, is passed to HealthConnect.completeWithLatch.
     */
    private fun onPermissionSetResult(permissions: Set<String>) {
        googleFitPermissions = permissions
        HealthConnect.completeWithLatch(client)
    }

    /**
     * API 34 and above: the map holds every requested permission with a granted flag. Only true
     * entries are kept, so {A=true, B=false} stores {A}.
     */
    private fun onPermissionMapResult(permissions: Map<String, Boolean>) {
        googleFitPermissions =
            permissions.filter { it.value }.map { it.key }.toSet()
        HealthConnect.completeWithLatch(client)
    }

    // Actual methods
    internal fun fetchGrantedPermissions(completion: (Set<String>) -> Unit) {
        // With no client the call does nothing, and completion is never invoked.
        client?.getAllPermissions(completion)
    }

    /**
     * Reads daily data for a Health Connect-backed source. On failure the raw data is wrapped in
     * FailedPayload along with the client's error. With toWebhook the raw data comes back in
     * WebhookPayload. Otherwise the raw data is posted to the daily normalize endpoint, and the
     * parsed TerraDailyDataPayload is returned. Any other connection type fails with
     * UnsupportedResourceError.
     */
    internal fun readDaily(
        type: ConnectionType,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean,
        completion: (Boolean, DataPayload?, TerraError?) -> Unit,
    ) {

        when (type) {
            ConnectionType.GOOGLE_FIT, ConnectionType.SAMSUNG, ConnectionType.HEALTH_CONNECT -> {
                // Without a client nothing can be read, so the call fails before Health Connect is
                // touched.
                if (client == null) {
                    Log.e("TerraManager", "Terra not connected.")
                    completion(false, null, NotConnectedError("Not connected to Health Connect"))
                    return
                }

                client?.readDaily(
                    type,
                    startDate,
                    endDate,
                    false,
                    toWebhook
                ) onRead@ { success, data, err ->
                    if (!success) {
                        completion(success, FailedPayload(data), err)
                        return@onRead
                    }
                    // Webhook delivery needs no normalization here, so the raw data goes straight
                    // back.
                    if (toWebhook) {
                        completion(success, WebhookPayload(data), err)
                        return@onRead
                    }

                    // The enum name gives the path and the suffix. HEALTH_CONNECT becomes
                    // health_connect, and the user id becomes the Android ID plus hc, the same
                    // identifier used when connecting. GOOGLE_FIT becomes google_fit, which gets
                    // gsdk, and SAMSUNG gets no suffix.
                    val resource = type.name.lowercase()
                    val userId =
                        readAndroidId()

                    // data!! throws NullPointerException, outside the try below, if the client
                    // reported success with no data.
                    HttpRequestClient.Builder()
                        .setUrl("https://api.dalnorex.co/v2/normalize/daily/${resource}?resource_user_id=${userId}${resourceSuffix(resource.lowercase())}")
                        .setHeaders(mutableMapOf("dev-id" to devId))
                        .setData(data!!)
                        .setInputModel(TerraDailyDataPayload::class.java)
                        .build().execute { response ->
                            try {
                                // A null response raises NullPointerException at this cast, and a
                                // response of another type raises ClassCastException. Both catches
                                // report the read's success flag, which is still true, with a null
                                // payload and a GenericError.
                                completion(success, response as TerraDailyDataPayload, null)
                            } catch (e: ClassCastException) {
                                completion(
                                    success,
                                    null,
                                    GenericError("Unexpected Error occurred while parsing data from server")
                                )
                            } catch (e: NullPointerException) {
                                completion(
                                    success,
                                    null,
                                    GenericError("Unexpected Error occurred while parsing data from server")
                                )
                            }
                        }
                }

            }

            else -> completion(
                false,
                null,
                UnsupportedResourceError("Resource does not support this datatype").also {
                    Log.e("TerraManager", "Resource does not support this datatype")
                })
        }
    }

    /**
     * Follows the same flow as readDaily, but reads sleep data and normalizes it through the sleep
     * endpoint into TerraSleepDataPayload.
     */
    internal fun readSleep(
        type: ConnectionType,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean,
        completion: (Boolean, DataPayload?, TerraError?) -> Unit,
    ) {
        when (type) {
            ConnectionType.GOOGLE_FIT, ConnectionType.SAMSUNG, ConnectionType.HEALTH_CONNECT -> {
                if (client == null) {
                    Log.e("TerraManager", "Terra not connected.")
                    completion(false, null, NotConnectedError("Not connected to Health Connect"))
                    return
                }

                client?.readSleep(
                    type,
                    startDate,
                    endDate,
                    false,
                    toWebhook
                ) onRead@ { success, data, err ->
                    if (!success) {
                        // FailedPayload keeps whatever raw data came back, possibly null,
                        // alongside the client's error.
                        completion(success, FailedPayload(data), err)
                        return@onRead
                    }

                    if (toWebhook) {
                        completion(success, WebhookPayload(data), err)
                        return@onRead
                    }

                    val resource = type.name.lowercase()
                    val userId =
                        readAndroidId()

                    // Posts the raw sleep data under the same suffixed Android ID that was used
                    // when the resource was connected.
                    HttpRequestClient.Builder()
                        .setUrl("https://api.dalnorex.co/v2/normalize/sleep/${resource}?resource_user_id=${userId}${resourceSuffix(resource.lowercase())}")
                        .setHeaders(mutableMapOf("dev-id" to devId))
                        .setData(data!!)
                        .setInputModel(TerraSleepDataPayload::class.java)
                        .build().execute { response ->
                            try {
                                // A null response fails at this cast with NullPointerException and
                                // a response of another type fails with ClassCastException. Both
                                // become a GenericError with a null payload.
                                completion(success, response as TerraSleepDataPayload, null)
                            } catch (e: ClassCastException) {
                                completion(
                                    success,
                                    null,
                                    GenericError("Unexpected Error occurred while parsing data from server")
                                )
                            } catch (e: NullPointerException) {
                                completion(
                                    success,
                                    null,
                                    GenericError("Unexpected Error occurred while parsing data from server")
                                )
                            }
                        }
                }
            }

            else -> {
                completion(
                    false,
                    null,
                    UnsupportedResourceError("Resource does not support this datatype").also {
                        Log.e(
                            "TerraManager",
                            "Resource does not support this datatype"
                        )
                    }
                )
            }
        }
    }

    /**
     * Follows the same flow as readDaily for activity data, normalized into
     * TerraActivityDataPayload.
     */
    internal fun readActivity(
        type: ConnectionType,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean,
        completion: (Boolean, DataPayload?, TerraError?) -> Unit,
    ) {
        when (type) {
            ConnectionType.GOOGLE_FIT, ConnectionType.SAMSUNG, ConnectionType.HEALTH_CONNECT -> {
                if (client == null) {
                    Log.e("TerraManager", "Terra not connected.")
                    completion(false, null, NotConnectedError("Not connected to Health Connect"))
                    return
                }

                client?.readActivity(
                    type,
                    startDate,
                    endDate,
                    false,
                    toWebhook
                ) onRead@ { success, data, err ->
                    if (!success) {
                        completion(success, FailedPayload(data), err)
                        return@onRead
                    }

                    // With toWebhook set, no normalize request is made.
                    if (toWebhook) {
                        completion(success, WebhookPayload(data), err)
                        return@onRead
                    }

                    val resource = type.name.lowercase()
                    val userId =
                        readAndroidId()

                    // resource_user_id is the Android ID plus the suffix for the lowercase enum
                    // name. For example, samsung gives the bare Android ID.
                    HttpRequestClient.Builder()
                        .setUrl("https://api.dalnorex.co/v2/normalize/activity/${resource}?resource_user_id=${userId}${resourceSuffix(resource.lowercase())}")
                        .setHeaders(mutableMapOf("dev-id" to devId))
                        .setData(data!!)
                        .setInputModel(TerraActivityDataPayload::class.java)
                        .build().execute { response ->
                            try {
                                completion(success, response as TerraActivityDataPayload, null)
                            } catch (e: ClassCastException) {
                                completion(
                                    success,
                                    null,
                                    GenericError("Unexpected Error occurred while parsing data from server")
                                )
                            } catch (e: NullPointerException) {
                                completion(
                                    success,
                                    null,
                                    GenericError("Unexpected Error occurred while parsing data from server")
                                )
                            }
                        }
                }
            }

            else -> {
                Log.e("TerraManager", "Resource does not support this datatype")
                completion(
                    false,
                    null,
                    UnsupportedResourceError("Resource does not support this datatype")
                )
            }
        }
    }

    /**
     * Follows the same flow as readDaily for body data, normalized into TerraBodyDataPayload.
     */
    internal fun readBody(
        type: ConnectionType,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean,
        completion: (Boolean, DataPayload?, TerraError?) -> Unit,
    ) {
        when (type) {
            ConnectionType.GOOGLE_FIT, ConnectionType.SAMSUNG, ConnectionType.HEALTH_CONNECT -> {
                if (client == null) {
                    Log.e("TerraManager", "Terra not connected.")
                    completion(false, null, NotConnectedError("Not connected to Health Connect"))
                    return
                }

                client?.readBody(
                    type,
                    startDate,
                    endDate,
                    false,
                    toWebhook
                ) onRead@ { success, data, err ->
                    if (!success) {
                        completion(success, FailedPayload(data), err)
                        return@onRead
                    }

                    if (toWebhook) {
                        completion(success, WebhookPayload(data), err)
                        return@onRead
                    }

                    val resource = type.name.lowercase()
                    val userId =
                        readAndroidId()

                    // resource_user_id is the Android ID plus the suffix for the lowercase enum
                    // name. For example, google_fit gives gsdk.
                    HttpRequestClient.Builder()
                        .setUrl("https://api.dalnorex.co/v2/normalize/body/${resource}?resource_user_id=${userId}${resourceSuffix(resource.lowercase())}")
                        .setHeaders(mutableMapOf("dev-id" to devId))
                        .setData(data!!)
                        .setInputModel(TerraBodyDataPayload::class.java)
                        .build().execute { response ->
                            try {
                                // A null or differently typed response is caught below and turned
                                // into a GenericError with a null payload.
                                completion(success, response as TerraBodyDataPayload, null)
                            } catch (e: ClassCastException) {
                                completion(
                                    success,
                                    null,
                                    GenericError("Unexpected Error occurred while parsing data from server")
                                )
                            } catch (e: NullPointerException) {
                                completion(
                                    success,
                                    null,
                                    GenericError("Unexpected Error occurred while parsing data from server")
                                )
                            }
                        }
                }
            }

            else -> {
                Log.e("TerraManager", "Resource does not support this datatype")
                completion(
                    false,
                    null,
                    UnsupportedResourceError("Resource does not support this datatype")
                )
            }
        }
    }

    /**
     * Follows the same flow as readDaily for nutrition data, normalized into
     * TerraNutritionDataPayload. The unsupported case here returns its error without logging.
     */
    internal fun readNutrition(
        type: ConnectionType,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean,
        completion: (Boolean, DataPayload?, TerraError?) -> Unit,
    ) {
        when (type) {
            ConnectionType.GOOGLE_FIT, ConnectionType.SAMSUNG, ConnectionType.HEALTH_CONNECT -> {
                if (client == null) {
                    Log.e("TerraManager", "Terra not connected.")
                    completion(false, null, NotConnectedError("Not connected to Health Connect"))
                    return
                }

                client?.readNutrition(
                    type,
                    startDate,
                    endDate,
                    false,
                    toWebhook
                ) onRead@ { success, data, err ->
                    if (!success) {
                        completion(success, FailedPayload(data), err)
                        return@onRead
                    }
                    if (toWebhook) {
                        completion(success, WebhookPayload(data), err)
                        return@onRead
                    }

                    val resource = type.name.lowercase()
                    val userId =
                        readAndroidId()

                    HttpRequestClient.Builder()
                        .setUrl("https://api.dalnorex.co/v2/normalize/nutrition/${resource}?resource_user_id=${userId}${resourceSuffix(resource.lowercase())}")
                        .setHeaders(mutableMapOf("dev-id" to devId))
                        .setData(data!!)
                        .setInputModel(TerraNutritionDataPayload::class.java)
                        .build().execute { response ->
                            try {
                                // A null response raises NullPointerException at this cast, and a
                                // response of another type raises ClassCastException. Both become
                                // a GenericError.
                                completion(success, response as TerraNutritionDataPayload, null)
                            } catch (e: ClassCastException) {
                                completion(
                                    success,
                                    null,
                                    GenericError("Unexpected Error occurred while parsing data from server")
                                )
                            } catch (e: NullPointerException) {
                                completion(
                                    success,
                                    null,
                                    GenericError("Unexpected Error occurred while parsing data from server")
                                )
                            }
                        }
                }

            }

            else -> {
                completion(
                    false, null,
                    UnsupportedResourceError("Resource does not support this datatype")
                )

            }
        }
    }

    /**
     * Maps the connection type to the name stored in the shared resource list and returns the
     * first matching user id. It returns null when that source has not been connected or restored.
     * The when lists every ConnectionType value with no else branch, so adding a value needs a new
     * branch here.
     */
    internal fun getResourceUserId(connectionType: ConnectionType): String? {
        val resource = when (connectionType) {
            ConnectionType.GOOGLE_FIT -> "GOOGLEFIT"
            ConnectionType.SAMSUNG -> "SAMSUNG"
            ConnectionType.HEALTH_CONNECT -> "HEALTH_CONNECT"
            ConnectionType.FREESTYLE_LIBRE -> "FREESTYLELIBRESDK"
        }
        return getConnectedResources().find { it.resource == resource }?.userId
    }


    /**
     * Starts connecting one source on the coroutine pool and reports through completion. Health
     * sources go through connectResource with no user id, so the backend is always asked. The
     * glucose sensor goes through authenticateFreestyle with the optional sensor address. No latch
     * is used on any of these paths.
     */
    internal fun initConnection(
        connection: ConnectionType,
        token: String,
        context: Context,
        customPermissions: Set<HealthDataType>,
        schedulerEnabled: Boolean,
        fslMac: String?,
        completion: (Boolean, TerraError?) -> Unit
    ) {

        // Saved before the init check, so the switch persists even when this call fails, and the
        // next init uses it.
        prefs.edit().putBoolean("co.dalnorex.scheduler.on", schedulerEnabled).apply()

        // The scopes exist only after a successful init response, so a call made before then fails
        // at once.
        if (!this::permissions.isInitialized) {
            completion(
                false,
                NotInitialisedError("Please make sure the Terra class is initialised properly")
            )
            return
        }


        when (connection) {
            // Each launch returns right away, and completion is called later from
            // connectResource's own paths.
            ConnectionType.GOOGLE_FIT -> launch {
                connectResource(
                    null,
                    "GOOGLEFIT",
                    token,
                    context,
                    this@TerraManager.permissions,
                    customPermissions,
                    null,
                    completion
                )
            }

            ConnectionType.SAMSUNG -> launch {
                connectResource(
                    null,
                    "SAMSUNG",
                    token,
                    context,
                    this@TerraManager.permissions,
                    customPermissions,
                    null,
                    completion
                )
            }

            ConnectionType.HEALTH_CONNECT -> launch {
                connectResource(
                    null,
                    "HEALTH_CONNECT",
                    token,
                    context,
                    this@TerraManager.permissions,
                    customPermissions,
                    null,
                    completion
                )
            }

            // The sensor address is stored only if authentication succeeds.
            ConnectionType.FREESTYLE_LIBRE -> launch {
                authenticateFreestyle(
                    null,
                    token,
                    context,
                    fslMac,
                    null,
                    completion
                )
            }
        }
    }

    /**
     * Starts a sensor read by opening the FSLSensor activity, and the reading reaches completion
     * through the callback registered on FSLSensor. completion gets null at once when no glucose
     * connection was stored.
     */
    internal fun readGlucose(completion: (ReadingResult?) -> Unit) {
        Log.d("TerraManager", "Reading Glucose data")
        // authenticateFreestyle writes this flag on both of its paths, restoring with a known user
        // and after a successful authentication.
        if (!prefs.getBoolean("co.dalnorex.terra.fslsdk", false)) {
            Log.e("TerraManager", "FSL has not yet been enabled. Did you call initConnection with FSL yet?")
            completion(null)
            return
        }
        // The callback is registered before the activity starts, so a result has somewhere to go.
        FSLSensor.setReadCallback { completion(it) }
        val intent = Intent(context, FSLSensor::class.java)
        // SINGLE_TOP reuses an FSLSensor that is already at the top of the task instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Outside an activity, an activity can only be started in a task of its own.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        Log.d("TerraManager", "Finished initialising glucose data read")
    }

}
