/*
 * Reacts to a toggle on the fragment's changes screen. For classId 0, the toggle is forwarded to
 * onFollowedSwitchValueChanged. For any other id, the practice-changing-only choice is saved to
 * preferences, the adapter's list is rebuilt from its filtered or full source, and the empty
 * message and filter description are updated.
 */
package com.zalnolin.dmx

import android.view.View
import android.widget.CompoundButton
import androidx.core.view.setPreferenceBoolean
import com.syvirex.dmp.R

class DMPHomeFragmentLambda4(private val fragment: DMPHomeFragment, private val classId: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, ppcOnly: Boolean) {
        when ( classId ) {
            0 -> fragment.onFollowedSwitchValueChanged(ppcOnly)
            else -> {
                setPreferenceBoolean("fms_preferences", "showPracticeChangingAlertsOnly", ppcOnly)
                val changesAdapter:DMPChangesListAdapter = fragment.changesListView.adapter as DMPChangesListAdapter
                changesAdapter.ppcOnly = ppcOnly
                if (ppcOnly == true)
                    // A copy is assigned, so later edits to changesList leave the source lists
                    // untouched.
                    changesAdapter.changesList = ArrayList(changesAdapter.changesFilteredList)
                else
                    changesAdapter.changesList = ArrayList(changesAdapter.changesFullList)
                changesAdapter.notifyDataSetChanged()
                // The list is shown by default; the empty message replaces it only when
                // followedOnly is set and no items remain.
                fragment.changesListView.visibility = View.VISIBLE
                fragment.changesListEmpty.visibility = View.INVISIBLE
                if ( (changesAdapter.followedOnly == true) && (changesAdapter.changesList.size == 0)) {
                    fragment.changesListEmpty.visibility = View.VISIBLE
                    fragment.changesListView.visibility = View.INVISIBLE
                    if ( ppcOnly == true )
                        // The empty message differs depending on whether the practice-changing
                        // filter is on.
                        fragment.changesListEmpty.setText(R.string.changes_no_filtered_ppc_alerts)
                    else
                        fragment.changesListEmpty.setText(R.string.changes_no_filtered_alerts)
                }
                fragment.updateFilterDescription()
            }
        }
    }
}
