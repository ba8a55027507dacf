/*
 * Builds MainActivity under Robolectric and takes it through create, start and resume. The
 * lifecycle monitor must then report it as RESUMED, which fails if startup throws or stops early.
 */
package com.example.newu_v2_native

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun appStarts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity))
    }
}
