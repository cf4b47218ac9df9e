package com.zalnolin.fmslib;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that only needs the changed text: override onTextChanged(Editable) or afterTextChanged.
 */
public abstract class FMSTextChangedListener implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        onTextChanged(editable);
    }

    public void onTextChanged(Editable editable) {
    }
}
