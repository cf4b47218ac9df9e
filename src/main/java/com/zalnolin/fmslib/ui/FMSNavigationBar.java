package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDevice;

import java.util.List;

/**
 * The bar at the top of a screen: bar button items on the left and right, and a title
 * (or a custom title view) in the middle.
 */
public class FMSNavigationBar extends RelativeLayout {
    public final LinearLayout leftItemsLayout;
    public final LinearLayout rightItemsLayout;
    public final FMSTextView titleView;
    public View customTitleView;

    public FMSNavigationBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.fmsNavigationBarColor, context.getTheme()));
        setMinimumHeight(FMSDevice.dpToPx(context, 44));

        leftItemsLayout = newItemsLayout(context);
        leftItemsLayout.setId(View.generateViewId());
        final LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(leftItemsLayout, leftParams);

        rightItemsLayout = newItemsLayout(context);
        rightItemsLayout.setId(View.generateViewId());
        final LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(rightItemsLayout, rightParams);

        titleView = new FMSTextView(context, null);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(getResources().getColor(R.color.fmsTintColor, context.getTheme()));
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView, newTitleLayoutParams());
    }

    public static LinearLayout newItemsLayout(final Context context) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    public LayoutParams newTitleLayoutParams() {
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.END_OF, leftItemsLayout.getId());
        params.addRule(RelativeLayout.START_OF, rightItemsLayout.getId());
        return params;
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    /**
     * Shows the title text in the middle of the bar, in place of a custom title view.
     */
    public void setTitle(final String title) {
        if (customTitleView != null) {
            removeView(customTitleView);
            customTitleView = null;
        }
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
    }

    /**
     * Shows the view in the middle of the bar in place of the title; null shows the title again.
     */
    public void setCustomTitleView(final View view) {
        if (customTitleView != null) {
            removeView(customTitleView);
        }
        customTitleView = view;
        if (view == null) {
            titleView.setVisibility(VISIBLE);
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        titleView.setVisibility(GONE);
        final LayoutParams params = newTitleLayoutParams();
        final ViewGroup.LayoutParams viewParams = view.getLayoutParams();
        if (viewParams != null) {
            params.width = viewParams.width;
            params.height = viewParams.height;
        }
        addView(view, params);
    }

    public void setLeftItems(final List<? extends View> items) {
        setItems(leftItemsLayout, items);
    }

    public void setRightItems(final List<? extends View> items) {
        setItems(rightItemsLayout, items);
    }

    public static void setItems(final LinearLayout layout, final List<? extends View> items) {
        layout.removeAllViews();
        if (items == null) {
            return;
        }
        for (final View item : items) {
            if (item == null) {
                continue;
            }
            if (item.getParent() instanceof ViewGroup) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            layout.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
