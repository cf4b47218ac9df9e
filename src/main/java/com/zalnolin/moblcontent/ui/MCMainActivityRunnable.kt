/*
 * Runs one activity action on whichever thread executes it, chosen by classId. The actions are
 * replacing the root fragment, refreshing launch state, showing the missing-scopes alert, or
 * installing a navigation controller with a home fragment. classId 6 waits one second and then
 * posts classId 7 to the UI thread. Since 7, like any unmatched value, falls through to
 * updateLaunchState at the end, 6 amounts to a delayed launch-state refresh.
 */
package com.zalnolin.moblcontent.ui

import com.syvirex.dmp.R
import com.zalnolin.dmx.DMXHomeFragment
import com.zalnolin.fmslib.FMSLog
import com.zalnolin.fmslib.ui.FMSAlertAction
import com.zalnolin.fmslib.ui.FMSAlertController
import com.zalnolin.fmslib.ui.FMSFragment
import com.zalnolin.fmslib.ui.FMSNavigationController
import com.zalnolin.moblcontent.ui.fragments.MCInitialInstallProgressFragment
import com.zalnolin.moblcontent.ui.fragments.MCInstallationOptionsFragment

import java.util.ArrayList

class MCMainActivityRunnable(private val mainActivity: MCMainActivity, private val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                mainActivity.setRootFragment(MCInstallationOptionsFragment())
                return
            }
            1 -> {
                FMSLog.i("SYVIREXAuthenticationFragment.validateLoginTokenWasSuccessful: updating launch state")
                mainActivity.updateLaunchState()
                return
            }
            2 -> {
                // The alert has a single cancel-style OK action with a null handler.
                FMSAlertController(
                    mainActivity,
                    R.string.dmp_auth0_required_scopes_missing_title,
                    R.string.dmp_auth0_required_scopes_missing_message,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert
                ).apply {
                    actions.add(
                        FMSAlertAction(
                            R.string.fms_ok,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                            null))
                }.run {
                    show()
                }
                return
            }
            3 -> {
                mainActivity.updateLaunchState()
                return
            }
            4 -> {
                mainActivity.setRootFragment(MCInitialInstallProgressFragment())
                return
            }
            5 -> {
                val rootFragment = mainActivity.rootFragment
                // The navigation controller is created once and reused on later runs.
                if (mainActivity.navigationController == null) {
                    mainActivity.navigationController = FMSNavigationController()
                }
                val navigationController = mainActivity.navigationController

                // This is an identity comparison: when the controller is already the root, nothing
                // is rebuilt, so repeated runs do not replace its fragments.
                if (rootFragment !== navigationController) {
                    mainActivity.setRootFragment(navigationController)

                    val fragments = ArrayList<FMSFragment>()
                    fragments.add(DMXHomeFragment())
                    navigationController.fragments = fragments
                    if (fragments.size > 0) {
                        for (fragment in fragments) {
                            // Each fragment gets its navigationController before
                            // getNavigationItem() is called. setToolbarHidden runs once per
                            // fragment, so the last fragment's hidesBottomBarWhenPushed value
                            // wins.
                            fragment.navigationController = navigationController
                            fragment.getNavigationItem()
                            navigationController.setToolbarHidden(fragment.hidesBottomBarWhenPushed())
                        }
                        navigationController.updateBars()
                    }
                }
                return
            }
            6 -> {
                try {
                    // The sleep blocks the executing thread for 1000 ms, so running this case on
                    // the UI thread would freeze the UI for that second. An interruption is
                    // swallowed and the post happens early.
                    Thread.sleep(1000)
                } catch (ignored: Exception) {
                }

                mainActivity.runOnUiThread(MCMainActivityRunnable(mainActivity, 7))
                return
            }
        }
        // This line is reached by classId 7 and any other value without its own case, because
        // every case above returns first.
        mainActivity.updateLaunchState()
    }
}
