/*
 * Reads Health Connect nutrition records over a span of days and builds one entry per day, which
 * lists each meal and carries that day's nutrient totals. The result comes back as JSON through a
 * callback. fetchNutrition launches on the class's own scope and walks the span in 86400-second
 * steps. For each day it runs an aggregate query and a record read over the same shifted window
 * and origin filter. The per-day entries gather in one set, which Gson turns into a JSON array
 * that either goes straight to the callback or is pushed through HealthConnect.pushData, with only
 * a fresh reference returned; mealTypeName turns each record's numeric meal type into the label
 * stored on its meal.
 */
package app.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import health.samples.Meal
import health.samples.NutritionData
import healthconnect.HealthConnect
import app.http.GenericError
import app.http.TerraError
import app.http.SampleDefaults
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.SupervisorJob

/**
 * Holds the client used for all reads, the devId sent along with pushed data, and the
 * HealthConnect instance whose pushData receives webhook output. Each fetchNutrition call runs as
 * its own coroutine in this scope, so calls can overlap.
 */
class NutritionGetter(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect,
) : CoroutineScope {
    /**
     * Parent job of every launched fetch. Because it is a supervisor, a fetch that fails does not
     * cancel the other fetches or stop later launches.
     */
    private val scope = SupervisorJob()
    /**
     * One Gson instance serializes the result set of every fetch made through this object.
     */
    private val serializer = Gson()

    // Each access gives a new limit of four on the shared IO threads, so no thread is left behind.
    override val coroutineContext: CoroutineContext
        get() =
            scope +
                Dispatchers.IO.limitedParallelism(4)

    /**
     * startTime and endTime are epoch milliseconds. The result, or a reference to pushed data,
     * goes to callback with a success flag of true; a read that throws gives false and the error.
     */
    fun fetchNutrition(
        packageName: String,
        startTime: Long,
        endTime: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (Boolean, String, TerraError?) -> Unit,
    ) = launch(CoroutineExceptionHandler { _, e -> callback(false, e.message ?: "", GenericError(e.message ?: "")) }) {
        // Picks which apps' records are read. The same filter goes to both the aggregate query and
        // the record read, so the totals and the meal lists come from the same sources.
        val dataOriginFilter: Set<DataOrigin> =
            if (packageName == "com.google.android.apps.healthdata") {
                // An empty origin set applies no origin filter, so records written by any app are
                // read.
                emptySet()
            } else {
                // Any other package name limits both queries to records written by that one app.
                setOf(DataOrigin(packageName))
            }

        // we have to do it day by day because of the way we aggregate nutrition data
        val dateStart =
            Instant
                .ofEpochMilli(startTime)
                .truncatedTo(ChronoUnit.DAYS)
                .epochSecond

        // Both bounds are cut to the start of their UTC day in epoch seconds, so a partial last
        // day is still read in full. Example: a startTime of 100000000 ms is 100000 s, which
        // truncates to 86400, and an endTime of 300000000 ms is 300000 s, which truncates to
        // 259200.
        val finalEndLimit =
            Instant
                .ofEpochMilli(endTime)
                .truncatedTo(ChronoUnit.DAYS)
                .epochSecond

        // Collects one NutritionData per day of the span, in the order the days are read.
        val samples: MutableSet<NutritionData> = mutableSetOf()

        // The range is inclusive. With the bounds above, dayIterator takes 86400, 172800 and
        // 259200, which gives three day entries. A start and end on the same day give one pass,
        // and an end day before the start day gives none, so the JSON is an empty array.
        for (dayIterator in dateStart..finalEndLimit step 86400L) {
            // Created fresh on each pass, so each entry lists only the meals read for that day.
            val mealList: MutableSet<Meal> = mutableSetOf()

            // The day window is moved earlier by SampleDefaults.timeZone seconds. Example: with a
            // value of 3600 and a dayIterator of 86400, the window runs from 82800 to 169200 epoch
            // seconds.
            val timeRange =
                TimeRangeFilter.between(
                    Instant.ofEpochSecond(dayIterator).minusSeconds(SampleDefaults.timeZone.toLong()),
                    Instant.ofEpochSecond(dayIterator + 86400L).minusSeconds(SampleDefaults.timeZone.toLong()),
                )

            // Requests NutritionRecord entries inside this day's window from the chosen origins
            // only.
            val readRequest =
                ReadRecordsRequest(
                    recordType = NutritionRecord::class,
                    timeRangeFilter = timeRange,
                    dataOriginFilter = dataOriginFilter,
                )

            // Totals use the same window and origin filter as the record read, so they cover the
            // same meals listed for this day. The result may be null, which leaves every total
            // field null. Alcohol, water and name have no NutritionRecord metric.
            val aggregate =
                HealthConnect.readAggregateData(
                    healthConnectClient,
                    setOf(
                        NutritionRecord.CALCIUM_TOTAL,
                        NutritionRecord.CAFFEINE_TOTAL,
                        NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL,
                        NutritionRecord.PHOSPHORUS_TOTAL,
                        NutritionRecord.COPPER_TOTAL,
                        NutritionRecord.CHOLESTEROL_TOTAL,
                        NutritionRecord.ENERGY_TOTAL,
                        NutritionRecord.DIETARY_FIBER_TOTAL,
                        NutritionRecord.BIOTIN_TOTAL,
                        NutritionRecord.TOTAL_FAT_TOTAL,
                        NutritionRecord.UNSATURATED_FAT_TOTAL,
                        NutritionRecord.VITAMIN_A_TOTAL,
                        NutritionRecord.VITAMIN_B6_TOTAL,
                        NutritionRecord.VITAMIN_B12_TOTAL,
                        NutritionRecord.VITAMIN_C_TOTAL,
                        NutritionRecord.VITAMIN_D_TOTAL,
                        NutritionRecord.VITAMIN_E_TOTAL,
                        NutritionRecord.VITAMIN_K_TOTAL,
                        NutritionRecord.ZINC_TOTAL,
                        NutritionRecord.ENERGY_FROM_FAT_TOTAL,
                        NutritionRecord.CHLORIDE_TOTAL,
                        NutritionRecord.CHROMIUM_TOTAL,
                        NutritionRecord.IRON_TOTAL,
                        NutritionRecord.IODINE_TOTAL,
                        NutritionRecord.MAGNESIUM_TOTAL,
                        NutritionRecord.MANGANESE_TOTAL,
                        NutritionRecord.MOLYBDENUM_TOTAL,
                        NutritionRecord.PANTOTHENIC_ACID_TOTAL,
                        NutritionRecord.NIACIN_TOTAL,
                        NutritionRecord.POTASSIUM_TOTAL,
                        NutritionRecord.PROTEIN_TOTAL,
                        NutritionRecord.RIBOFLAVIN_TOTAL,
                        NutritionRecord.SATURATED_FAT_TOTAL,
                        NutritionRecord.SELENIUM_TOTAL,
                        NutritionRecord.SODIUM_TOTAL,
                        NutritionRecord.SUGAR_TOTAL,
                        NutritionRecord.THIAMIN_TOTAL,
                        NutritionRecord.TRANS_FAT_TOTAL,
                    ),
                    timeRange,
                    dataOriginFilter,
                )

            // Each response the flow emits adds its records to the day's meal set. An exception
            // that comes out of this read ends the whole fetch through the handler given to
            // launch, so the callback gets false and nothing is serialized or pushed.
            HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, readRequest).collect {
                for (record in it.records) {
                    // Each record becomes one Meal, with start_time in epoch milliseconds and
                    // values that are missing on the record left null. calories_kcal and
                    // energy_kcal both carry the energy value, and vitamin_tocopherol_mg and
                    // vitamin_e_mg both carry vitamin E. alcohol_mg, economic_mg and water_g have
                    // no source field and are always null.
                    mealList.add(
                        Meal(
                            start_time = record.startTime.toEpochMilli(),
                            calories_kcal = record.energy?.inKilocalories,
                            alcohol_mg = null,
                            calcium_mg = record.calcium?.inMilligrams,
                            caffeine_mg = record.caffeine?.inMilligrams,
                            carbs_g = record.totalCarbohydrate?.inGrams,
                            cholesterol_mg = record.cholesterol?.inMilligrams,
                            copper_mg = record.copper?.inMilligrams,
                            economic_mg = null,
                            energy_kcal = record.energy?.inKilocalories,
                            energy_from_fat_kcal = record.energyFromFat?.inKilocalories,
                            fiber_g = record.dietaryFiber?.inGrams,
                            folacin_mg = record.folicAcid?.inMilligrams,
                            folate_mg = record.folate?.inMilligrams,
                            iodine_mg = record.iodine?.inMilligrams,
                            iron_mg = record.iron?.inMilligrams,
                            niacin_mg = record.niacin?.inMilligrams,
                            pantothenic_acid_mg = record.pantothenicAcid?.inMilligrams,
                            protein_g = record.protein?.inGrams,
                            riboflavin_mg = record.riboflavin?.inMilligrams,
                            sodium_mg = record.sodium?.inMilligrams,
                            mono_unsaturated_fat_g = record.monounsaturatedFat?.inGrams,
                            poly_unsaturated_fat_g = record.polyunsaturatedFat?.inGrams,
                            potassium_mg = record.potassium?.inMilligrams,
                            saturated_fat_g = record.saturatedFat?.inGrams,
                            selenium_mg = record.selenium?.inMilligrams,
                            sugar_g = record.sugar?.inGrams,
                            thiamin_mg = record.thiamin?.inMilligrams,
                            total_fat_g = record.totalFat?.inGrams,
                            unsaturated_fat_g = record.unsaturatedFat?.inGrams,
                            vitamin_a_mg = record.vitaminA?.inMilligrams,
                            vitamin_b6_mg = record.vitaminB6?.inMilligrams,
                            vitamin_b12_mg = record.vitaminB12?.inMilligrams,
                            vitamin_c_mg = record.vitaminC?.inMilligrams,
                            vitamin_d_mg = record.vitaminD?.inMilligrams,
                            vitamin_tocopherol_mg = record.vitaminE?.inMilligrams,
                            vitamin_e_mg = record.vitaminE?.inMilligrams,
                            vitamin_k_mg = record.vitaminK?.inMilligrams,
                            zinc_mg = record.zinc?.inMilligrams,
                            water_g = null,
                            name = record.name,
                            trans_fat_g = record.transFat?.inGrams,
                            meal_type = mealTypeName(record.mealType),
                        ),
                    )
                }
            }

            // Timestamps are in milliseconds and use the same timeZone shift as the query window,
            // so each entry's bounds equal the range that was read.
            // By position: the Java constructor takes no named arguments. Each total goes to the
            // parameter that names its nutrient; the ones with no total here are null.
            val data =
                NutritionData(
                    (dayIterator - SampleDefaults.timeZone) * 1000,
                    (
                        dayIterator - SampleDefaults.timeZone +
                            86400
                    ) * 1000,
                    mealList,
                    aggregate?.get(NutritionRecord.DIETARY_FIBER_TOTAL)?.inGrams,
                    SampleDefaults.timeZone,
                    aggregate?.get(NutritionRecord.CHOLESTEROL_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.ENERGY_TOTAL)?.inKilocalories,
                    aggregate?.get(NutritionRecord.BIOTIN_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.CAFFEINE_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.CALCIUM_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.ENERGY_FROM_FAT_TOTAL)?.inKilocalories,
                    aggregate?.get(NutritionRecord.CHLORIDE_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.CHROMIUM_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.COPPER_TOTAL)?.inMilligrams,
                    null, // dietaryFiber
                    null, // folate
                    null, // folicAcid
                    aggregate?.get(NutritionRecord.IODINE_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.IRON_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.MAGNESIUM_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.MANGANESE_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.MOLYBDENUM_TOTAL)?.inGrams,
                    null, // monounsaturatedFat
                    aggregate?.get(NutritionRecord.NIACIN_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.PANTOTHENIC_ACID_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.PHOSPHORUS_TOTAL)?.inGrams,
                    null, // polyunsaturatedFat
                    aggregate?.get(NutritionRecord.POTASSIUM_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.PROTEIN_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.RIBOFLAVIN_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.SATURATED_FAT_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.SELENIUM_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.SODIUM_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.SUGAR_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.THIAMIN_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.TOTAL_CARBOHYDRATE_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.TOTAL_FAT_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.TRANS_FAT_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.UNSATURATED_FAT_TOTAL)?.inGrams,
                    aggregate?.get(NutritionRecord.VITAMIN_A_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.VITAMIN_B12_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.VITAMIN_B6_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.VITAMIN_C_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.VITAMIN_D_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.VITAMIN_E_TOTAL)?.inMilligrams,
                    aggregate?.get(NutritionRecord.VITAMIN_K_TOTAL)?.inMilligrams,
                    null, // water
                    aggregate?.get(NutritionRecord.ZINC_TOTAL)?.inMilligrams,
                )
            // One entry is added on every pass, including days with no records, whose meal set is
            // then empty.
            samples.add(data)
        }

        // Runs only after every day has been read, so the callback never receives part of a span.
        val dataString = serializer.toJson(samples)
        // With toWebhook the JSON is handed to pushData under a new random reference, and the
        // callback receives that reference instead of the JSON. Without it, the callback gets the
        // JSON itself and nothing is pushed.
        if (toWebhook) {
            // A new random UUID on each call, so every push gets its own reference.
            val reference = UUID.randomUUID().toString()
            // Pushed under the type "nutrition", together with devId, the package that was asked
            // for and whether a scheduler started the fetch.
            healthConnect.pushData(
                dataString,
                "nutrition",
                devId,
                packageName,
                reference,
                triggeredByScheduler,
            )
            // The caller gets only the reference, not the nutrition data itself.
            callback(true, reference, null)
        } else {
            // Nothing is pushed on this path; the JSON string itself is the result.
            callback(true, dataString, null)
        }
    }

    /**
     * Placed on the companion so the mapping can be used without a NutritionGetter instance.
     */
    companion object {
        /**
         * Maps the numeric meal type 1 to 4 to breakfast, lunch, dinner and snack. The value 0,
         * and any other value (negative or above 4), gives unknown.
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
