/*
 * Handles a click using a listener and a target whose real types depend on classId. Each branch
 * casts both values to the types it needs, so an instance built with a mismatched pair throws
 * ClassCastException when clicked. Case 0 opens the drug list and case 1 starts sign-in with a
 * login hint. Case 2 animates the changes-settings panel open or closed, and case 3 shuts down an
 * alert and its speech recognizer. The last branch fills the search box from a tapped row and
 * opens the results.
 */
package com.zalnolin.dmx

import android.animation.ValueAnimator
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.TextView
import com.syvirex.dmp.R
import com.zalnolin.fmslib.ui.FMSAlertController
import com.zalnolin.moblcontent.ui.MCMainActivity
import com.zalnolin.moblcontent.ui.fragments.MCBaseFragment
import com.zalnolin.moblcontent.ui.fragments.MCDrugListFragment
import com.zalnolin.moblcontent.ui.fragments.MCSearchInputFragment
import io.sentry.DateUtils

class DMPHomeFragmentLambda2(private val listener: View.OnCreateContextMenuListener, private val target: Any?, private val classId: Int) :
    View.OnClickListener {

    override fun onClick(v: View) {
        when ( classId ) {
            0 -> {
                // In this branch the target is the content id, which goes into the "contentId"
                // argument.
                val fragment = listener as DMPHomeFragment
                val identifier = target as String
                val map = HashMap<String, Any?>()
                map["affordance"] = "app-nav"
                map["navigate_to"] = "Drugs A\u2013Z"
                DateUtils.logEvent("Navigation Item - clicked", map)
                // The list's "identifier" comes from a string resource, separate from the target
                // id passed as contentId.
                val listId = fragment.getString(R.string.uuid_home_button_drug_list)
                val args = Bundle().apply {
                    putString("identifier", listId)
                    putString("title", "Drugs A\u2013Z")
                    putString("pubtype", "drug")
                    putString("contentId", identifier)
                }
                val frag = MCBaseFragment.newInstance(MCDrugListFragment::class.java, "Drugs A\u2013Z", args)
                fragment.navigationController.push(frag, true)
            }
            1 -> {
                // The hint is stored on the tab before auth0WebAuth is called, so the tab keeps
                // the value it signed in with.
                val currTab = listener as DMPAuth0SignInTabFragment
                currTab.loginHint = target as String
                currTab.auth0WebAuth(currTab.loginHint)
            }
            2 -> {
                val fragment = listener as DMPHomeFragment
                val mainActivity = target as MCMainActivity?
                fragment.changesSettingsOpen = !fragment.changesSettingsOpen
                if ( fragment.changesSettingsOpen == true ) {
                    // expand the settings panel from zero height
                    var animation =
                        AnimationUtils.loadAnimation(mainActivity, R.anim.dmp_changes_open_settings)
                    fragment.changesSettingsImage!!.startAnimation(animation)
                    // Measuring gives the panel's full content height, which becomes the target
                    // before the panel is collapsed.
                    fragment.changesViewToggleContainer!!.measure(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // This local target shadows the constructor's target within the block.
                    val target = fragment.changesViewToggleContainer!!.measuredHeight
                    // The panel is set to zero height and made visible, so the expansion starts
                    // from collapsed.
                    fragment.changesViewToggleContainer!!.layoutParams.height = 0
                    fragment.changesViewToggleContainer!!.visibility = View.VISIBLE
                    // The animator only drives timing; the update listener computes the height
                    // from animatedFraction and target, not from the animated value.
                    val valueAnimator = ValueAnimator.ofInt(fragment.changesViewToggleContainer!!.measuredHeight, target)
                    valueAnimator.interpolator = AccelerateInterpolator()
                    valueAnimator.duration = 400
                    // Mode 1 grows the height: with a target of 200 and a fraction of 0.5, the
                    // height is 100.
                    valueAnimator.addUpdateListener ( DMPHomeHeightAnimatorListener(fragment.changesViewToggleContainer!!, target, 1) )
                    // The end listener gets mode 0 here and mode 1 in the collapse branch.
                    valueAnimator.addListener ( DMPHomeFragmentClosure3(fragment.changesViewToggleContainer!!, 0 ) )
                    valueAnimator.start()
                }
                else {
                    // collapse the settings panel from its full height
                    val animation =
                        AnimationUtils.loadAnimation(mainActivity, R.anim.dmp_changes_close_settings)
                    fragment.changesSettingsImage!!.startAnimation(animation)
                    fragment.changesViewToggleContainer!!.measure(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    val target = fragment.changesViewToggleContainer!!.measuredHeight
                    // The panel is pinned at full height before the shrink starts.
                    fragment.changesViewToggleContainer!!.layoutParams.height = target
                    fragment.changesViewToggleContainer!!.visibility = View.VISIBLE
                    val valueAnimator = ValueAnimator.ofInt(fragment.changesViewToggleContainer!!.measuredHeight, target)
                    valueAnimator.interpolator = AccelerateInterpolator()
                    valueAnimator.duration = 400
                    // Mode 0 shrinks the height: with a target of 200 and a fraction of 0.25, the
                    // height is 150.
                    valueAnimator.addUpdateListener( DMPHomeHeightAnimatorListener(fragment.changesViewToggleContainer!!, target, 0) )
                    valueAnimator.addListener ( DMPHomeFragmentClosure3(fragment.changesViewToggleContainer!!, 1 ) )
                    valueAnimator.start()
                }
            }
            3 -> {
                val alertC = listener as FMSAlertController
                val recognizer = target as SpeechRecognizer
                // The alert is dismissed first; the recognizer is then stopped and destroyed, so
                // it cannot be used again.
                alertC.dismiss()
                recognizer.stopListening()
                recognizer.destroy()
            }
            else -> {
                val fragment = listener as MCSearchInputFragment
                // The target is the tapped row view, and this local v shadows the click parameter.
                val v = target as View
                val resultString = v.findViewById<TextView>(R.id.list_item)
                // Rows with empty text are ignored, and no event is recorded for them.
                if (resultString.text.toString().length > 0) {
                    // The box's previous text is captured before setText replaces it, and is
                    // passed as the first argument to openSearchResults.
                    val autoFill: String? = fragment.mSearchEditText.text.toString()
                    fragment.mSearchEditText.setText( resultString.text.toString() )
                    val map = HashMap<String, Any?>()
                    map["affordance"] = "search-for"
                    map["search_term"] = resultString.text.toString()
                    DateUtils.logEvent("Search - initiated", map)
                    fragment.openSearchResults(autoFill, resultString.text.toString(), "search-for")
                }
            }
        }
    }
}
