/*
 * Caches the title view of one history row for recycling.
 */
package com.zalnolin.moblcontent.ui.controllers;

import com.zalnolin.fmslib.ui.FMSTextView;

public final class MCHistoryAdapter$ViewHolder {
    public FMSTextView titleView;
}
