/*
 * Holds the nutrient totals for one time range, from startTimeMilli to endTimeMilli, together with
 * the meals in that range and a timezone value, as a plain value object. The full constructor
 * rejects a null meals set and stores every argument as given. The mask constructor lets callers
 * leave arguments out: it swaps in null for each omitted nutrient, or the SampleDefaults timezone
 * for an omitted tz, and then delegates to the full constructor. equals, hashCode and toString
 * each read the same 48 fields in declaration order, so equal instances always produce the same
 * hash. No method here computes or checks any nutrient value.
 */
package health.samples;

import app.http.SampleDefaults;
import java.util.Set;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Represents the nutritional information of a time range and its meals
 */
public final class NutritionData {

    /**
     * The constructor stores any pair of values unchecked, including an end earlier than the
     * start. equals compares both by value with ==.
     */
    private long startTimeMilli;
    private long endTimeMilli;
    /**
     * The full constructor rejects null, so this set is non-null from construction on, and
     * hashCode relies on that. Equality uses Set.equals, so two sets holding the same Meal
     * elements match whatever their iteration order.
     */
    private Set<Meal> meals;

    // Nutrition
    private Double fiber;
    /**
     * tz is a primitive int, unlike the nutrient values, so it always holds a number. The mask
     * constructor is the only shown path that fills it from SampleDefaults.getTimeZone().
     */
    private int tz;
    /**
     * Like fiber above, every nutrient below is a boxed Double, so null stays distinct from 0.0.
     * equals treats null as equal only to null, hashCode folds null in as 0, and toString prints
     * the word null.
     */
    private Double cholesterol;
    private Double calories;
    private Double biotin;
    private Double caffeine;
    private Double calcium;
    private Double caloriesFromFat;
    private Double chloride;
    private Double chromium;
    private Double copper;
    private Double dietaryFiber;
    private Double folate;
    private Double folicAcid;
    private Double iodine;
    private Double iron;
    private Double magnesium;
    private Double manganese;
    private Double molybdenum;
    private Double monounsaturatedFat;
    private Double niacin;
    private Double pantothenicAcid;
    private Double phosphorus;
    private Double polyunsaturatedFat;
    private Double potassium;
    private Double protein;
    private Double riboflavin;
    private Double saturatedFat;
    private Double selenium;
    private Double sodium;
    private Double sugar;
    private Double thiamin;
    private Double totalCarbohydrate;
    private Double totalFat;
    private Double transFat;
    private Double unsaturatedFat;
    private Double vitaminA;
    private Double vitaminB12;
    private Double vitaminB6;
    private Double vitaminC;
    private Double vitaminD;
    private Double vitaminE;
    private Double vitaminK;
    private Double water;
    private Double zinc;
    
    
    /**
     * Stores all 48 arguments as given. Only meals is checked, so null nutrients and any tz value
     * are accepted. The set is kept by reference, so later changes to the caller's set show
     * through in equals, hashCode and toString.
     */
    public NutritionData(
        long startTimeMilli,
        long endTimeMilli,
        Set<Meal> meals,
        Double fiber,
        int tz,
        Double cholesterol,
        Double calories,
        Double biotin,
        Double caffeine,
        Double calcium,
        Double caloriesFromFat,
        Double chloride,
        Double chromium,
        Double copper,
        Double dietaryFiber,
        Double folate,
        Double folicAcid,
        Double iodine,
        Double iron,
        Double magnesium,
        Double manganese,
        Double molybdenum,
        Double monounsaturatedFat,
        Double niacin,
        Double pantothenicAcid,
        Double phosphorus,
        Double polyunsaturatedFat,
        Double potassium,
        Double protein,
        Double riboflavin,
        Double saturatedFat,
        Double selenium,
        Double sodium,
        Double sugar,
        Double thiamin,
        Double totalCarbohydrate,
        Double totalFat,
        Double transFat,
        Double unsaturatedFat,
        Double vitaminA,
        Double vitaminB12,
        Double vitaminB6,
        Double vitaminC,
        Double vitaminD,
        Double vitaminE,
        Double vitaminK,
        Double water,
        Double zinc
    ) {
        // Runs before any field is assigned. A null meals set therefore throws an exception naming
        // the parameter, and no partly filled object is produced.
        Intrinsics.checkNotNullParameter(meals, "meals");
        this.startTimeMilli = startTimeMilli;
        this.endTimeMilli = endTimeMilli;
        this.meals = meals;
        this.fiber = fiber;
        this.tz = tz;
        this.cholesterol = cholesterol;
        this.calories = calories;
        this.biotin = biotin;
        this.caffeine = caffeine;
        this.calcium = calcium;
        this.caloriesFromFat = caloriesFromFat;
        this.chloride = chloride;
        this.chromium = chromium;
        this.copper = copper;
        this.dietaryFiber = dietaryFiber;
        this.folate = folate;
        this.folicAcid = folicAcid;
        this.iodine = iodine;
        this.iron = iron;
        this.magnesium = magnesium;
        this.manganese = manganese;
        this.molybdenum = molybdenum;
        this.monounsaturatedFat = monounsaturatedFat;
        this.niacin = niacin;
        this.pantothenicAcid = pantothenicAcid;
        this.phosphorus = phosphorus;
        this.polyunsaturatedFat = polyunsaturatedFat;
        this.potassium = potassium;
        this.protein = protein;
        this.riboflavin = riboflavin;
        this.saturatedFat = saturatedFat;
        this.selenium = selenium;
        this.sodium = sodium;
        this.sugar = sugar;
        this.thiamin = thiamin;
        this.totalCarbohydrate = totalCarbohydrate;
        this.totalFat = totalFat;
        this.transFat = transFat;
        this.unsaturatedFat = unsaturatedFat;
        this.vitaminA = vitaminA;
        this.vitaminB12 = vitaminB12;
        this.vitaminB6 = vitaminB6;
        this.vitaminC = vitaminC;
        this.vitaminD = vitaminD;
        this.vitaminE = vitaminE;
        this.vitaminK = vitaminK;
        this.water = water;
        this.zinc = zinc;
    }

    // Default-argument constructor: each bit set in the masks replaces that argument with its default
    public NutritionData(
        long startTimeMilli,
        long endTimeMilli,
        Set<Meal> meals,
        Double fiber,
        int tz,
        Double cholesterol,
        Double calories,
        Double biotin,
        Double caffeine,
        Double calcium,
        Double caloriesFromFat,
        Double chloride,
        Double chromium,
        Double copper,
        Double dietaryFiber,
        Double folate,
        Double folicAcid,
        Double iodine,
        Double iron,
        Double magnesium,
        Double manganese,
        Double molybdenum,
        Double monounsaturatedFat,
        Double niacin,
        Double pantothenicAcid,
        Double phosphorus,
        Double polyunsaturatedFat,
        Double potassium,
        Double protein,
        Double riboflavin,
        Double saturatedFat,
        Double selenium,
        Double sodium,
        Double sugar,
        Double thiamin,
        Double totalCarbohydrate,
        Double totalFat,
        Double transFat,
        Double unsaturatedFat,
        Double vitaminA,
        Double vitaminB12,
        Double vitaminB6,
        Double vitaminC,
        Double vitaminD,
        Double vitaminE,
        Double vitaminK,
        Double water,
        Double zinc,
        int $mask0,
        int $mask1,
        DefaultConstructorMarker $marker) {
        // The masks number the parameters from zero in declaration order: mask0 bit 2^k covers
        // parameter k for k up to 31, and mask1 bit 2^k covers parameter 32 plus k. So fiber,
        // parameter 3, is bit 8; tz, parameter 4, is bit 16; selenium, parameter 31, is
        // Integer.MIN_VALUE; and zinc, parameter 47, is mask1 bit 32768. Bits 1, 2 and 4 of mask0
        // are never read, so the time range and meals always pass through. For example, mask0 = 24
        // with mask1 = 0 gives a null fiber, the SampleDefaults timezone, and every other argument
        // unchanged.
        this(
            startTimeMilli, 
            endTimeMilli, 
            meals, 
            (($mask0 & 8) != 0) ? null : fiber, 
            (($mask0 & 16) != 0) ? SampleDefaults.getTimeZone() : tz, 
            (($mask0 & 32) != 0) ? null : cholesterol, 
            (($mask0 & 64) != 0) ? null : calories, 
            (($mask0 & 128) != 0) ? null : biotin, 
            (($mask0 & 256) != 0) ? null : caffeine, 
            (($mask0 & 512) != 0) ? null : calcium, 
            (($mask0 & 1024) != 0) ? null : caloriesFromFat, 
            (($mask0 & 2048) != 0) ? null : chloride, 
            (($mask0 & 4096) != 0) ? null : chromium, 
            (($mask0 & 8192) != 0) ? null : copper, 
            (($mask0 & 16384) != 0) ? null : dietaryFiber, 
            (($mask0 & 32768) != 0) ? null : folate, 
            (($mask0 & 65536) != 0) ? null : folicAcid, 
            (($mask0 & 131072) != 0) ? null : iodine, 
            (($mask0 & 262144) != 0) ? null : iron, 
            (($mask0 & 524288) != 0) ? null : magnesium, 
            (($mask0 & 1048576) != 0) ? null : manganese, 
            (($mask0 & 2097152) != 0) ? null : molybdenum, 
            (($mask0 & 4194304) != 0) ? null : monounsaturatedFat, 
            (($mask0 & 8388608) != 0) ? null : niacin, 
            (($mask0 & 16777216) != 0) ? null : pantothenicAcid, 
            (($mask0 & 33554432) != 0) ? null : phosphorus, 
            (($mask0 & 67108864) != 0) ? null : polyunsaturatedFat, 
            (($mask0 & 134217728) != 0) ? null : potassium, 
            (($mask0 & 268435456) != 0) ? null : protein, 
            (($mask0 & 536870912) != 0) ? null : riboflavin, 
            (($mask0 & 1073741824) != 0) ? null : saturatedFat, 
            (($mask0 & Integer.MIN_VALUE) != 0) ? null : selenium, 
            (($mask1 & 1) != 0) ? null : sodium, 
            (($mask1 & 2) != 0) ? null : sugar, 
            (($mask1 & 4) != 0) ? null : thiamin, 
            (($mask1 & 8) != 0) ? null : totalCarbohydrate, 
            (($mask1 & 16) != 0) ? null : totalFat, 
            (($mask1 & 32) != 0) ? null : transFat, 
            (($mask1 & 64) != 0) ? null : unsaturatedFat, 
            (($mask1 & 128) != 0) ? null : vitaminA, 
            (($mask1 & 256) != 0) ? null : vitaminB12, 
            (($mask1 & 512) != 0) ? null : vitaminB6, 
            (($mask1 & 1024) != 0) ? null : vitaminC, 
            (($mask1 & 2048) != 0) ? null : vitaminD, 
            (($mask1 & 4096) != 0) ? null : vitaminE, 
            (($mask1 & 8192) != 0) ? null : vitaminK, 
            (($mask1 & 16384) != 0) ? null : water, 
            (($mask1 & 32768) != 0) ? null : zinc);
    }
    
    /**
     * Compares every field in declaration order and returns false at the first mismatch.
     */
    @Override
    public boolean equals(Object other) {
        // Identity shortcut: an instance is equal to itself without any field being read.
        if (this == other) return true;
        // instanceof is false for null, so equals(null) returns false. The class is final, so no
        // subclass can compare differently in the other direction.
        if (!(other instanceof NutritionData)) return false;
        NutritionData that = (NutritionData) other;
        if (startTimeMilli != that.startTimeMilli) return false;
        if (endTimeMilli != that.endTimeMilli) return false;
        // Intrinsics.areEqual is null-safe: it is true when both values are null, and otherwise it
        // calls equals on the first value. For the meals sets this means element-wise Set
        // equality.
        if (!Intrinsics.areEqual(meals, that.meals)) return false;
        // Double.equals compares bit patterns, unlike == on primitive doubles. So two NaN values
        // count as equal, while 0.0 and -0.0 do not.
        if (!Intrinsics.areEqual(fiber, that.fiber)) return false;
        // tz is a primitive int, so == is enough here. Two instances that differ only in timezone
        // are unequal.
        if (tz != that.tz) return false;
        if (!Intrinsics.areEqual(cholesterol, that.cholesterol)) return false;
        if (!Intrinsics.areEqual(calories, that.calories)) return false;
        if (!Intrinsics.areEqual(biotin, that.biotin)) return false;
        if (!Intrinsics.areEqual(caffeine, that.caffeine)) return false;
        if (!Intrinsics.areEqual(calcium, that.calcium)) return false;
        if (!Intrinsics.areEqual(caloriesFromFat, that.caloriesFromFat)) return false;
        if (!Intrinsics.areEqual(chloride, that.chloride)) return false;
        if (!Intrinsics.areEqual(chromium, that.chromium)) return false;
        if (!Intrinsics.areEqual(copper, that.copper)) return false;
        if (!Intrinsics.areEqual(dietaryFiber, that.dietaryFiber)) return false;
        if (!Intrinsics.areEqual(folate, that.folate)) return false;
        if (!Intrinsics.areEqual(folicAcid, that.folicAcid)) return false;
        if (!Intrinsics.areEqual(iodine, that.iodine)) return false;
        if (!Intrinsics.areEqual(iron, that.iron)) return false;
        if (!Intrinsics.areEqual(magnesium, that.magnesium)) return false;
        if (!Intrinsics.areEqual(manganese, that.manganese)) return false;
        if (!Intrinsics.areEqual(molybdenum, that.molybdenum)) return false;
        if (!Intrinsics.areEqual(monounsaturatedFat, that.monounsaturatedFat)) return false;
        if (!Intrinsics.areEqual(niacin, that.niacin)) return false;
        if (!Intrinsics.areEqual(pantothenicAcid, that.pantothenicAcid)) return false;
        if (!Intrinsics.areEqual(phosphorus, that.phosphorus)) return false;
        if (!Intrinsics.areEqual(polyunsaturatedFat, that.polyunsaturatedFat)) return false;
        if (!Intrinsics.areEqual(potassium, that.potassium)) return false;
        if (!Intrinsics.areEqual(protein, that.protein)) return false;
        if (!Intrinsics.areEqual(riboflavin, that.riboflavin)) return false;
        if (!Intrinsics.areEqual(saturatedFat, that.saturatedFat)) return false;
        if (!Intrinsics.areEqual(selenium, that.selenium)) return false;
        if (!Intrinsics.areEqual(sodium, that.sodium)) return false;
        if (!Intrinsics.areEqual(sugar, that.sugar)) return false;
        if (!Intrinsics.areEqual(thiamin, that.thiamin)) return false;
        if (!Intrinsics.areEqual(totalCarbohydrate, that.totalCarbohydrate)) return false;
        if (!Intrinsics.areEqual(totalFat, that.totalFat)) return false;
        if (!Intrinsics.areEqual(transFat, that.transFat)) return false;
        if (!Intrinsics.areEqual(unsaturatedFat, that.unsaturatedFat)) return false;
        if (!Intrinsics.areEqual(vitaminA, that.vitaminA)) return false;
        if (!Intrinsics.areEqual(vitaminB12, that.vitaminB12)) return false;
        if (!Intrinsics.areEqual(vitaminB6, that.vitaminB6)) return false;
        if (!Intrinsics.areEqual(vitaminC, that.vitaminC)) return false;
        if (!Intrinsics.areEqual(vitaminD, that.vitaminD)) return false;
        if (!Intrinsics.areEqual(vitaminE, that.vitaminE)) return false;
        if (!Intrinsics.areEqual(vitaminK, that.vitaminK)) return false;
        if (!Intrinsics.areEqual(water, that.water)) return false;
        if (!Intrinsics.areEqual(zinc, that.zinc)) return false;
        // Reached only when all 48 fields matched.
        return true;
    }
    
    /**
     * Builds a base-31 polynomial hash over the fields equals reads, in the same order. Int
     * overflow simply wraps around.
     */
    @Override
    public int hashCode() {
        int result = 0;
        // Long.hashCode XORs the high 32 bits into the low 32 bits. For startTimeMilli = 1000 the
        // high half is zero, so the term is 1000, and with result starting at 0 this step gives
        // 1000.
        result = result * 31 + Long.hashCode(startTimeMilli);
        result = result * 31 + Long.hashCode(endTimeMilli);
        // No null guard appears here; the constructor's null check on meals is what keeps this
        // call from throwing. By the Set contract, the set's hash is the sum of its elements'
        // hashes.
        result = result * 31 + meals.hashCode();
        // A null nutrient contributes 0, the same as 0.0, whose Double hash is also 0. So a null
        // fiber and a 0.0 fiber hash alike yet remain unequal.
        result = result * 31 + ((fiber == null) ? 0 : fiber.hashCode());
        // Integer.hashCode returns the value itself, so tz enters the sum unchanged.
        result = result * 31 + Integer.hashCode(tz);
        result = result * 31 + ((cholesterol == null) ? 0 : cholesterol.hashCode());
        result = result * 31 + ((calories == null) ? 0 : calories.hashCode());
        result = result * 31 + ((biotin == null) ? 0 : biotin.hashCode());
        result = result * 31 + ((caffeine == null) ? 0 : caffeine.hashCode());
        result = result * 31 + ((calcium == null) ? 0 : calcium.hashCode());
        result = result * 31 + ((caloriesFromFat == null) ? 0 : caloriesFromFat.hashCode());
        result = result * 31 + ((chloride == null) ? 0 : chloride.hashCode());
        result = result * 31 + ((chromium == null) ? 0 : chromium.hashCode());
        result = result * 31 + ((copper == null) ? 0 : copper.hashCode());
        result = result * 31 + ((dietaryFiber == null) ? 0 : dietaryFiber.hashCode());
        result = result * 31 + ((folate == null) ? 0 : folate.hashCode());
        result = result * 31 + ((folicAcid == null) ? 0 : folicAcid.hashCode());
        result = result * 31 + ((iodine == null) ? 0 : iodine.hashCode());
        result = result * 31 + ((iron == null) ? 0 : iron.hashCode());
        result = result * 31 + ((magnesium == null) ? 0 : magnesium.hashCode());
        result = result * 31 + ((manganese == null) ? 0 : manganese.hashCode());
        result = result * 31 + ((molybdenum == null) ? 0 : molybdenum.hashCode());
        result = result * 31 + ((monounsaturatedFat == null) ? 0 : monounsaturatedFat.hashCode());
        result = result * 31 + ((niacin == null) ? 0 : niacin.hashCode());
        result = result * 31 + ((pantothenicAcid == null) ? 0 : pantothenicAcid.hashCode());
        result = result * 31 + ((phosphorus == null) ? 0 : phosphorus.hashCode());
        result = result * 31 + ((polyunsaturatedFat == null) ? 0 : polyunsaturatedFat.hashCode());
        result = result * 31 + ((potassium == null) ? 0 : potassium.hashCode());
        result = result * 31 + ((protein == null) ? 0 : protein.hashCode());
        result = result * 31 + ((riboflavin == null) ? 0 : riboflavin.hashCode());
        result = result * 31 + ((saturatedFat == null) ? 0 : saturatedFat.hashCode());
        result = result * 31 + ((selenium == null) ? 0 : selenium.hashCode());
        result = result * 31 + ((sodium == null) ? 0 : sodium.hashCode());
        result = result * 31 + ((sugar == null) ? 0 : sugar.hashCode());
        result = result * 31 + ((thiamin == null) ? 0 : thiamin.hashCode());
        result = result * 31 + ((totalCarbohydrate == null) ? 0 : totalCarbohydrate.hashCode());
        result = result * 31 + ((totalFat == null) ? 0 : totalFat.hashCode());
        result = result * 31 + ((transFat == null) ? 0 : transFat.hashCode());
        result = result * 31 + ((unsaturatedFat == null) ? 0 : unsaturatedFat.hashCode());
        result = result * 31 + ((vitaminA == null) ? 0 : vitaminA.hashCode());
        result = result * 31 + ((vitaminB12 == null) ? 0 : vitaminB12.hashCode());
        result = result * 31 + ((vitaminB6 == null) ? 0 : vitaminB6.hashCode());
        result = result * 31 + ((vitaminC == null) ? 0 : vitaminC.hashCode());
        result = result * 31 + ((vitaminD == null) ? 0 : vitaminD.hashCode());
        result = result * 31 + ((vitaminE == null) ? 0 : vitaminE.hashCode());
        result = result * 31 + ((vitaminK == null) ? 0 : vitaminK.hashCode());
        result = result * 31 + ((water == null) ? 0 : water.hashCode());
        result = result * 31 + ((zinc == null) ? 0 : zinc.hashCode());
        return result;
    }
    
    /**
     * Lists every field as name=value inside NutritionData(...), in the same order as equals reads
     * them.
     */
    @Override
    public String toString() {
        // String concatenation renders a null Double as null and any other Double through its own
        // toString, such as 12.5. meals appears through the set's toString, so its element order
        // follows the set's iteration order.
        return "NutritionData(" +
            "startTimeMilli=" + startTimeMilli +
            ", endTimeMilli=" + endTimeMilli +
            ", meals=" + meals +
            ", fiber=" + fiber +
            ", tz=" + tz +
            ", cholesterol=" + cholesterol +
            ", calories=" + calories +
            ", biotin=" + biotin +
            ", caffeine=" + caffeine +
            ", calcium=" + calcium +
            ", caloriesFromFat=" + caloriesFromFat +
            ", chloride=" + chloride +
            ", chromium=" + chromium +
            ", copper=" + copper +
            ", dietaryFiber=" + dietaryFiber +
            ", folate=" + folate +
            ", folicAcid=" + folicAcid +
            ", iodine=" + iodine +
            ", iron=" + iron +
            ", magnesium=" + magnesium +
            ", manganese=" + manganese +
            ", molybdenum=" + molybdenum +
            ", monounsaturatedFat=" + monounsaturatedFat +
            ", niacin=" + niacin +
            ", pantothenicAcid=" + pantothenicAcid +
            ", phosphorus=" + phosphorus +
            ", polyunsaturatedFat=" + polyunsaturatedFat +
            ", potassium=" + potassium +
            ", protein=" + protein +
            ", riboflavin=" + riboflavin +
            ", saturatedFat=" + saturatedFat +
            ", selenium=" + selenium +
            ", sodium=" + sodium +
            ", sugar=" + sugar +
            ", thiamin=" + thiamin +
            ", totalCarbohydrate=" + totalCarbohydrate +
            ", totalFat=" + totalFat +
            ", transFat=" + transFat +
            ", unsaturatedFat=" + unsaturatedFat +
            ", vitaminA=" + vitaminA +
            ", vitaminB12=" + vitaminB12 +
            ", vitaminB6=" + vitaminB6 +
            ", vitaminC=" + vitaminC +
            ", vitaminD=" + vitaminD +
            ", vitaminE=" + vitaminE +
            ", vitaminK=" + vitaminK +
            ", water=" + water +
            ", zinc=" + zinc +
        ")";
    }
    
}
