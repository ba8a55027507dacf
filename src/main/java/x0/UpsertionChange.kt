/*
 * Wraps one Health Connect record as an upsert change. equals and hashCode delegate to the record,
 * so two changes match exactly when Record's own equals does.
 */
package x0

import androidx.health.connect.client.records.Record

/**
 * Change type for upsert/update of a single data record.
 */
public class UpsertionChange(
        private val record: Record
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as UpsertionChange

        if (record != other.record) return false

        return true
    }

    override fun hashCode(): Int {
        return record.hashCode()
    }
}
