/*
 * Makes radio buttons nested at any depth inside a LinearLayout behave as one exclusive group,
 * where checking one unchecks all others. Buttons are found by a depth-first walk, once from
 * onFinishInflate and again whenever addButtonsForGroup is called. Their order in that walk is the
 * index reported to listeners. Selection made by the user notifies every listener. Selection made
 * through selectButton does not.
 */
package com.zalnolin.dmx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class DMXSettingsRadioGroup extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    /**
     * Each button's position here is its index in the group, in depth-first order of discovery.
     * Each addButtonsForGroup call appends, so a button found by two walks appears twice.
     */
    public final ArrayList<RadioButton> buttons = new ArrayList<>();
    /**
     * A set, so adding the same listener twice has no effect, and listeners are notified in the
     * order they were added.
     */
    public final LinkedHashSet<Listener> listeners = new LinkedHashSet<>();

    /**
     * True only while selectButton runs, so that a programmatic check does not notify listeners.
     */
    public boolean inSelectButton;

    public DMXSettingsRadioGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0, 0);
    }

    public void addButtonsForGroup(ViewGroup group) {
        for (int i = 0, N = group.getChildCount(); i < N; ++i) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton radioButton = (RadioButton)child;
                buttons.add(radioButton);
                radioButton.setOnCheckedChangeListener(this);
            } else if (child instanceof ViewGroup) {
                this.addButtonsForGroup((ViewGroup)child);
            }
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (!(button instanceof RadioButton)) {
            return;
        }

        RadioButton radioButton = (RadioButton)button;

        // Unchecking the other buttons calls back into this method with isChecked false, which
        // does nothing, so the loop does not recurse.
        if (isChecked) {
            for (RadioButton otherButton : buttons) {
                if (otherButton != radioButton) {
                    otherButton.setChecked(false);
                }
            }

            if (!inSelectButton) {
                int index = buttons.indexOf(radioButton);
                // indexOf returns -1 for a button this group never registered. No listener is told
                // about it.
                if (index >= 0) {
                    for (Listener listener : listeners) {
                        listener.selectionDidChange(index);
                    }
                }
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.addButtonsForGroup(this);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Indexes at or past the end are ignored. Checking a button that is already checked fires no
     * change, so nothing at all happens then.
     */
    public void selectButton(int index) {
        inSelectButton = true;
        if (index < buttons.size()) {
            buttons.get(index).setChecked(true);
        }
        inSelectButton = false;
    }

    public interface Listener {

        void selectionDidChange(int index);

    }

}
