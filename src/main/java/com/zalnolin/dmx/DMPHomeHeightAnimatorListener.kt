/*
 * Sets a LinearLayout's height from the animator's progress, so the animator's own values are
 * ignored. classId 0 shrinks the layout from measuredHeight toward zero, and any other id grows
 * it.
 */
package com.zalnolin.dmx

import android.animation.ValueAnimator
import android.widget.LinearLayout

class DMPHomeHeightAnimatorListener(private val view: LinearLayout, private val measuredHeight: Int, private val classId: Int)
    : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when ( classId ) {
            0 -> {
                val params = view.layoutParams
                // With measuredHeight 300 at fraction 0.4, the height is 180; reassigning
                // layoutParams makes the view lay out again.
                params.height = (measuredHeight * (1.0f - animation.animatedFraction)).toInt()
                view.layoutParams = params
            }
            else -> {
                val params = view.layoutParams
                params.height = (measuredHeight * animation.animatedFraction).toInt()
                view.layoutParams = params
            }
        }
    }
}
