package app.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.http.GenericError
import app.http.SampleDefaults
import app.http.TerraError
import com.google.gson.Gson
import health.samples.DailyData
import health.samples.FloorClimbedSample
import health.samples.HeartRateSample
import health.samples.HrvSample
import health.samples.Spo2Sample
import health.samples.StepSample
import healthconnect.HealthConnect
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/**
 * Reads Health Connect for a range of days and returns one DailyData per day, holding that day's
 * samples and its aggregated totals.
 */
class DailyFetcher(
    private val client: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect,
) : CoroutineScope {
    private val scope = SupervisorJob()
    private val serializer = Gson()

    // Each access gives a new limit of four on the shared IO threads, so no thread is left behind.
    override val coroutineContext: CoroutineContext
        get() = scope + Dispatchers.IO.limitedParallelism(4)

    /**
     * startTime and endTime are epoch milliseconds. With toWebhook the JSON is pushed as
     * "daily" and the callback gets the fresh reference; otherwise it gets the JSON. The 4th flag
     * goes to the push as triggeredByScheduler, as in the sibling readers.
     */
    fun fetchDaily(
        packageName: String,
        startTime: Long,
        endTime: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (Boolean, String, TerraError?) -> Unit,
    ): Job = launch(CoroutineExceptionHandler { _, e -> callback(false, e.message ?: "", GenericError(e.message ?: "")) }) {
        // An empty origin filter reads records written by every app
        val packages = if (packageName != "com.google.android.apps.healthdata")
            setOf(DataOrigin(packageName))
        else
            emptySet()

        // Both ends are cut to UTC midnight in epoch seconds; the day holding endTime is read in
        // full, and an end before the start reads no day.
        val startDate = Instant.ofEpochMilli(startTime).truncatedTo(ChronoUnit.DAYS).epochSecond
        val endDate   = Instant.ofEpochMilli(endTime).truncatedTo(ChronoUnit.DAYS).epochSecond
        val dayList   = mutableSetOf<DailyData>()

        for (date in startDate..endDate step 86400L) {
            // The UTC day is moved back by SampleDefaults.timeZone seconds, one full local day.
            val timeRange = TimeRangeFilter.between(
                Instant.ofEpochSecond(date).minusSeconds(SampleDefaults.timeZone.toLong()),
                Instant.ofEpochSecond(date + 86400L).minusSeconds(SampleDefaults.timeZone.toLong())
            )
            val hrList     = mutableSetOf<HeartRateSample>()
            val hrvList    = mutableSetOf<HrvSample>()
            val floorsList = mutableSetOf<FloorClimbedSample>()
            val stepsList  = mutableSetOf<StepSample>()
            val spo2List   = mutableSetOf<Spo2Sample>()

            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(HeartRateRecord::class, timeRange, packages)).collect(HeartRateCollector(hrList))
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, timeRange, packages)).collect(HeartRateVariabilityCollector(hrvList))
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(OxygenSaturationRecord::class, timeRange, packages)).collect(OxygenSaturationCollector(spo2List))
            // Interval records are stamped at their start time.
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(FloorsClimbedRecord::class, timeRange, packages)).collect {
                it.records.forEach { record ->
                    floorsList.add(FloorClimbedSample(record.floors, record.startTime.toEpochMilli()))
                }
            }
            HealthConnect.readRecordsIfPermissionsIncluded(client, ReadRecordsRequest(StepsRecord::class, timeRange, packages)).collect {
                it.records.forEach { record ->
                    stepsList.add(StepSample(record.count, record.startTime.toEpochMilli()))
                }
            }

            // Same window and origin filter as the reads. A null result leaves every total null.
            val aggregate = HealthConnect.readAggregateData(
                client,
                setOf(
                    HeartRateRecord.BPM_MIN,
                    HeartRateRecord.BPM_AVG,
                    HeartRateRecord.BPM_MAX,
                    RestingHeartRateRecord.BPM_AVG,
                    StepsRecord.COUNT_TOTAL,
                    DistanceRecord.DISTANCE_TOTAL,
                    ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
                    FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                    BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL,
                    TotalCaloriesBurnedRecord.ENERGY_TOTAL
                ),
                timeRange,
                packages
            )

            // The bounds are the query window in milliseconds. By position: the Java constructor
            // takes no named arguments.
            dayList.add(DailyData(
                (date - SampleDefaults.timeZone) * 1000,
                (date - SampleDefaults.timeZone + 86400) * 1000,
                SampleDefaults.timeZone,
                hrList,
                hrvList,
                floorsList,
                stepsList,
                spo2List,
                aggregate?.get(HeartRateRecord.BPM_MIN),
                aggregate?.get(HeartRateRecord.BPM_AVG),
                aggregate?.get(HeartRateRecord.BPM_MAX),
                aggregate?.get(RestingHeartRateRecord.BPM_AVG),
                hrvList.ifEmpty { null }?.map { hrv -> hrv.hrv }?.average(),
                null,
                aggregate?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories,
                aggregate?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories,
                aggregate?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters,
                aggregate?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters,
                aggregate?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL),
                aggregate?.get(StepsRecord.COUNT_TOTAL),
                null,
                aggregate?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories
            ))
        }

        val payload = serializer.toJson(dayList)
        if (toWebhook) {
            // A fresh reference for each call; the caller receives it instead of the payload.
            val reference = UUID.randomUUID().toString()
            healthConnect.pushData(payload, "daily", devId, packageName, reference, triggeredByScheduler)
            callback(true, reference, null)
        } else {
            callback(true, payload, null)
        }
    }
}
