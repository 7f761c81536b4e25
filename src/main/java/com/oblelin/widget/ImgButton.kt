/*
 * An image button that dims and shrinks while pressed and springs back when released. Both
 * constructors call init, which builds the press and release animation sets, clears the background
 * and turns on the touch listener. The listener starts the press set on down and the release set
 * on up or cancel.
 */
package com.oblelin.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation

import androidx.appcompat.widget.AppCompatImageButton

class ImgButton : AppCompatImageButton, View.OnTouchListener {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init()
    }

    /**
     * The setter installs this view as its own touch listener, or removes it, so turning this off
     * stops the animations; init sets it to true.
     */
    var enableOpacityOnTouch = false
    set(value) {
        field = value
        if (value) {
            setOnTouchListener(this)
        } else {
            setOnTouchListener(null)
        }
    }

    private val animationIn = AnimationSet(true)
    private val animationOut = AnimationSet(true)
    val ALPHA = 0.7f

    private fun init() {
        var animation = AlphaAnimation(ALPHA, 1.0f)
        animation.duration = 200
        // The pivot sits at half the width and 80% of the height, so the button shrinks toward its
        // lower middle.
        var scaleAnimation = ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.8f)
        scaleAnimation.duration = 200
        scaleAnimation.repeatMode = Animation.RESTART
        scaleAnimation.setInterpolator(context, android.R.anim.overshoot_interpolator)
        animationOut.addAnimation(animation)
        animationOut.addAnimation(scaleAnimation)
        // Keeps the end state of full opacity and full size after the animation finishes.
        animationOut.fillAfter = true

        animation = AlphaAnimation(1.0f, ALPHA)
        animation.duration = 40
        scaleAnimation = ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.8f)
        scaleAnimation.duration = 100
        scaleAnimation.repeatMode = Animation.RESTART
        scaleAnimation.setInterpolator(context, android.R.anim.overshoot_interpolator)
        animationIn.addAnimation(animation)
        animationIn.addAnimation(scaleAnimation)
        // Holds the dimmed, shrunk state until the release set replaces it.
        animationIn.fillAfter = true

        setBackgroundColor(Color.TRANSPARENT)
        enableOpacityOnTouch = true
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        val eventCode = event?.action
        if (eventCode == MotionEvent.ACTION_DOWN) {
            startAnimation(animationIn)
        } else if (eventCode == MotionEvent.ACTION_UP
                || eventCode == MotionEvent.ACTION_CANCEL) {
            startAnimation(animationOut)
        }
        // Returning false lets the event reach the button's normal handling, so clicks still fire.
        return false
    }
}
