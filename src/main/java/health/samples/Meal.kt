package health.samples

/**
 * One NutritionRecord as a meal. Kotlin, so NutritionGetter can name every argument. The suffix
 * of each name is its unit (_mg milligrams, _g grams, _kcal kilocalories); start_time is epoch
 * milliseconds. A nutrient the record does not hold is null. Equality covers every field, so
 * equal meals are stored once in a set.
 */
data class Meal(
    val start_time: Long,
    val calories_kcal: Double?,
    val alcohol_mg: Double?,
    val calcium_mg: Double?,
    val caffeine_mg: Double?,
    val carbs_g: Double?,
    val cholesterol_mg: Double?,
    val copper_mg: Double?,
    val economic_mg: Double?,
    val energy_kcal: Double?,
    val energy_from_fat_kcal: Double?,
    val fiber_g: Double?,
    val folacin_mg: Double?,
    val folate_mg: Double?,
    val iodine_mg: Double?,
    val iron_mg: Double?,
    val niacin_mg: Double?,
    val pantothenic_acid_mg: Double?,
    val protein_g: Double?,
    val riboflavin_mg: Double?,
    val sodium_mg: Double?,
    val mono_unsaturated_fat_g: Double?,
    val poly_unsaturated_fat_g: Double?,
    val potassium_mg: Double?,
    val saturated_fat_g: Double?,
    val selenium_mg: Double?,
    val sugar_g: Double?,
    val thiamin_mg: Double?,
    val total_fat_g: Double?,
    val unsaturated_fat_g: Double?,
    val vitamin_a_mg: Double?,
    val vitamin_b6_mg: Double?,
    val vitamin_b12_mg: Double?,
    val vitamin_c_mg: Double?,
    val vitamin_d_mg: Double?,
    val vitamin_tocopherol_mg: Double?,
    val vitamin_e_mg: Double?,
    val vitamin_k_mg: Double?,
    val zinc_mg: Double?,
    val water_g: Double?,
    val name: String?,
    val trans_fat_g: Double?,
    val meal_type: String,
)
