package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDevice;

/**
 * A button of an {@link FMSNavigationBar} or {@link FMSToolbar}: a title, an image or a custom view.
 * A flexible space item takes the free room between the other items of a toolbar.
 */
public class FMSBarButtonItem extends FrameLayout {
    public boolean isFlexibleSpace = false;
    public View customView;

    public FMSBarButtonItem(final Context context, final String title, final View.OnClickListener onClickListener) {
        this(context, newTitleView(context, title));
        setOnClickListener(onClickListener);
    }

    public FMSBarButtonItem(final Context context, final Drawable image, final View.OnClickListener onClickListener) {
        this(context, newImageView(context, image));
        setOnClickListener(onClickListener);
    }

    /**
     * An image with its title beside it, for an image that doesn't tell by itself what the button does.
     */
    public FMSBarButtonItem(final Context context, final Drawable image, final String title, final View.OnClickListener onClickListener) {
        this(context, title, onClickListener);
        final TextView titleView = (TextView) customView;
        titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(image, null, null, null);
        titleView.setCompoundDrawablePadding(FMSDevice.dpToPx(context, 4));
        titleView.setCompoundDrawableTintList(titleView.getTextColors());
    }

    public FMSBarButtonItem(final Context context, final View customView) {
        super(context);
        this.customView = customView;
        final int padding = FMSDevice.dpToPx(context, 8);
        setPadding(padding, 0, padding, 0);
        if (customView != null) {
            final ViewGroup.LayoutParams current = customView.getLayoutParams();
            final LayoutParams params = new LayoutParams(
                    current != null ? current.width : LayoutParams.WRAP_CONTENT,
                    current != null ? current.height : LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            addView(customView, params);
        }
        setContentDescription(customView == null ? null : customView.getContentDescription());
    }

    /**
     * @return An item without content that takes the free room of the bar.
     */
    public static FMSBarButtonItem newFlexibleSpaceItem(final Context context) {
        final FMSBarButtonItem item = new FMSBarButtonItem(context, (View) null);
        item.isFlexibleSpace = true;
        item.setClickable(false);
        return item;
    }

    /**
     * Tints the item's title or image with the colour (not a {@link FMSBarButtonItemTintIgnoringView}).
     */
    public void setTintColor(final int color) {
        if (customView instanceof FMSBarButtonItemTintIgnoringView) {
            return;
        }
        if (customView instanceof TextView) {
            ((TextView) customView).setTextColor(color);
            ((TextView) customView).setCompoundDrawableTintList(ColorStateList.valueOf(color));
        } else if (customView instanceof ImageView) {
            ((ImageView) customView).setColorFilter(color);
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        if (customView != null) {
            customView.setEnabled(enabled);
            customView.setAlpha(enabled ? 1f : 0.4f);
        }
    }

    public static TextView newTitleView(final Context context, final String title) {
        final TextView textView = new TextView(context);
        textView.setText(title);
        textView.setContentDescription(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        textView.setTextColor(context.getResources().getColor(R.color.fmsTintColor, context.getTheme()));
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    public static ImageView newImageView(final Context context, final Drawable image) {
        final ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(image);
        imageView.setColorFilter(context.getResources().getColor(R.color.fmsTintColor, context.getTheme()));
        final int size = FMSDevice.dpToPx(context, 28);
        imageView.setLayoutParams(new LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }
}
