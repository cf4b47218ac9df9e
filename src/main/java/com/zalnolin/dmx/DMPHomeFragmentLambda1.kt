/*
 * Handles a click on one of the fragment's navigation controls, with the branch fixed by the
 * classId given at construction. Cases 0 to 2 each record a "Navigation Item - clicked" event
 * before acting. Case 0 pushes the bookmarks screen and case 1 pushes the calculator list onto the
 * fragment's navigationController. Case 2 starts the CME flow, and case 3 posts work to the
 * activity's UI thread. Any other id presents the search-language picker.
 */
package com.zalnolin.dmx

import android.app.Activity
import android.view.View
import androidx.work.impl.ProcessorLambda1
import com.syvirex.dmp.R
import com.zalnolin.moblcontent.ui.MCMainActivity
import com.zalnolin.moblcontent.ui.fragments.MCBaseFragment
import com.zalnolin.moblcontent.ui.fragments.MCBookmarksFragment
import com.zalnolin.moblcontent.ui.fragments.MCCalculatorListFragment
import com.zalnolin.moblcontent.ui.fragments.MCSelectSearchLanguageFragment
import io.sentry.DateUtils

class DMPHomeFragmentLambda1(private val fragment: DMPHomeFragment, private val classId: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        // classId never changes after construction, so each listener instance always takes the
        // same branch.
        when ( classId ) {
            0 -> {
                // Every navigation event uses the same keys: affordance is always "app-nav", and
                // only navigate_to changes between branches.
                val map = HashMap<String, Any?>()
                map["affordance"] = "app-nav"
                map["navigate_to"] = "Followed"
                DateUtils.logEvent("Navigation Item - clicked", map)
                val frag = MCBaseFragment.newInstance(MCBookmarksFragment::class.java, null, null)
                fragment.navigationController.push(frag, true)
            }
            1 -> {
                val map = HashMap<String, Any?>()
                map["affordance"] = "app-nav"
                map["navigate_to"] = "Calculators"
                DateUtils.logEvent("Navigation Item - clicked", map)
                fragment.navigationController.push(MCCalculatorListFragment(), true)
            }
            2 -> {
                val map = HashMap<String, Any?>()
                map["affordance"] = "app-nav"
                map["navigate_to"] = "CME"
                DateUtils.logEvent("Navigation Item - clicked", map)
                // This cast throws if the hosting activity is not an MCMainActivity, even though
                // the activity is only used here to read a string resource.
                val homeActivity = fragment.fragmentActivity as MCMainActivity
                val transferUrl = homeActivity.getString(R.string.dmp_transfer_token_url)
                // A null or empty transfer URL skips the background token transfer and starts CME
                // at once with null.
                if (!transferUrl.isNullOrEmpty()) {
                    // the token transfer runs off the main thread
                    Thread(DMPHomeFragmentLambda7(fragment, transferUrl, 0)).start()
                }
                else {
                    fragment.reallyStartCME(null)
                }
            }
            3 -> {
                // The cast is to a nullable type, so a detached fragment gives null and the safe
                // call below does nothing.
                val activity: Activity? = fragment.activity as MCMainActivity?
                activity?.runOnUiThread(ProcessorLambda1(activity, null, false, 2))
            }
            else -> {
                // This branch covers classId 4 and any other value not matched above.
                fragment.present(MCSelectSearchLanguageFragment(), true)
            }
        }
    }
}
