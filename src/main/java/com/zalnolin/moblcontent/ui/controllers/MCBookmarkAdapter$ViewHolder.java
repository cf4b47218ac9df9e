/*
 * Caches one bookmark row's title and remove views, stored in the row's tag.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.widget.ImageView;

import com.zalnolin.fmslib.ui.FMSTextView;

public final class MCBookmarkAdapter$ViewHolder {
     public FMSTextView titleView;             
     public ImageView removeView;
}
