/*
 * Posts DMPHomeFragmentLambda8 to the activity's UI thread; classId 0 passes mode 1, and any other
 * id passes mode 0.
 */
package com.zalnolin.dmx

import com.zalnolin.moblcontent.ui.MCMainActivity

class DMPHomeFragmentLambda5(private val classId: Int, private val fragment: DMPHomeFragment, private val activity: MCMainActivity) :
    Runnable {
    override fun run() {
        when ( classId ) {
            0 -> activity.runOnUiThread(DMPHomeFragmentLambda8(fragment, 1 ))
            else -> activity.runOnUiThread(DMPHomeFragmentLambda8(fragment, 0))
        }
    }
}
