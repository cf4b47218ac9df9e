/*
 * Acknowledgements screen built at runtime from a string array resource. onViewCreated reads the
 * array as title and url pairs and, for each pair, appends a tappable text row and a thin
 * separator to acknowledgementsLayout. Tapping a row opens its url through
 * MCUtilities.launchInAppBrowser, tinted with the primary colour. The close bar button calls
 * handleHamburgerClose on the main activity.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCUtilities;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.google.android.gms.common.api.internal.zabu;

import java.util.ArrayList;
import java.util.List;

public class MCHamburgerAcknowledgementsFragment extends MCBaseFragment {

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> rightItems = new ArrayList<>();
        rightItems.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                MCMainActivity mainActivity = (MCMainActivity) getActivity();
                mainActivity.handleHamburgerClose();
            }
        }));
        return rightItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.hamburger_acknowledgements_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.acknowledgementsLayout);
        // Entries come in pairs: title followed by its url
        String[] values = getResources().getStringArray(R.array.hamburger_acknowledgements);

        // Steps by two so values[i] is always a title and values[i+1] its url. The array needs an
        // even length, since an odd one would make the last values[i+1] read past the end. For
        // example, six strings give three rows and six added children: a row, then a separator,
        // each time.
        for (int i=0; i<values.length; i+=2) {
            String title = values[i];
            String url = values[i+1];

            // Rows are built in code rather than inflated: 14dp text, vertically centred, full
            // width, 44dp tall, with 10dp side margins.
            FMSTextView textView = new FMSTextView(activity, null);
            textView.setTextColor(ContextCompat.getColor(activity, R.color.fmsTextColor));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setText(title);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NavUtils.dpToPx(activity, 44));
            params.leftMargin = params.rightMargin = NavUtils.dpToPx(activity, 10);
            textView.setLayoutParams(params);
            // The listener captures this iteration's url, so each row opens its own link; it looks
            // the activity up again on click rather than reusing the activity local.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MCUtilities.launchInAppBrowser(MCHamburgerAcknowledgementsFragment.this.getActivity(), url, ContextCompat.getColor(MCHamburgerAcknowledgementsFragment.this.getActivity(), R.color.dmpPrimaryColor));
                }
            });

            linearLayout.addView(textView);

            View separator = new View(activity);
            separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NavUtils.dpToPx(activity, 1)));
            // A separator follows every row, including the last one.
            separator.setBackgroundColor(getResources().getColor(R.color.fmsSeparatorColor));

            linearLayout.addView(separator);
        }


        zabu navigationItem = getNavigationItem();
        navigationItem.setTitle(getString(R.string.hamburger_acknowledgements_heading));
    }
}
