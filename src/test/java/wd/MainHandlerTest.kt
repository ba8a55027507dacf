/*
 * Checks that mainDispatcher queues a launched coroutine on the Robolectric main looper, and that
 * idling the looper then runs it on that looper's thread.
 */
package wd

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainHandlerTest {
    @Test
    fun mainDispatcherRunsCoroutineOnMainLooper() {
        var ranOn: Thread? = null
        CoroutineScope(mainDispatcher!!).launch { ranOn = Thread.currentThread() }
        assertNull(ranOn) // posted to the looper, not run in place
        // Robolectric's paused main looper runs queued tasks only when idled, so the launch body
        // runs here.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper().thread, ranOn)
    }
}
