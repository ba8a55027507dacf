/*
 * Maps each kind of health data to its Health Connect record class and to that class's read
 * permission; PermissionGroup builds its permission sets from these entries.
 */
package app.types

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.*
import kotlin.reflect.KClass

/**
 * One Health Connect record type. Its name is what is stored in preferences, for example "STEPS".
 */
enum class HealthDataType(private val type: KClass<out Record>) {
    ACTIVE_CALORIES_BURNED(ActiveCaloriesBurnedRecord::class),
    BASAL_METABOLIC_RATE(BasalMetabolicRateRecord::class),
    BLOOD_GLUCOSE(BloodGlucoseRecord::class),
    BLOOD_PRESSURE(BloodPressureRecord::class),
    BODY_FAT(BodyFatRecord::class),
    BODY_TEMPERATURE(BodyTemperatureRecord::class),
    BONE_MASS(BoneMassRecord::class),
    CYCLING_PEDALING_CADENCE(CyclingPedalingCadenceRecord::class),
    DISTANCE(DistanceRecord::class),
    ELEVATION_GAINED(ElevationGainedRecord::class),
    /**
     * EXERCISE maps to ExerciseSessionRecord, so this entry's name is not the record's type name.
     */
    EXERCISE(ExerciseSessionRecord::class),
    FLOORS_CLIMBED(FloorsClimbedRecord::class),
    HEART_RATE(HeartRateRecord::class),
    /**
     * This entry stands for the RMSSD record, the one HeartRateVariabilityCollector reads.
     */
    HEART_RATE_VARIABILITY(HeartRateVariabilityRmssdRecord::class),
    HEIGHT(HeightRecord::class),
    HYDRATION(HydrationRecord::class),
    LEAN_BODY_MASS(LeanBodyMassRecord::class),
    MENSTRUATION_FLOW(MenstruationFlowRecord::class),
    MENSTRUATION_PERIOD(MenstruationPeriodRecord::class),
    NUTRITION(NutritionRecord::class),
    OXYGEN_SATURATION(OxygenSaturationRecord::class),
    POWER(PowerRecord::class),
    RESPIRATORY_RATE(RespiratoryRateRecord::class),
    RESTING_HEART_RATE(RestingHeartRateRecord::class),
    SLEEP(SleepSessionRecord::class),
    SPEED(SpeedRecord::class),
    STEPS(StepsRecord::class),
    STEPS_CADENCE(StepsCadenceRecord::class),
    TOTAL_CALORIES_BURNED(TotalCaloriesBurnedRecord::class),
    /**
     * The semicolon ends the entry list, which the members declared below require.
     */
    WEIGHT(WeightRecord::class);

    /**
     * Exposes the record class that the constructor keeps private.
     */
    fun recordType(): KClass<out Record> = type

    /**
     * Being a getter, each access builds a new one-element set holding the read permission Health
     * Connect gives for the record class; PermissionGroup flattens these into its own sets.
     */
    val healthPermissions: Set<String>
        get() = setOf(HealthPermission.getReadPermission(type))
}
