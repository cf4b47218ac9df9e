/*
 * Turns seek bar moves into a font size, stores it in the fragment's user settings and applies it
 * to the preview page.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.widget.SeekBar;

import androidx.navigation.NavAction;

import com.google.android.material.datepicker.CalendarStyle;

class MCTextSizeSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    MCTextSizeSettingsFragment fragment;

    MCTextSizeSeekBarListener(MCTextSizeSettingsFragment fragment) {
        this.fragment = fragment;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each step adds 2pt from a base of 12, so progress 0 gives 12 and progress 3 gives 18.
        // This is the inverse of the fragment's starting progress.
        int fontSize = 12 + progress * 2;
        CalendarStyle userSettings = fragment.mUserSettings;
        ((NavAction) userSettings.day).set(fontSize);
        // Calls the page's setFontSize function so the preview updates without reloading.
        fragment.mExampleWebView.evaluateJavascript("setFontSize(" + fontSize + ");", null);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
