/*
 * Checks that DeletionChange and UpsertionChange compare and hash by value: equal arguments give
 * equal objects with equal hashes, while different arguments or different kinds of change are
 * unequal.
 */
package x0

import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChangeTest {
    /**
     * Every call builds a new StepsRecord over the first minute after the epoch, differing only in
     * count.
     */
    private fun steps(count: Long) =
        StepsRecord(Instant.EPOCH, null, Instant.EPOCH.plusSeconds(60), null, count, Metadata.manualEntry())

    @Test
    fun changesAreEqualByTheirValue() {
        assertEquals(DeletionChange("a"), DeletionChange("a"))
        assertEquals(DeletionChange("a").hashCode(), DeletionChange("a").hashCode())
        assertNotEquals(DeletionChange("a"), DeletionChange("b"))
        // These are two separate record instances, so this passes only if equality looks past
        // identity.
        assertEquals(UpsertionChange(steps(5)), UpsertionChange(steps(5)))
        assertEquals(UpsertionChange(steps(5)).hashCode(), UpsertionChange(steps(5)).hashCode())
        assertNotEquals(UpsertionChange(steps(5)), UpsertionChange(steps(6)))
        assertNotEquals(DeletionChange("a"), UpsertionChange(steps(5)))
    }
}
