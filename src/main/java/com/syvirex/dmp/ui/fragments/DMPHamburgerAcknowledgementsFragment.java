/*
 * Builds the acknowledgements list at runtime from a string array of alternating titles and URLs.
 * Each pair becomes a 44dp tappable text row followed by a 1dp separator. Tapping a row opens its
 * URL in a Custom Tab with the app's primary colour on the toolbar. The close button hands off to
 * the main activity's hamburger close handling instead of dismissing this fragment itself.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.List;

public class DMPHamburgerAcknowledgementsFragment extends DMPBaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.hamburger_acknowledgements_layout, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();

        LinearLayout layout = view.findViewById(R.id.acknowledgementsLayout);
        // Entries come in pairs: title followed by its URL
        String[] entries = getResources().getStringArray(R.array.hamburger_acknowledgements);

        // Steps two at a time, so the array must have an even length, or entries[i + 1] runs past
        // the end. For example, six entries make three rows.
        for (int i = 0; i < entries.length; i += 2)
        {
            final String title = entries[i];
            final String url = entries[i + 1];

            FMSTextView textView = new FMSTextView(activity);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.fmsTextColor));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setText(title);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // Sizes are given in dp and converted to pixels: rows are 44dp high, with 10dp margins
            // on the left and on the right.
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, FMSDevice.dpToPx(activity, 44));
            params.leftMargin = FMSDevice.dpToPx(activity, 10);
            params.rightMargin = params.leftMargin;
            textView.setLayoutParams(params);

            // Each listener captures its own url, so every row opens its own link.
            textView.setOnClickListener((v) ->
            {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(getResources().getColor(R.color.dmpPrimaryColor));
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(activity, Uri.parse(url));
            });

            layout.addView(textView);

            View separator = new View(activity);
            // A separator follows every row, including the last one.
            separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, FMSDevice.dpToPx(activity, 1)));
            separator.setBackgroundColor(getResources().getColor(R.color.fmsSeparatorColor));
            layout.addView(separator);
        }

        // The heading is set on the navigation item, not on a navigation bar view.
        getNavigationItem().setTitle(getString(R.string.hamburger_acknowledgements_heading));
    }

    @Override
    public List<FMSBarButtonItem> getRightItems()
    {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();

        rightItems.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                // Closing goes through the activity's hamburger handler, and nothing happens if
                // the fragment is detached.
                DMPMainActivity act = (DMPMainActivity) getActivity();
                if (act != null)
                {
                    act.handleHamburgerClose();
                }
            }
        }));

        return rightItems;
    }

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        return true;
    }

}
