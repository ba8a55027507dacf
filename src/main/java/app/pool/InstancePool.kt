/*
 * A fixed-capacity pool backed by an array stack: release pushes an instance and acquire pops the
 * most recently released one, returning null when empty.
 */
package app.pool

import androidx.core.util.Pools

open class InstancePool<T : Any>(maxSize: Int) : Pools.Pool<T> {
    init {
        require(maxSize > 0) { "The max pool size must be > 0" }
    }

    private val items: Array<Any?> = arrayOfNulls(maxSize)
    private var size = 0

    private fun contains(item: T): Boolean {
        for (i in 0 until size) {
            if (items[i] === item) {
                return true
            }
        }
        return false
    }

    override fun release(instance: T): Boolean {
        // The identity scan costs O(size) per call and throws IllegalStateException for an
        // instance that is already pooled.
        check(!contains(instance)) { "Already in the pool!" }

        return if (size < items.size) {
            items[size++] = instance

            true
        } else {
            false
        }
    }

    override fun acquire(): T? {
        if (size > 0) {
            val last = items[--size]
            @Suppress("UNCHECKED_CAST")
            return (last as T).also {
                // Clearing the slot drops the pool's reference to the instance it hands out.
                items[size] = null
            }
        }

        return null
    }
}
