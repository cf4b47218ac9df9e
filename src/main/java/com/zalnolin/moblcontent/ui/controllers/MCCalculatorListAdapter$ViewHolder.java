/*
 * Caches the title view of one calculator list row for recycling.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.widget.TextView;

public final class MCCalculatorListAdapter$ViewHolder {
    public TextView textView;
}
