package app.healthconnect

import health.samples.BreathSample
import health.samples.HeartRateSample
import health.samples.HrvSample
import health.samples.SleepData
import health.samples.SleepSample
import health.samples.Spo2Sample
import healthconnect.HealthConnect
import utils.ApiError
import utils.toStream
import k1.h0_2
import k1.k0_2
import k1.o0_2
import k1.w_2
import k1.x_2
import m1.c_2
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.time.Instant
import java.util.concurrent.Executors
import java.util.UUID
import java.util.stream.Collectors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

class SleepReader(healthConnectClient: v0.a_2, devId: String, healthConnect: HealthConnect) : CoroutineScope {

    private val job = Job()
    private val serializer = qa.e_2()
    override val coroutineContext: CoroutineContext
        get() = job + Executors.newFixedThreadPool(8).asCoroutineDispatcher()

    private val client = healthConnectClient
    private val deviceId = devId
    private val healthConnect = healthConnect

    private fun launchExtraction(
        session: o0_2,
        onResult: (SleepData) -> Unit
    ): Job = launch {
        val hrT: MutableSet<HeartRateSample> = mutableSetOf()
        val hrvT: MutableSet<HrvSample> = mutableSetOf()
        val spo2T: MutableSet<Spo2Sample> = mutableSetOf()
        val breathsT: MutableSet<BreathSample> = mutableSetOf()

        val sleepStages = toStream(session.f()).map { stage ->
            SleepSample(
                stageName(stage.b()),
                stage.c().toEpochMilli(),
                stage.a().toEpochMilli()
            )
        }.collect(Collectors.toSet())

        // All four reads and the aggregate use the same window, session.g() to session.c(), and
        // the same one-element filter from session.e().a(), so every value in one SleepData covers
        // the same range.
        HealthConnect.readRecords(
            client,
            c_2(
                w_2::class,
                o1.a_2.a(
                    session.g(),
                    session.c()
                ),
                setOf(session.e().a())
            )
        ).collect {
            it.b().forEach { heartRecord ->
                heartRecord.d().forEach { sample ->
                    hrT.add(
                        HeartRateSample(
                            sample.a(),
                            sample.b().toEpochMilli()
                        )
                    )
                }
            }
        }

        HealthConnect.readRecords(
            client,
            c_2(
                x_2::class,
                o1.a_2.a(
                    session.g(),
                    session.c()
                ),
                setOf(session.e().a())
            )
        ).collect {
            it.b().forEach { hrvRecord ->
                hrvT.add(
                    HrvSample(
                        hrvRecord.a(),
                        hrvRecord.c().toEpochMilli()
                    )
                )
            }
        }

        HealthConnect.readRecords(
            client,
            c_2(
                h0_2::class,
                o1.a_2.a(
                    session.g(),
                    session.c()
                ),
                setOf(session.e().a())
            )
        ).collect {
            it.b().forEach { spo2Record ->
                spo2T.add(
                    Spo2Sample(
                        spo2Record.b().h(),
                        spo2Record.c().toEpochMilli()
                    )
                )
            }
        }

        HealthConnect.readRecords(
            client,
            c_2(
                k0_2::class,
                o1.a_2.a(
                    session.g(),
                    session.c()
                ),
                setOf(session.e().a())
            )
        ).collect {
            it.b().forEach { breathingRecord ->
                breathsT.add(
                    BreathSample(
                        breathingRecord.b(),
                        breathingRecord.c().toEpochMilli()
                    )
                )
            }
        }

        // A null result leaves the three aggregate fields of SleepData null.
        val request = HealthConnect.readAggregateData(client, setOf(
            w_2.i, w_2.j, w_2.h
        ),
            o1.a_2.a(session.g(), session.c()),
            setOf(session.e().a())
            )

        // Start and end are epoch milliseconds taken from the session's own bounds.
        onResult(
            SleepData(
                session.g().toEpochMilli(),
                session.c().toEpochMilli(),
                0,
                spo2T,
                hrT,
                hrvT,
                sleepStages,
                request?.a(w_2.h),
                request?.a(w_2.i),
                request?.a(w_2.j),
                hrvT.ifEmpty { null }?.map { hrv -> hrv.hrv }?.average(),
                breathsT
            )
        )
    }
    fun getSleep(packageName: String, startDate: Long, endDate: Long, includeRaw: Boolean, pushToApi: Boolean, apiResponse: (success: Boolean, responseText: String?, error: ApiError?) -> Unit): Job =
        launch {
        // Only a package other than com.google.android.apps.healthdata is passed as a filter; for
        // that name the set is empty, so the session read is not narrowed to one package.
        val set =
            if (packageName != "com.google.android.apps.healthdata") setOf(l1.a_2(packageName)) else emptySet()

        // startDate and endDate are read as epoch milliseconds.
        val start = Instant.ofEpochMilli(startDate)
        val end = Instant.ofEpochMilli(endDate)
            c_2(o0_2::class, o1.a_2.a(start, end), set).let { request ->
        val sleepResponse: MutableSet<SleepData> = mutableSetOf()
            // runBlocking waits until every page of sessions is read, so serializer.r never sees a
            // partial set.
            runBlocking {
                HealthConnect.readRecords(client, request).collect {
                   // join() makes each session finish before the next starts, so sleepResponse
                   // holds every result before serialization.
                   it.b().forEach { element ->
                       launchExtraction(element) { sleepData ->
                           sleepResponse.add(sleepData)
                       }.join()
                   }
                }
            }
            val data = serializer.r(sleepResponse)
            // When pushing, the caller gets the generated id instead of the payload; otherwise the
            // serialized data itself is returned.
            if(pushToApi) {
                val dataId = UUID.randomUUID().toString()
                healthConnect.pushData(
                    data,
                    "sleep",
                    deviceId,
                    packageName,
                    dataId,
                    includeRaw
                )
                apiResponse(true, dataId, null)
            } else {
                apiResponse(true, data, null)
            }

        }
    }

    companion object StageNames {
        /**
         * Codes outside 1 to 6, including 0 and negatives, map to "unknown".
         */
        fun stageName(i: Int): String {
            return when(i) {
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
