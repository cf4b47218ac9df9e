/*
 * Reacts to a tap on any of the fragment's five rating views by selecting only that view,
 * colouring it white and the rest with the given colour, and storing its one-based position as the
 * rating.
 */
package com.zalnolin.dmx;

import android.graphics.Color;
import android.view.View;

final class RatingClickListener implements View.OnClickListener {
    private final DMXSettingsFeedbackFragment owner;
    private final int color;

    RatingClickListener(DMXSettingsFeedbackFragment owner, int activeColor) {
        this.owner = owner;
        this.color = activeColor;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < 5; i++) {
            // Reference comparison: tapping ratings[2] sets appRating to 3; a view outside the
            // array deselects all and leaves appRating unchanged.
            boolean selected = (owner.ratings[i] == v);
            owner.ratings[i].setSelected(selected);
            owner.ratings[i].setTextColor(selected ? Color.WHITE : color);
            if (selected) {
                owner.appRating = i + 1;
            }
        }
    }
}
