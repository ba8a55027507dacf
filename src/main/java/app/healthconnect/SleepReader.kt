/*
 * Reads sleep sessions from Health Connect for a time range and origin, adds to each the
 * heart-rate, HRV, blood-oxygen and breathing samples and the heart-rate aggregates from the same
 * app and window, and returns the result as JSON. getSleep builds the session request. For every
 * session it launches launchExtraction inside a coroutineScope and joins it before starting the
 * next, so sessions are handled one after another and each result is added to a shared set. When
 * all sessions are done, the set is serialized with Gson and either passed to
 * healthConnect.pushData under a fresh id or handed back directly through the apiResponse
 * callback.
 */
package app.healthconnect

import health.samples.BreathSample
import health.samples.HeartRateSample
import health.samples.HrvSample
import health.samples.SleepData
import health.samples.SleepSample
import health.samples.Spo2Sample
import healthconnect.HealthConnect
import app.http.GenericError
import app.http.TerraError
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.UUID
import java.util.stream.Collectors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * The class is its own CoroutineScope, so the launch in getSleep runs under the supervisor job and
 * the limited IO dispatcher below.
 */
class SleepReader(healthConnectClient: HealthConnectClient, devId: String, healthConnect: HealthConnect) : CoroutineScope {

    // One failing read does not cancel the others. Each access gives a new limit of eight on the
    // shared IO threads, so no thread is left behind.
    private val job = SupervisorJob()
    /**
     * One Gson instance is reused to serialize every result set.
     */
    private val serializer = Gson()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO.limitedParallelism(8)

    private val client = healthConnectClient
    private val deviceId = devId
    private val healthConnect = healthConnect

    /**
     * Reads the detail for one session into local sets and calls onResult once with the assembled
     * SleepData. It is an extension on CoroutineScope so the caller chooses the scope that owns
     * the job. If any read throws, the coroutine ends before onResult and no SleepData is
     * delivered.
     */
    private fun CoroutineScope.launchExtraction(
        session: SleepSessionRecord,
        onResult: (SleepData) -> Unit
    ): Job = launch {
        // These sets are local to this coroutine, so separate extractions never write to the same
        // collection.
        val heartRateSamples: MutableSet<HeartRateSample> = mutableSetOf()
        val hrvSamples: MutableSet<HrvSample> = mutableSetOf()
        val spo2Samples: MutableSet<Spo2Sample> = mutableSetOf()
        val breathSamples: MutableSet<BreathSample> = mutableSetOf()

        // Each stage becomes a SleepSample named by stageName with epoch-millisecond bounds; for
        // example, stage 5 from 1000 to 2000 ms gives a "deep" sample spanning 1000 to 2000.
        val sleepStages = session.stages.stream().map { stage ->
            SleepSample(
                stageName(stage.stage),
                stage.startTime.toEpochMilli(),
                stage.endTime.toEpochMilli()
            )
        }.collect(Collectors.toSet())

        // All four reads and the aggregate use the same window, session.startTime to
        // session.endTime, and the same one-element filter from session.metadata.dataOrigin, so
        // every value in one SleepData covers the same range.
        HealthConnect.readRecordsIfPermissionsIncluded(
            client,
            ReadRecordsRequest(
                HeartRateRecord::class,
                TimeRangeFilter.between(
                    session.startTime,
                    session.endTime
                ),
                setOf(session.metadata.dataOrigin)
            )
        ).collect {
            // A heart-rate record holds many timed samples, so each sample is flattened into its
            // own HeartRateSample.
            it.records.forEach { heartRecord ->
                heartRecord.samples.forEach { sample ->
                    heartRateSamples.add(
                        HeartRateSample(
                            sample.beatsPerMinute,
                            sample.time.toEpochMilli()
                        )
                    )
                }
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(
            client,
            ReadRecordsRequest(
                HeartRateVariabilityRmssdRecord::class,
                TimeRangeFilter.between(
                    session.startTime,
                    session.endTime
                ),
                setOf(session.metadata.dataOrigin)
            )
        ).collect {
            // HRV, oxygen and breathing records each carry one value and one time, so each record
            // yields exactly one sample.
            it.records.forEach { hrvRecord ->
                hrvSamples.add(
                    HrvSample(
                        hrvRecord.heartRateVariabilityMillis,
                        hrvRecord.time.toEpochMilli()
                    )
                )
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(
            client,
            ReadRecordsRequest(
                OxygenSaturationRecord::class,
                TimeRangeFilter.between(
                    session.startTime,
                    session.endTime
                ),
                setOf(session.metadata.dataOrigin)
            )
        ).collect {
            // percentage.value takes the plain number out of the Percentage wrapper.
            it.records.forEach { spo2Record ->
                spo2Samples.add(
                    Spo2Sample(
                        spo2Record.percentage.value,
                        spo2Record.time.toEpochMilli()
                    )
                )
            }
        }

        HealthConnect.readRecordsIfPermissionsIncluded(
            client,
            ReadRecordsRequest(
                RespiratoryRateRecord::class,
                TimeRangeFilter.between(
                    session.startTime,
                    session.endTime
                ),
                setOf(session.metadata.dataOrigin)
            )
        ).collect {
            // rate is the record's breaths-per-minute value, stored with the record time in
            // milliseconds.
            it.records.forEach { breathingRecord ->
                breathSamples.add(
                    BreathSample(
                        breathingRecord.rate,
                        breathingRecord.time.toEpochMilli()
                    )
                )
            }
        }

        // Minimum, maximum and average BPM are requested in one aggregate call. If it returns
        // null, all three matching SleepData fields are null instead of the extraction failing.
        val aggregate = HealthConnect.readAggregateData(client, setOf(
            HeartRateRecord.BPM_MIN, HeartRateRecord.BPM_MAX, HeartRateRecord.BPM_AVG
        ),
            TimeRangeFilter.between(session.startTime, session.endTime),
            setOf(session.metadata.dataOrigin)
            )

        // The HRV average is null when no HRV samples were read, rather than the NaN that average
        // gives on an empty list; samples of 40 and 60 give 50.0.
        onResult(
            SleepData(
                session.startTime.toEpochMilli(),
                session.endTime.toEpochMilli(),
                0,
                spo2Samples,
                heartRateSamples,
                hrvSamples,
                sleepStages,
                aggregate?.get(HeartRateRecord.BPM_AVG),
                aggregate?.get(HeartRateRecord.BPM_MIN),
                aggregate?.get(HeartRateRecord.BPM_MAX),
                hrvSamples.ifEmpty { null }?.map { hrv -> hrv.hrv }?.average(),
                breathSamples
            )
        )
    }
    /**
     * Runs on this reader's scope and returns the Job so the caller can wait for it or cancel it.
     * A failure that escapes the block reaches the handler, which reports false with the exception
     * message. The success paths below call apiResponse once.
     */
    fun getSleep(packageName: String, startDate: Long, endDate: Long, triggeredByScheduler: Boolean, toWebhook: Boolean, apiResponse: (success: Boolean, responseText: String?, error: TerraError?) -> Unit): Job =
        launch(CoroutineExceptionHandler { _, e -> apiResponse(false, e.message, GenericError(e.message ?: "")) }) {
        // An empty set applies no origin filter, so for this one package name sessions from every
        // app are read; any other name restricts reads to that app.
        val dataOriginFilter =
            if (packageName != "com.google.android.apps.healthdata") setOf(DataOrigin(packageName)) else emptySet()

        // startDate and endDate are epoch milliseconds.
        val start = Instant.ofEpochMilli(startDate)
        val end = Instant.ofEpochMilli(endDate)
            ReadRecordsRequest(SleepSessionRecord::class, TimeRangeFilter.between(start, end), dataOriginFilter).let { request ->
        val sleepResponse: MutableSet<SleepData> = mutableSetOf()
            // coroutineScope waits until every page of sessions is read, so serializer.toJson never
            // sees a partial set; a failing extraction fails it.
            coroutineScope {
                // Each session's extraction is joined before the next one is launched, so calls to
                // sleepResponse.add never overlap.
                HealthConnect.readRecordsIfPermissionsIncluded(client, request).collect {
                   it.records.forEach { element ->
                       launchExtraction(element) { sleepData ->
                           sleepResponse.add(sleepData)
                       }.join()
                   }
                }
            }
            // Gson writes the set as a JSON array of SleepData objects, and an empty result gives
            // an empty array.
            val data = serializer.toJson(sleepResponse)
            // With toWebhook the JSON is passed to pushData tagged "sleep" with a new random id,
            // and the caller receives only that id; otherwise the caller receives the JSON itself.
            if(toWebhook) {
                val dataId = UUID.randomUUID().toString()
                healthConnect.pushData(
                    data,
                    "sleep",
                    deviceId,
                    packageName,
                    dataId,
                    triggeredByScheduler
                )
                apiResponse(true, dataId, null)
            } else {
                apiResponse(true, data, null)
            }

        }
    }

    companion object StageNames {
        /**
         * Maps the integer stage codes from SleepSessionRecord stages to the names stored in
         * SleepSample; any code outside 1 to 6 becomes "unknown".
         */
        fun stageName(stage: Int): String {
            return when(stage) {
                1 -> "awake"
                2 -> "sleeping"
                3 -> "out_of_bed"
                4 -> "light"
                5 -> "deep"
                6 -> "rem"
                else -> "unknown"
            }
        }
    }
}
