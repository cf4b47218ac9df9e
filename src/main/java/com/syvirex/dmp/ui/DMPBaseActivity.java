/*
 * Abstract FMSFragmentActivity subclass whose onStart override only calls the superclass.
 */
package com.syvirex.dmp.ui;

import com.zalnolin.fmslib.ui.FMSFragmentActivity;

public abstract class DMPBaseActivity extends FMSFragmentActivity {


    @Override
    protected void onStart() {
        super.onStart();
    }
}
