package com.zalnolin.dmx

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

// classId 0 leaves the view at wrap_content height after expanding, any other value hides it after collapsing
class DMPHomeFragmentClosure3(private val view: LinearLayout, private val classId: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animator: Animator) {
        when (this.classId) {
            // -2 is WRAP_CONTENT, so after expanding, the view sizes to its content instead of the
            // animated height.
            0 -> view.layoutParams.height = -2
            else -> {
                val layoutParams: ViewGroup.LayoutParams = view.layoutParams
                // Hidden and zeroed so a collapsed view takes no space.
                view.visibility = View.GONE
                layoutParams.height = 0
            }
        }
    }
}
