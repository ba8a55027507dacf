/*
 * Two instances are equal exactly when their record ids are equal, and hashCode follows the id so
 * equal changes hash alike.
 */
package x0

import kotlin.String

/**
 * Change type for deletion of a single record.
 */
public class DeletionChange(
        private val recordId: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass makes an instance of a subclass unequal to this class.
        if (javaClass != other?.javaClass) return false

        other as DeletionChange

        if (recordId != other.recordId) return false

        return true
    }

    override fun hashCode(): Int {
        return recordId.hashCode()
    }
}
