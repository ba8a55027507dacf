package healthconnect

import androidx.health.connect.client.aggregate.AggregateMetric
import app.types.HealthDataType
import app.types.HealthDataType.*

/**
 * The Health Connect read permissions that each scope's reader needs.
 */
enum class PermissionGroup(vararg types: HealthDataType) {
    ACTIVITY(
        EXERCISE, HEART_RATE, CYCLING_PEDALING_CADENCE, DISTANCE, POWER, SPEED, STEPS_CADENCE, STEPS,
        ACTIVE_CALORIES_BURNED, TOTAL_CALORIES_BURNED, BASAL_METABOLIC_RATE, ELEVATION_GAINED, FLOORS_CLIMBED
    ),
    BODY(
        HEART_RATE, HEART_RATE_VARIABILITY, OXYGEN_SATURATION, LEAN_BODY_MASS, BASAL_METABOLIC_RATE, BLOOD_GLUCOSE,
        BLOOD_PRESSURE, BODY_FAT, BODY_TEMPERATURE, BONE_MASS, WEIGHT, HEIGHT
    ),
    DAILY(
        HEART_RATE, HEART_RATE_VARIABILITY, FLOORS_CLIMBED, STEPS, OXYGEN_SATURATION, RESTING_HEART_RATE, DISTANCE,
        ELEVATION_GAINED, ACTIVE_CALORIES_BURNED, BASAL_METABOLIC_RATE, TOTAL_CALORIES_BURNED
    ),
    SLEEP(HealthDataType.SLEEP, HEART_RATE, HEART_RATE_VARIABILITY, OXYGEN_SATURATION, RESPIRATORY_RATE),
    NUTRITION(HealthDataType.NUTRITION),
    MENSTRUATION(MENSTRUATION_FLOW, MENSTRUATION_PERIOD);

    val permissions: Set<String> = types.flatMap { it.healthPermissions }.toSet()

    companion object {
        /**
         * Keeps the metrics whose record's read permission is among the granted ones.
         */
        fun <T : Any> filterMetrics(metrics: Set<AggregateMetric<out T>>, granted: Set<String>): Set<AggregateMetric<out T>> =
            metrics.filter { readPermission(it) in granted }.toSet()

        // A metric key starts with its record's data type name, for example "HeartRateSeries_bpm_avg",
        // whose read permission is READ_HEART_RATE.
        private fun readPermission(metric: AggregateMetric<*>): String {
            val type = metric.metricKey.substringBefore('_').removeSuffix("Series")
            val name = when (type) {
                "SleepSession" -> "SLEEP"
                "ActiveTime" -> "EXERCISE"
                else -> type.replace(Regex("(?<=.)(?=[A-Z])"), "_").uppercase()
            }
            return "android.permission.health.READ_$name"
        }
    }
}
