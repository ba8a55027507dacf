/*
 * Reads exercise sessions from Health Connect for a time window and turns each one into an
 * ActivityData holding heart rate, power, cadence, speed, route and elevation samples plus
 * aggregate totals, then serializes them all to JSON. getActivity launches one coroutine that
 * pages through session records. For each session it launches and joins fetchActivities, which
 * runs its per-metric reads one after another and hands back a single ActivityData. The collected
 * set is either returned to the caller as JSON, or given to pushData together with a random id
 * that the caller receives in its place. Every coroutine shares this reader's SupervisorJob and
 * its capped IO dispatcher.
 */
package app.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.google.gson.Gson
import health.samples.ActivityData
import health.samples.CadenceSample
import health.samples.DistanceSample
import health.samples.ElevationSample
import health.samples.HeartRateSample
import health.samples.LocationSample
import health.samples.PowerSample
import health.samples.SpeedSample
import healthconnect.HealthConnect
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToLong
import app.http.GenericError
import app.http.SampleDefaults
import app.http.TerraError

/**
 * Implements CoroutineScope, so the bare launch calls below take their context from
 * coroutineContext. Record reads and aggregates go through static HealthConnect functions, while
 * the injected healthConnect instance is used only for pushData, which also receives devId.
 */
class ActivityReader(
    private val healthConnectClient: HealthConnectClient, private val devId: String,
    private val healthConnect: HealthConnect
) : CoroutineScope {
  /**
   * As a named companion, getActivityName can be called as ActivityReader.getActivityName without
   * an instance.
   */
  companion object ActivityTypes {
    /**
     * Builds the whole map again on each call. Because the last duplicate key wins, type 13
     * resolves to "calisthenics", not "bench_sit_up", "burpee" or "crunch", and type 70 gives
     * "strength_training" either way.
     */
    fun getActivityName(exerciseType: Int): String {
      // Later pairs with the same key replace earlier ones
      val activityNames = mapOf(
        2 to "badminton",
        4 to "baseball",
        5 to "basketball",
        13 to "bench_sit_up",
        8 to "biking",
        9 to "biking_stationary",
        10 to "boot_camp",
        11 to "boxing",
        13 to "burpee",
        14 to "cricket",
        13 to "crunch",
        16 to "dancing",
        70 to "strength_training",
        25 to "elliptical",
        26 to "exercise_class",
        27 to "fencing",
        28 to "football_american",
        29 to "football_australian",
        31 to "frisbee_disc",
        32 to "golf",
        33 to "guided_breathing",
        34 to "gymnastics",
        35 to "handball",
        37 to "hiking",
        38 to "ice_hockey",
        39 to "ice_skating",
        44 to "martial_arts",
        46 to "paddling",
        47 to "para_gliding",
        48 to "pilates",
        50 to "racquetball",
        51 to "rock_climbing",
        52 to "roller_hockey",
        53 to "rowing",
        54 to "rowing_machine",
        55 to "rugby",
        56 to "running",
        57 to "running_treadmill",
        58 to "sailing",
        59 to "scuba_diving",
        60 to "skating",
        61 to "skiing",
        62 to "snowboarding",
        63 to "snowshoeing",
        64 to "soccer",
        65 to "softball",
        66 to "squash",
        68 to "stair_climbing",
        69 to "stair_climbing_machine",
        71 to "stretching",
        72 to "surfing",
        73 to "swimming_open_water",
        74 to "swimming_pool",
        75 to "table_tennis",
        76 to "tennis",
        78 to "volleyball",
        79 to "walking",
        80 to "water_polo",
        81 to "weightlifting",
        82 to "wheelchair",
        0 to "workout",
        83 to "yoga",
        13 to "calisthenics",
        36 to "high_intensity_interval_training",
        70 to "strength_training"
      )
      // Any type missing from the map gets "workout", the same name as key 0.
      return activityNames[exerciseType] ?: "workout"
    }
  }

  /**
   * Parent job of every coroutine launched from this reader; nothing shown here cancels it.
   */
  private val scope = SupervisorJob()
  /**
   * One Gson instance, reused for every getActivity call.
   */
  private val serializer = Gson()

  // One shared limit for every coroutine launched from this reader, on the shared IO threads
  private val dispatcher = Dispatchers.IO.limitedParallelism(16)

  /**
   * Every launch from this reader becomes a child of the same SupervisorJob, so one failing read
   * does not cancel the others, and at most 16 of them run at a time.
   */
  override val coroutineContext: CoroutineContext
    get() = scope + dispatcher

  /**
   * Reads all exercise sessions between startDate and endDate, given as epoch milliseconds, and
   * reports them as JSON or as a stored id. On completion the callback gets true and no error; a
   * read that throws gives it false and the error.
   */
  fun getActivity(
    packageName: String,
    startDate: Long,
    endDate: Long,
    triggeredByScheduler: Boolean,
    toWebhook: Boolean,
    callback: (Boolean, String?, TerraError?) -> Unit
  ): Job {
    // Under a SupervisorJob parent, a failing child uses the handler in its own context, so a
    // throw anywhere in this block, including inside a joined fetchActivities child, reaches the
    // callback. The message goes in twice, and GenericError gets an empty string when the
    // exception has no message. The callback runs on an IO pool thread, not the caller's.
    return launch(CoroutineExceptionHandler { _, e -> callback(false, e.message, GenericError(e.message ?: "")) }) {
      // For this one package no origin filter is set, so sessions written by any app are read; any
      // other name limits sessions to records from that package.
      val dataOriginFilter = if (packageName != "com.google.android.apps.healthdata") setOf(
        DataOrigin(packageName)
      ) else emptySet()
      val startInstant = Instant.ofEpochMilli(startDate)

      val endInstant = Instant.ofEpochMilli(endDate)
      // Session query over the requested window; a per-metric read later uses each session's own
      // times and origin.
      val sessionFilter = ReadRecordsRequest(
        ExerciseSessionRecord::class,
        TimeRangeFilter.between(startInstant, endInstant),
        dataOriginFilter
      )
      // mutableSetOf keeps insertion order, so the JSON array lists activities in the order
      // sessions were fetched; entries equal under ActivityData's equals collapse into one.
      val activitySet: MutableSet<ActivityData> = mutableSetOf()
      // Each session's fetch is joined before the next one starts, so only one fetch adds to
      // activitySet at a time. This coroutine waits, without holding its thread, until every page
      // of sessions is done; a failing fetch fails it.
      coroutineScope {
        // The read returns a flow of responses, and each response carries a page of records that
        // is handled before the next one is collected.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, sessionFilter).collect { response ->
          for (session in response.records) {
            // Called inside coroutineScope, so the extension receiver is that inner scope and the
            // launched child belongs to it. The session's own start and end become the window for
            // every metric read.
            fetchActivities(
              session.startTime,
              session.endTime, session
            ) { activity ->
              activitySet.add(activity)
            }.join()
          }
        }
      }

      // Runs only after every session is joined, so the set is complete and no child is still
      // writing to it.
      val activities = serializer.toJson(activitySet)

      // With toWebhook, the JSON is handed to pushData and the caller receives only a fresh
      // random id, not the data.
      if (toWebhook) {
        // A fresh random UUID for each push; it is the only thing the caller receives that links
        // to the pushed data.
        val payloadReference = UUID.randomUUID().toString()
        // If pushData throws, the handler reports false, and the success callback below is never
        // reached.
        healthConnect.pushData(
          activities,
          "activity",
          devId,
          packageName,
          payloadReference,
          triggeredByScheduler
        )
        callback(true, payloadReference, null)
      } else {
        callback(true, activities, null)
      }
    }
  }

  /**
   * Launches one child that reads route, heart rate, cadence, speed, distance, power and steps
   * cadence in sequence, then aggregates, and passes the single ActivityData it builds to
   * callback. Reads run one after another within that child, and callback is invoked only once, at
   * the end.
   */
  private fun CoroutineScope.fetchActivities(
    start: Instant, end: Instant, session: ExerciseSessionRecord, callback: (ActivityData) -> Unit
  ): Job {
    // This is a child of the caller's scope, which the caller must join to wait for the callback.
    return launch {
      // Every metric read is limited to the app that wrote this session, whatever packageName
      // filter getActivity applied.
      val dataOrigins = setOf(session.metadata.dataOrigin)
      val heartRateSampleSet: MutableSet<HeartRateSample> = mutableSetOf()
      val powerSampleSet: MutableSet<PowerSample> = mutableSetOf()
      val elevationSet: MutableSet<ElevationSample> = mutableSetOf()
      val distanceSet: MutableSet<DistanceSample> = mutableSetOf()
      val speedSampleSet: MutableSet<SpeedSample> = mutableSetOf()
      val cadenceData: MutableSet<CadenceSample> = mutableSetOf()
      val locationDataSet: MutableSet<LocationSample> = mutableSetOf()

      val routeResult = session.exerciseRouteResult
      // Only a Data result carries points; any other route result leaves the location and
      // elevation sets empty.
      if (routeResult is ExerciseRouteResult.Data) {
        routeResult.exerciseRoute.route.forEach { route ->
          locationDataSet.add(
            LocationSample(
              route.latitude,
              route.longitude,
              route.time.toEpochMilli()
            )
          )
          // Points without altitude still add a location but no elevation sample.
          if (route.altitude != null) {
            elevationSet.add(
              ElevationSample(
                route.time.toEpochMilli(),
                route.altitude?.inMeters
              )
            )
          }
        }
      }

      val heartFilter = ReadRecordsRequest(
        HeartRateRecord::class,
        TimeRangeFilter.between(start, end),
        dataOrigins
      )
      val cadenceFilter = ReadRecordsRequest(
        CyclingPedalingCadenceRecord::class,
        TimeRangeFilter.between(start, end),
        dataOrigins
      )
      val distanceFilter = ReadRecordsRequest(
        DistanceRecord::class,
        TimeRangeFilter.between(start, end),
        dataOrigins
      )
      val powerFilter = ReadRecordsRequest(
        PowerRecord::class,
        TimeRangeFilter.between(start, end),
        dataOrigins
      )
      val speedFilter = ReadRecordsRequest(
        SpeedRecord::class,
        TimeRangeFilter.between(start, end),
        dataOrigins
      )
      // Requests ascending order because the overlap skip and the interval sums below compare each
      // record with the one read before it.
      val stepsCadenceFilter = ReadRecordsRequest(
        StepsCadenceRecord::class,
        TimeRangeFilter.between(start, end),
        dataOrigins,
        ascendingOrder = true
      )

      HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        heartFilter
      ).collect { response ->
        for (record in response.records) {
          // Flattens every sample of every record; each HeartRateSample takes bpm first, then
          // epoch milliseconds.
          for (heartRate in record.samples) {
            heartRateSampleSet.add(
              HeartRateSample(
                heartRate.beatsPerMinute,
                heartRate.time.toEpochMilli()
              )
            )
          }
        }
      }

      HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        cadenceFilter
      ).collect { response ->
        for (cadenceRecord in response.records) {
          for (cadence in cadenceRecord.samples) {
            cadenceData.add(
              CadenceSample(
                cadence.revolutionsPerMinute,
                cadence.time.toEpochMilli()
              )
            )
          }
        }
      }

      HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        speedFilter
      ).collect { response ->
        for (speedRecord in response.records) {
          // SpeedSample takes the time first and the value second, the reverse of the heart rate,
          // cadence and power constructors.
          for (speed in speedRecord.samples) {
            speedSampleSet.add(
              SpeedSample(
                speed.time.toEpochMilli(),
                speed.speed.inMetersPerSecond
              )
            )
          }
        }
      }

      var lastDistanceEnd: Instant? = null
      HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        distanceFilter
      ).collect { response ->
        for (distanceRecord in response.records) {
          val previousEnd = lastDistanceEnd
          // Skip records that start before the previously taken one ended
          if (previousEnd != null && previousEnd > distanceRecord.startTime) {
            continue
          }
          lastDistanceEnd = distanceRecord.endTime
          distanceSet.add(
            DistanceSample(
              distanceRecord.startTime.toEpochMilli(),
              distanceRecord.distance.inMeters
            )
          )
        }
      }

      HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        powerFilter
      ).collect { response ->
        for (powerRecord in response.records) {
          // Power is given in watts, with the time second.
          for (power in powerRecord.samples) {
            powerSampleSet.add(
              PowerSample(
                power.power.inWatts,
                power.time.toEpochMilli()
              )
            )
          }
        }
      }

      // lastCadenceEnd holds the end of the last record that was counted. With records
      // 10:00–10:10, 10:05–10:12 and 10:10–10:15, the second is skipped (10:10 > 10:05), while the
      // third is counted, since an equal start is not greater.
      var lastCadenceEnd: Instant? = null
      var stepsFromCadence = 0.0
      HealthConnect.readRecordsIfPermissionsIncluded(
        healthConnectClient,
        stepsCadenceFilter
      ).collect { response ->
        for (stepsCadenceRecord in response.records) {
          val previousEnd = lastCadenceEnd
          if (previousEnd != null && previousEnd > stepsCadenceRecord.startTime) {
            continue
          }
          lastCadenceEnd = stepsCadenceRecord.endTime
          // Estimate steps from the per-minute rate over each sample interval
          var previousTime = stepsCadenceRecord.startTime
          for (sample in stepsCadenceRecord.samples) {
            // Example: a rate of 120 steps per minute, 30 s after the previous point, adds 120 ×
            // 30 / 60 = 60 steps. epochSecond drops sub-second parts, so intervals are counted in
            // whole seconds.
            stepsFromCadence += sample.rate * (sample.time.epochSecond - previousTime.epochSecond) / 60
            previousTime = sample.time
          }
        }
      }

      // The same window and origin as the sample reads. The result can be null, in which case
      // every aggregate below becomes null and steps falls back to the cadence estimate.
      val aggregatedData = HealthConnect.readAggregateData(
        healthConnectClient,
        setOf(
          StepsRecord.COUNT_TOTAL,
          DistanceRecord.DISTANCE_TOTAL,
          ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
          FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
          ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
          TotalCaloriesBurnedRecord.ENERGY_TOTAL,
          BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL,
          HeartRateRecord.BPM_AVG,
          HeartRateRecord.BPM_MAX,
          HeartRateRecord.BPM_MIN,
          PowerRecord.POWER_AVG,
          PowerRecord.POWER_MAX,
          PowerRecord.POWER_MIN,
          SpeedRecord.SPEED_AVG,
          SpeedRecord.SPEED_MAX,
          SpeedRecord.SPEED_MIN
        ),
        TimeRangeFilter.between(start, end),
        dataOrigins
      )

      val activity =
        getActivityName(session.exerciseType)
      val minHeartRate =
        aggregatedData?.get(
          HeartRateRecord.BPM_MIN
        )
      val averageHeartRate =
        aggregatedData?.get(
          HeartRateRecord.BPM_AVG
        )
      val maxHeartRate =
        aggregatedData?.get(
          HeartRateRecord.BPM_MAX
        )
      // Session length in milliseconds; for example, 10:00 to 10:30 gives 1,800,000.
      val movementDuration =
        session.endTime.toEpochMilli() - session.startTime.toEpochMilli()
      // Energies are converted to kilocalories, distance and elevation to meters, and speeds to
      // meters per second.
      val activeCalories =
        aggregatedData?.get(
          ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL
        )?.inKilocalories
      val basalCalories =
        aggregatedData?.get(
          BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL
        )?.inKilocalories
      val distance =
        aggregatedData?.get(
          DistanceRecord.DISTANCE_TOTAL
        )?.inMeters
      val averageSpeed =
        aggregatedData?.get(
          SpeedRecord.SPEED_AVG
        )?.inMetersPerSecond
      val minSpeed =
        aggregatedData?.get(
          SpeedRecord.SPEED_MIN
        )?.inMetersPerSecond
      val maxSpeed =
        aggregatedData?.get(
          SpeedRecord.SPEED_MAX
        )?.inMetersPerSecond
      val elevationGain =
        aggregatedData?.get(
          ElevationGainedRecord.ELEVATION_GAINED_TOTAL
        )?.inMeters
      // Passed through as the aggregate's raw value, with no unit conversion.
      val floorsClimbed =
        aggregatedData?.get(
          FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL
        )
      // The aggregate count is used whenever the result holds it; otherwise the cadence estimate
      // is rounded, so 60.4 becomes 60 and 60.5 becomes 61.
      val steps =
        aggregatedData?.get(
          StepsRecord.COUNT_TOTAL
        ) ?: stepsFromCadence.roundToLong()
      val totalBurnedCalories =
        aggregatedData?.get(
          TotalCaloriesBurnedRecord.ENERGY_TOTAL
        )?.inKilocalories

      // Within getActivity this adds to activitySet from the child coroutine; the parent's join is
      // what makes the addition visible before serialization.
      callback(
        // By position: the Java constructor takes no named arguments. Distance samples, laps,
        // power aggregates and cadence have no parameter there.
        ActivityData(
          start.toEpochMilli(),
          SampleDefaults.timeZone,
          end.toEpochMilli(),
          heartRateSampleSet,
          emptySet(),
          activity,
          emptySet(),
          powerSampleSet,
          cadenceData,
          emptySet(),
          elevationSet,
          minHeartRate,
          averageHeartRate,
          maxHeartRate,
          null,
          null,
          movementDuration,
          activeCalories,
          basalCalories,
          distance,
          averageSpeed,
          minSpeed,
          maxSpeed,
          speedSampleSet,
          null,
          null,
          null,
          elevationGain,
          floorsClimbed,
          steps,
          null,
          totalBurnedCalories
        )
      )
    }
  }
}
