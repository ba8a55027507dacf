package models

/**
 * What a read hands back: a failure, a webhook reference, or the normalised data.
 */
open class DataPayload

class FailedPayload(val error: String?) : DataPayload()

class WebhookPayload(val reference: String?) : DataPayload()

/**
 * The normalisation endpoint's answer: the data type and the normalised items.
 */
open class TerraDataPayload(val type: String? = null, val data: List<Map<String, Any?>>? = null) : DataPayload()

class TerraActivityDataPayload : TerraDataPayload()

class TerraBodyDataPayload : TerraDataPayload()

class TerraDailyDataPayload : TerraDataPayload()

class TerraNutritionDataPayload : TerraDataPayload()

class TerraSleepDataPayload : TerraDataPayload()
