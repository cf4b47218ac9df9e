package com.zalnolin.dmx

// classId 0 only stops the refresh indicator, any other value also reloads the updates list
class DMPHomeFragmentLambda8(private val fragment: DMPHomeFragment, private val classId: Int) : Runnable {
    override fun run() {
        when (this.classId) {
            0 -> fragment.swipeContainer.isRefreshing = false
            else -> {
                val dMPChangesListAdapter: DMPChangesListAdapter = fragment.changesListView.adapter as DMPChangesListAdapter
                dMPChangesListAdapter.myUpdatesList = fragment.getListHistoryAndBookMarks()
                // Reapplies the current followed-only filter to the freshly loaded list.
                fragment.onFollowedSwitchValueChanged(dMPChangesListAdapter.followedOnly)
                // Cleared last so the indicator stays until the list is rebuilt.
                fragment.swipeContainer.isRefreshing = false
            }
        }
    }
}
