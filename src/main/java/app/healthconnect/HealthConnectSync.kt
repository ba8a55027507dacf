/*
 * Reads body-related Health Connect data in the background and hands it back as JSON. sync
 * launches a coroutine on this object's own scope, and that coroutine runs fetchBody. fetchBody
 * walks the requested range one day window at a time. For each day it reads twelve record types
 * through HealthConnect.readRecordsIfPermissionsIncluded, each into a fresh set filled by its
 * collector, and wraps the sets in a BodyData. Once every day is read, the days are serialized
 * with Gson. The JSON is either returned through the callback, or pushed with pushData, in which
 * case the callback gets a generated event id.
 */
package app.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.http.SampleDefaults
import app.http.TerraError
import health.samples.BloodGlucoseSample
import health.samples.BloodPressureSample
import health.samples.BmrSample
import health.samples.BodyData
import health.samples.BodyFatSample
import health.samples.BodyTemperatureSample
import health.samples.BoneMassSample
import health.samples.HeartRateSample
import health.samples.HeightSample
import health.samples.HrvSample
import health.samples.LeanBodySample
import health.samples.Spo2Sample
import health.samples.WeightSample
import healthconnect.HealthConnect
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.google.gson.Gson

/**
 * Being its own CoroutineScope lets sync call launch directly. devId and healthConnect are used
 * only when a result is pushed.
 */
class HealthConnectSync(
    private val client: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect
) : CoroutineScope {
    /**
     * One SupervisorJob is the parent of every launched sync, so a failure in one sync's coroutine
     * does not cancel the others or the scope.
     */
    private val scope = SupervisorJob()
    /**
     * A single Gson instance turns each sync's collected days into the JSON that is returned or
     * pushed.
     */
    private val serializer = Gson()

    // Each access gives a new limit of four on the shared IO threads, so no thread is left behind.
    override val coroutineContext: CoroutineContext
        get() = scope + Dispatchers.IO.limitedParallelism(4)


    /**
     * Each call reads coroutineContext, so each sync runs at most four coroutines at a time.
     */
    fun sync(
        packageName: String,
        startTime: Long,
        endTime: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (Boolean, String, TerraError?) -> Unit,
    ): Job {
        // Returns at once. The callback goes to fetchBody, and the Job only tracks completion. As in
        // the sibling readers, the 5th flag (toWebhook) decides the push.
        return launch {
            // Named and positional arguments can be mixed here only because each argument sits in
            // its own parameter position. toWebhook fills the fourth parameter and
            // triggeredByScheduler the fifth, so swapping them swaps their meaning.
            fetchBody(
                packageName,
                startTs = startTime,
                endTs = endTime,
                toWebhook,
                triggeredByScheduler,
                callback
            )
        }
    }

    // Reads body-related Health Connect records day by day over the requested range and
    // hands the serialized result (or the id of the pushed upload) to the callback.
    private suspend fun fetchBody(
        packageName: String, startTs: Long, endTs: Long,
        toWebhook: Boolean, triggeredByScheduler: Boolean,
        callback: (Boolean, String, TerraError?) -> Unit
    ) {
        // An empty origin filter reads records written by every app
        val packages = if (packageName != "com.google.android.apps.healthdata")
            // Any package other than the one named in the check limits reads to records that
            // package wrote.
            setOf(DataOrigin(packageName))
        else
            emptySet()

        // Both ends are cut down to UTC midnight in epoch seconds, so a start of 1_700_000_000_000
        // ms becomes 1_699_920_000 s.
        val startDate = Instant.ofEpochMilli(startTs).truncatedTo(ChronoUnit.DAYS).epochSecond
        val endDate   = Instant.ofEpochMilli(endTs).truncatedTo(ChronoUnit.DAYS).epochSecond
        // Holds one BodyData per day. As a set, it relies on BodyData equality to decide what
        // counts as a repeat.
        val dayList   = mutableSetOf<BodyData>()

        // The range includes endDate, so a start and end on the same day give one pass, and three
        // calendar days give three passes. If start is after end the loop does not run, and an
        // empty collection is serialized.
        for (date in startDate..endDate step 86400L) {
            // Each window runs from UTC midnight minus SampleDefaults.timeZone seconds to the next
            // midnight minus the same amount. With timeZone 3600, the day 1_699_920_000 is read
            // from 1_699_916_400 to 1_700_002_800.
            val timeRange = TimeRangeFilter.between(
                Instant.ofEpochSecond(date).minusSeconds(SampleDefaults.timeZone.toLong()),
                Instant.ofEpochSecond(date + 86400L).minusSeconds(SampleDefaults.timeZone.toLong())
            )
            // New sets are made on every pass so that each BodyData holds only its own day's
            // samples. The collectors add into these exact instances.
            val tempList     = mutableSetOf<BodyTemperatureSample>()
            val hrList       = mutableSetOf<HeartRateSample>()
            val bpList       = mutableSetOf<BloodPressureSample>()
            val hrvList      = mutableSetOf<HrvSample>()
            val spo2List     = mutableSetOf<Spo2Sample>()
            val heightList   = mutableSetOf<HeightSample>()
            val weightList   = mutableSetOf<WeightSample>()
            val glucoseList  = mutableSetOf<BloodGlucoseSample>()
            val bodyFatList  = mutableSetOf<BodyFatSample>()
            val bmrList      = mutableSetOf<BmrSample>()
            val boneMassList = mutableSetOf<BoneMassSample>()
            val leanMassList = mutableSetOf<LeanBodySample>()

            // Read all body-related HC record types
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(HeartRateRecord::class, timeRange, packages)).collect(HeartRateCollector(hrList))
            // collect suspends until its flow completes, so these reads run one after another
            // within the day rather than in parallel.
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(WeightRecord::class, timeRange, packages)).collect(WeightCollector(weightList))
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(HeightRecord::class, timeRange, packages)).collect(HeightCollector(heightList))
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, timeRange, packages)).collect(HeartRateVariabilityCollector(hrvList))
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(BodyFatRecord::class, timeRange, packages)).collect(BodyFatCollector(bodyFatList))
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(BloodGlucoseRecord::class, timeRange, packages)).collect(BloodGlucoseCollector(glucoseList))
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(BloodPressureRecord::class, timeRange, packages)).collect(BloodPressureCollector(bpList))
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(OxygenSaturationRecord::class, timeRange, packages)).collect(OxygenSaturationCollector(spo2List))
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(LeanBodyMassRecord::class, timeRange, packages)).collect(LeanBodyMassCollector(leanMassList))
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(BoneMassRecord::class, timeRange, packages)).collect(BoneMassCollector(boneMassList))
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(BodyTemperatureRecord::class, timeRange, packages)).collect(BodyTemperatureCollector(tempList))
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(BasalMetabolicRateRecord::class, timeRange, packages)).collect(BasalMetabolicRateCollector(bmrList))

            // Start and end are stored in milliseconds and shifted by the same offset as the read
            // window: (1_699_920_000 - 3600) * 1000 = 1_699_916_400_000, up to 1_700_002_800_000.
            dayList.add(BodyData(
                (date - SampleDefaults.timeZone) * 1000,
                (date - SampleDefaults.timeZone + 86400) * 1000,
                SampleDefaults.timeZone,
                heightList,
                weightList,
                bodyFatList,
                hrvList,
                hrList,
                bmrList,
                spo2List,
                glucoseList,
                bpList,
                tempList,
                boneMassList,
                leanMassList
            ))
        }

        // Serialization happens once, after all days are read, so the callback receives nothing
        // until every day's reads have finished.
        val payload = serializer.toJson(dayList)
        if (toWebhook) {
            // A random UUID names this upload and is the value the callback receives instead of
            // the JSON.
            val eventId = UUID.randomUUID().toString()
            // If pushData throws, the callback below is never reached for this sync.
            healthConnect.pushData(data = payload, dataType = "body", devId = devId, packageName = packageName, payloadReference = eventId, triggeredByScheduler = triggeredByScheduler)
            callback(true, eventId, null)
        } else {
            // Without a webhook the whole JSON goes back through the callback. On both paths the
            // flag is true and the error is null.
            callback(true, payload, null)
        }
    }
}
