package com.zalnolin.fmslib;

import android.text.TextWatcher;

/**
 * A TextWatcher that only needs afterTextChanged(Editable), so it can be written as a lambda.
 */
public interface FMSTextChangedListener extends TextWatcher {
    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
