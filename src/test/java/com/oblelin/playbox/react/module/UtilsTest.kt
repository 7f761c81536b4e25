package com.oblelin.playbox.react.module

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = ReactApplicationContext(app)
    private val utils = Utils(context)

    @Test
    fun openVideoStartsAVideoViewerInANewTask() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // onHostResume makes this activity the context's current one; the second test leaves this
        // step out on purpose.
        context.onHostResume(activity)
        utils.openVideo("file:///x.mp4")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("file:///x.mp4"), intent.data)
        assertEquals("video/*", intent.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun withoutACurrentActivityNothingStarts() {
        utils.openVideo("file:///x.mp4")
        // Checked on the application shadow, since there is no activity to start anything from.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
