/*
 * Holds the child views of one image-result row, two thumbnail and title pairs plus a progress
 * bar, and is kept as the row's tag.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalnolin.fmslib.ui.FMSTextView;

public final class ViewHolder {
    public ImageView imgView1;
    public ImageView imgView2;
    public ProgressBar progressBar;
    public FMSTextView textView1;
    public FMSTextView textView2;
}
