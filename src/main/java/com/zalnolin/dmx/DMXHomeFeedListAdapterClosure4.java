/*
 * Handles a click by logging an analytics event, then asking the adapter's fragment to load the
 * document for the stored id, anchor and title.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import android.view.View;


import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.syvirex.dmp.data.DMPChangesDatabase;

public final class DMXHomeFeedListAdapterClosure4 extends FMSDebouncingOnClickListener {
  /**
   * All four values are fixed at construction and read only when a click arrives.
   */
  public final DMXHomeFeedListAdapter adapter;
  public final String syvirexId;
  public final DMPChangesDatabase.Change change;
  public final String finalTitle;

  public DMXHomeFeedListAdapterClosure4(final DMXHomeFeedListAdapter adapter, String syvirexId, DMPChangesDatabase.Change change, String finalTitle) {
    super();
    this.adapter = adapter;
    this.syvirexId = syvirexId;
    this.change = change;
    this.finalTitle = finalTitle;

  }

  @Override
  public final void doClick(final View view) {
    DMPAmplitudeAnalytics.logEvent("Recent Alert - selected", null);
    // The anchor gets a leading '#', so anchor "intro" is passed as "#intro".
    adapter.fragment.loadDocumentFromUpdate(this.syvirexId, "#" + this.change.anchor, this.finalTitle);
  }
}
