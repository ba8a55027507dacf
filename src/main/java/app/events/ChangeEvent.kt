package app.events

import androidx.health.connect.client.records.Record

/**
 * One change read from Health Connect: the id of the record and, for an upsertion, the record itself.
 */
data class ChangeEvent(val recordId: String, val record: Record?)
