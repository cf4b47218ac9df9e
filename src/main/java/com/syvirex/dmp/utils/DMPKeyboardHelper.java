/*
 * Shows or hides the soft keyboard through the InputMethodManager obtained from the given context.
 */
package com.syvirex.dmp.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class DMPKeyboardHelper {

    public static void hideVirtualKeyboard(Context ctx, View view) {

        InputMethodManager imm;
        imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard shown with SHOW_FORCED in place; the view only
        // supplies its window token.
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void showVirtualKeyboard(Context ctx, View view) {

        InputMethodManager imm;
        imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not user-initiated; the view normally needs focus for
        // it to take effect.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
