package app.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import health.samples.Meal
import health.samples.NutritionData
import healthconnect.HealthConnect
import app.http.ErrorInfo
import app.http.SampleDefaults
import com.google.gson.Gson
import k1.z_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import vd.b2_2

/**
 * Reads Health Connect nutrition for a range of days and returns one NutritionData per day,
 * holding that day's meals and their aggregated totals.
 */
class NutritionGetter(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect,
) : CoroutineScope {
    private val scope = b2_2.b()
    private val serializer = Gson()

    override val coroutineContext: CoroutineContext
        get() =
            scope +
                Executors.newFixedThreadPool(4).asCoroutineDispatcher()

    /**
     * startTime and endTime are epoch milliseconds. The result, or a reference to pushed data,
     * goes to callback with a success flag of true.
     */
    fun fetchNutrition(
        packageName: String,
        startTime: Long,
        endTime: Long,
        pushData: Boolean,
        generateUUID: Boolean,
        callback: (Boolean, String, ErrorInfo?) -> Unit,
    ) = launch {
        // The Health Connect app's own package gets an empty origin filter, which reads records
        // from every source app; any other package limits reads to records written by that app.
        val permissions: Set<DataOrigin> =
            if (packageName == "com.google.android.apps.healthdata") {
                emptySet()
            } else {
                setOf(DataOrigin(packageName))
            }

        // we have to do it day by day because of the way we aggregate nutrition data
        val dateStart =
            Instant
                .ofEpochMilli(startTime)
                .truncatedTo(ChronoUnit.DAYS)
                .epochSecond

        // Instant.truncatedTo(DAYS) cuts to midnight UTC, and the loop below includes this value,
        // so the day holding endTime is always fetched. A start and end inside the same UTC day
        // give exactly one iteration.
        val finalEndLimit =
            Instant
                .ofEpochMilli(endTime)
                .truncatedTo(ChronoUnit.DAYS)
                .epochSecond

        val start = dateStart
        val end = finalEndLimit
        val samples: MutableSet<NutritionData> = mutableSetOf()

        // Steps one day at a time from dateStart to finalEndLimit, both inclusive. If endTime
        // falls on an earlier UTC day than startTime, nothing runs and an empty JSON array is
        // returned.
        for (dayIterator in start..end step 86400L) {
            // A fresh set per day keeps meals of one day from appearing in another; equal Meal
            // values are stored once.
            val mealList: MutableSet<Meal> = mutableSetOf()

            // The UTC day is shifted back by SampleDefaults.timeZone seconds, so with 3600 the
            // window runs from 23:00 UTC the previous day to 23:00 UTC, one full local day.
            val timeRange =
                TimeRangeFilter.between(
                    Instant.ofEpochSecond(dayIterator).minusSeconds(SampleDefaults.timeZone.toLong()),
                    Instant.ofEpochSecond(dayIterator + 86400L).minusSeconds(SampleDefaults.timeZone.toLong()),
                )

            val readRequest =
                ReadRecordsRequest(
                    recordType = NutritionRecord::class,
                    timeRangeFilter = timeRange,
                    dataOriginFilter = permissions,
                )

            // Totals use the same window and origin filter as the record read, so they cover the
            // same meals listed for this day. The result may be null, which leaves every total
            // field null.
            val aggregate =
                HealthConnect.readAggregateData(
                    healthConnectClient,
                    setOf(
                        NutritionRecord.d0,
                        NutritionRecord.e0,
                        NutritionRecord.f0,
                        NutritionRecord.g0,
                        NutritionRecord.i0,
                        NutritionRecord.j0,
                        NutritionRecord.h0,
                        NutritionRecord.k0,
                        NutritionRecord.l0,
                        NutritionRecord.m0,
                        NutritionRecord.n0,
                        NutritionRecord.o0,
                        NutritionRecord.p0,
                        NutritionRecord.q0,
                        NutritionRecord.r0,
                        NutritionRecord.s0,
                        NutritionRecord.t0,
                        NutritionRecord.u0,
                        NutritionRecord.v0,
                        NutritionRecord.w0_3,
                        NutritionRecord.x0,
                        NutritionRecord.z0,
                        NutritionRecord.A0,
                        NutritionRecord.y0,
                        NutritionRecord.B0,
                        NutritionRecord.D0,
                        NutritionRecord.C0,
                        NutritionRecord.E0,
                        NutritionRecord.F0,
                        NutritionRecord.G0,
                        NutritionRecord.I0,
                        NutritionRecord.H0,
                        NutritionRecord.K0,
                        NutritionRecord.L0,
                        NutritionRecord.M0,
                        NutritionRecord.N0,
                        NutritionRecord.O0,
                        NutritionRecord.P0,
                        NutritionRecord.Q0,
                        NutritionRecord.R0,
                        NutritionRecord.S0,
                        z_2.i,
                    ),
                    timeRange,
                    permissions,
                )

            // Records from every emitted page go into this day's meal set.
            HealthConnect.readRecords(healthConnectClient, readRequest).collect {
                for (response in it.records) {
                    mealList.add(
                        Meal(
                            start_time = (response).u(),
                            calories_kcal = (response).e()?.i(),
                            alcohol_mg = (response).j()?.j(),
                            calcium_mg = (response).a()?.i(),
                            caffeine_mg = (response).b()?.i(),
                            carbs_g = (response).c()?.i(),
                            cholesterol_mg = (response).j()?.j(),
                            copper_mg = (response).d()?.i(),
                            economic_mg = (response).f()?.i(),
                            energy_kcal = (response).g()?.i(),
                            energy_from_fat_kcal = (response).k()?.i(),
                            fiber_g = (response).l()?.i(),
                            folacin_mg = (response).m()?.i(),
                            folate_mg = (response).n()?.i(),
                            iodine_mg = (response).o()?.i(),
                            iron_mg = (response).p()?.i(),
                            niacin_mg = (response).s()?.i(),
                            pantothenic_acid_mg = (response).t()?.i(),
                            protein_g = (response).v()?.i(),
                            riboflavin_mg = (response).w()?.i(),
                            sodium_mg = (response).x()?.i(),
                            mono_unsaturated_fat_g = (response).y()?.i(),
                            poly_unsaturated_fat_g = (response).z()?.i(),
                            potassium_mg = (response).A()?.i(),
                            saturated_fat_g = (response).B()?.i(),
                            selenium_mg = (response).C()?.i(),
                            sugar_g = (response).D()?.i(),
                            thiamin_mg = (response).E()?.i(),
                            total_fat_g = (response).H()?.i(),
                            unsaturated_fat_g = (response).I()?.i(),
                            vitamin_a_mg = (response).J()?.i(),
                            vitamin_b6_mg = (response).K()?.i(),
                            vitamin_b12_mg = (response).L()?.i(),
                            vitamin_c_mg = (response).M()?.i(),
                            vitamin_d_mg = (response).N()?.i(),
                            vitamin_tocopherol_mg = (response).O()?.i(),
                            vitamin_e_mg = (response).P()?.i(),
                            vitamin_k_mg = (response).O()?.i(),
                            zinc_mg = (response).Q()?.i(),
                            water_g = (response).R()?.i(),
                            name = (response).S()?.i(),
                            trans_fat_g = (response).T()?.i(),
                            meal_type = mealTypeName((response).q()),
                        ),
                    )
                }
            }

            // Timestamps are in milliseconds and use the same timeZone shift as the query window,
            // so each entry's bounds equal the range that was read.
            val data =
                NutritionData(
                    timestamp = (dayIterator - SampleDefaults.timeZone) * 1000,
                    end_timestamp =
                        (
                            dayIterator - SampleDefaults.timeZone +
                                86400
                        ) * 1000,
                    meals = mealList,
                    bio_mg = aggregate?.get(NutritionRecord.m0)?.i(),
                    intrinsic_mg = aggregate?.get(NutritionRecord.j0)?.i(),
                    alcohol_mg = aggregate?.get(NutritionRecord.g0)?.j(),
                    calcium_mg = aggregate?.get(NutritionRecord.d0)?.i(),
                    caffeine_mg = aggregate?.get(NutritionRecord.e0)?.i(),
                    carbs_g = aggregate?.get(NutritionRecord.f0)?.i(),
                    cholesterol_mg = aggregate?.get(NutritionRecord.h0)?.j(),
                    copper_mg = aggregate?.get(NutritionRecord.i0)?.i(),
                    energy_kcal = aggregate?.get(NutritionRecord.k0)?.i(),
                    fiber_g = aggregate?.get(NutritionRecord.l0)?.i(),
                    total_fat_g = aggregate?.get(NutritionRecord.n0)?.i(),
                    unsaturated_fat_g = aggregate?.get(NutritionRecord.o0)?.i(),
                    vitamin_a_mg = aggregate?.get(NutritionRecord.p0)?.i(),
                    vitamin_b6_mg = aggregate?.get(NutritionRecord.q0)?.i(),
                    vitamin_b12_mg = aggregate?.get(NutritionRecord.r0)?.i(),
                    vitamin_c_mg = aggregate?.get(NutritionRecord.s0)?.i(),
                    vitamin_d_mg = aggregate?.get(NutritionRecord.t0)?.i(),
                    vitamin_e_mg = aggregate?.get(NutritionRecord.u0)?.i(),
                    vitamin_k_mg = aggregate?.get(NutritionRecord.v0)?.i(),
                    zinc_mg = aggregate?.get(NutritionRecord.w0_3)?.i(),
                    water_g = aggregate?.get(NutritionRecord.x0)?.i(),
                    name = aggregate?.get(NutritionRecord.y0)?.i(),
                    calories_from_fat_kcal = aggregate?.get(NutritionRecord.z0)?.i(),
                    chloride_g = aggregate?.get(NutritionRecord.A0)?.i(),
                    chromium_g = aggregate?.get(NutritionRecord.B0)?.i(),
                    iodine_g = aggregate?.get(NutritionRecord.C0)?.i(),
                    iron_g = aggregate?.get(NutritionRecord.D0)?.i(),
                    magnesium_g = aggregate?.get(NutritionRecord.E0)?.i(),
                    manganese_g = aggregate?.get(NutritionRecord.F0)?.i(),
                    molybdenum_g = aggregate?.get(NutritionRecord.G0)?.i(),
                    niacin_mg = aggregate?.get(NutritionRecord.H0)?.i(),
                    pantothenic_acid_mg = aggregate?.get(NutritionRecord.I0)?.i(),
                    phosphorus_g = aggregate?.get(NutritionRecord.J0)?.i(),
                    potassium_mg = aggregate?.get(NutritionRecord.K0)?.i(),
                    total_protein_g = aggregate?.get(NutritionRecord.L0)?.i(),
                    riboflavin_mg = aggregate?.get(NutritionRecord.M0)?.i(),
                    saturated_fat = aggregate?.get(NutritionRecord.N0)?.i(),
                    selenium_g = aggregate?.get(NutritionRecord.O0)?.i(),
                    sodium_mg = aggregate?.get(NutritionRecord.P0)?.i(),
                    sugar_g = aggregate?.get(NutritionRecord.Q0)?.i(),
                    thiamin_mg = aggregate?.get(NutritionRecord.R0)?.i(),
                    total_carbs_g = aggregate?.get(z_2.i)?.j(),
                    trans_fat_g = aggregate?.get(NutritionRecord.S0)?.i(),
                )
            samples.add(data)
        }

        // All days are serialized together as a single JSON array, in set iteration order.
        val dataString = serializer.toJson(samples)
        // With generateUUID the JSON is handed to pushData under a new random reference, and the
        // callback receives that reference instead of the JSON. Without it, the callback gets the
        // JSON itself and nothing is pushed.
        if (generateUUID) {
            val reference = UUID.randomUUID().toString()
            healthConnect.pushData(
                dataString,
                "nutrition",
                devId,
                packageName,
                reference,
                pushData,
            )
            callback(true, reference, null)
        } else {
            callback(true, dataString, null)
        }
    }

    companion object {
        /**
         * Ids 1 to 4 map to named meals; 0 and any other value give "unknown".
         */
        fun mealTypeName(id: Int): String {
            when (id) {
                0 -> return "unknown"
                1 -> return "breakfast"
                2 -> return "lunch"
                3 -> return "dinner"
                4 -> return "snack"
            }
            return "unknown"
        }
    }
}
