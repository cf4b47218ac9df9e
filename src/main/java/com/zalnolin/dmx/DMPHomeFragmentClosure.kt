package com.zalnolin.dmx

import androidx.work.impl.ProcessorLambda1
import com.zalnolin.fmslib.FMSCompoundDrawableClickListener
import com.zalnolin.moblcontent.ui.MCMainActivity
import io.sentry.HubLambda2

class DMPHomeFragmentClosure(private val fragment: DMPHomeFragment, private val activity: MCMainActivity) : FMSCompoundDrawableClickListener() {
    override fun onDrawableClick(i: Int) {
        // Drawable index 2 opens voice search, any other one is handled on the UI thread
        if (i != 2) {
            (fragment.activity as MCMainActivity?)?.runOnUiThread(ProcessorLambda1(fragment.activity as MCMainActivity?, null, false, 2))
            return
        }
        activity.showVoiceSearchAlert(fragment.rootView, HubLambda2(3, this))
    }
}
