/*
 * Checks that InstancePool works as a bounded last-in-first-out store of spare instances. release
 * pushes an instance and returns false once the pool is full, and acquire pops the newest instance
 * or gives null when the pool is empty. Releasing the same instance twice throws
 * IllegalStateException, and a size of zero throws IllegalArgumentException.
 */
package app.pool

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class InstancePoolTest {
    @Test
    fun handsBackReleasedInstancesLastInFirstOut() {
        val pool = InstancePool<Any>(2)
        val a = Any()
        val b = Any()
        assertTrue(pool.release(a))
        assertTrue(pool.release(b))
        assertSame(b, pool.acquire())
        assertSame(a, pool.acquire())
        // Both slots have been taken, so acquire gives null rather than making a new instance.
        assertNull(pool.acquire())
        // a handed-out instance may come back
        assertTrue(pool.release(a))
        assertSame(a, pool.acquire())
    }

    @Test
    fun keepsNonePastItsSize() {
        val pool = InstancePool<Any>(1)
        val kept = Any()
        assertTrue(pool.release(kept))
        // The single slot already holds kept, so this release is refused and the instance is not
        // stored.
        assertFalse(pool.release(Any()))
        assertSame(kept, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun rejectsSecondReleaseAndSizeBelowOne() {
        val pool = InstancePool<Any>(3)
        val a = Any()
        pool.release(a)
        assertThrows(IllegalStateException::class.java) { pool.release(a) }
        // equal but distinct instances are different instances
        assertTrue(pool.release(String(charArrayOf('x'))))
        assertTrue(pool.release(String(charArrayOf('x'))))
        assertThrows(IllegalArgumentException::class.java) { InstancePool<Any>(0) }
    }
}
