/*
 * Shows the current search population as an icon and a label, and lets a handler change it.
 * updateAndNotify writes the setting, redraws the item from it, then posts a change notification.
 * update reads the stored value back instead of taking an argument, so the write has to come
 * first.
 */
package com.zalnolin.moblcontent.ui.controls;

import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSNotification;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

public class MCPopulationSearchResultListItem extends LinearLayout {

    /**
     * Both views must be assigned before update runs, since update writes to each of them.
     */
    public ImageView imageView;
    public FMSTextView textView;

    public MCPopulationSearchResultListItem(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
    }

    // Stores the chosen population, refreshes the item and broadcasts the change
    public static void updateAndNotify(MCPopulationSearchResultListItem item, String searchPopulation) {
        DMPUserSettings.getInstance().setSearchPopulation(searchPopulation);
        item.update();
        // Posted last, so observers that read DMPUserSettings see the new value; the notification
        // carries no object and no user info.
        FMSNotificationCenter.getInstance()
                .postNotification(new FMSNotification("MCPopulationSearchResultListItem.searchPopulationDidChange", null, null));
    }

    public final void update() {
        String searchPopulation = DMPUserSettings.getInstance().getSearchPopulation();
        int imageResource = R.drawable.dmx_filter_both;
        int stringResource = R.string.dmx_filter_population_both;
        // Starts from the both-populations icon and label, and only "adult" and "pediatric"
        // replace them, so the empty string or any other value shows both. getSearchPopulation
        // must not return null, because a switch on a string throws on null.
        switch (searchPopulation) {
            case "adult":
                imageResource = R.drawable.dmx_filter_adult;
                stringResource = R.string.dmx_filter_population_adult;
                break;
            case "pediatric":
                imageResource = R.drawable.dmx_filter_peds;
                stringResource = R.string.dmx_filter_population_peds;
                break;
        }
        Drawable image = getResources().getDrawable(imageResource);
        imageView.setImageDrawable(image);
        textView.setText(stringResource);
    }
}
