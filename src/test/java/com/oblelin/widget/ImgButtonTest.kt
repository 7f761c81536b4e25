/*
 * Tests ImgButton's touch feedback: ACTION_DOWN starts an AnimationSet whose first animation lasts
 * 40 ms, ACTION_UP or ACTION_CANCEL replaces it with a 200 ms one, and with enableOpacityOnTouch
 * off no animation is set.
 */
package com.oblelin.widget

import android.os.SystemClock
import android.view.MotionEvent
import android.view.animation.AnimationSet
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImgButtonTest {
    private val button = ImgButton(RuntimeEnvironment.getApplication())

    private fun touch(action: Int) {
        val now = SystemClock.uptimeMillis()
        // A single-pointer event at (1,1) with equal down and event times, dispatched through the
        // button's normal touch handling.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
    }

    // the pressed fade lasts 40 ms, the release fade 200 ms
    private fun fadeDuration() = (button.animation as AnimationSet).animations[0].duration

    @Test
    fun pressAndReleaseStartTheirAnimations() {
        touch(MotionEvent.ACTION_DOWN)
        assertEquals(40L, fadeDuration())
        touch(MotionEvent.ACTION_UP)
        assertEquals(200L, fadeDuration())
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_CANCEL)
        // Cancel is handled like a release.
        assertEquals(200L, fadeDuration())
    }

    @Test
    fun withoutOpacityOnTouchNoAnimationStarts() {
        button.enableOpacityOnTouch = false
        touch(MotionEvent.ACTION_DOWN)
        assertNull(button.animation)
    }
}
