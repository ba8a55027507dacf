/*
 * Tests the start helpers of CoroutineStartKt against Completion, a continuation that only records
 * the Result it is resumed with. A block's value or thrown exception must end up in that record. A
 * dispatcher that throws on dispatch must have its exception both recorded and rethrown to the
 * caller.
 */
package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class CoroutineStartKtTest {
    /**
     * Dispatchers.Unconfined is the default, so the tests expect result to be set by the time the
     * start call returns and can check it at once.
     */
    class Completion<T>(override val context: CoroutineContext = Dispatchers.Unconfined) : Continuation<T> {
        var result: Result<T>? = null
        override fun resumeWith(result: Result<T>) { this.result = result }
    }

    /**
     * Casts the receiver suspend lambda to the plain function type that the start helper takes,
     * with the receiver first and the continuation second.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> block(f: suspend String.() -> T) = f as (String, Continuation<T>) -> Any?

    @Test
    fun startsBlockAndDeliversResult() {
        val c = Completion<Int>()
        // The receiver "abc" has length 3, so the block returns 3 * 2 = 6.
        CoroutineStartKt.startCoroutineCancellable(block { length * 2 }, "abc", c, null)
        assertEquals(Result.success(6), c.result)
        val u = Completion<Int>()
        CoroutineStartKt.startCoroutine(suspend { 7 }.createCoroutineUnintercepted(u), u)
        assertEquals(Result.success(7), u.result)
    }

    @Test
    fun deliversExceptionToCompletion() {
        val boom = IllegalStateException("boom")
        val c = Completion<Int>()
        CoroutineStartKt.startCoroutineCancellable(block<Int> { throw boom }, "abc", c, null)
        assertSame(boom, c.result!!.exceptionOrNull())
        // a start that fails is delivered too, and rethrown
        val rejected = IllegalStateException("rejected")
        val failing = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = throw rejected
        }
        val f = Completion<Int>(failing)
        assertSame(rejected, assertThrows(IllegalStateException::class.java) {
            CoroutineStartKt.startCoroutineCancellable(block { 1 }, "abc", f, null)
        })
        assertSame(rejected, f.result!!.exceptionOrNull())
    }
}
