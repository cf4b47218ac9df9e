/*
 * Builds a settings row with a title, an optional detail line and an icon, inflated from a layout
 * and filled from XML attributes when present. Empty text hides its view with GONE, so the row
 * collapses to what is actually set. The icon's top margin is derived from the title's font
 * metrics once, at construction, so it lines up with the first text line.
 */
package com.zalnolin.dmx;

import com.zalnolin.fmslib.FMSDevice;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public class DMXSettingsCell extends LinearLayout
{
    /**
     * The views are looked up once after inflation and exposed both directly and through the
     * getters.
     */
    public final FMSTextView textView;
    public final FMSTextView detailTextView;
    public final ImageView imageView;

    /**
     * Declares Exception because releasing the attribute array through AutoCloseable.close() can
     * throw.
     */
    public DMXSettingsCell(final Context context, final AttributeSet set) throws Exception {
        super(context, set, 0, 0);
        boolean interrupted = false;
        
        // Inflates the cell layout into this LinearLayout, so the find calls below search its
        // children.
        View.inflate(context, R.layout.dmx_settings_cell, this);
        
        this.textView = (FMSTextView)this.findViewById(R.id.textView);
        this.detailTextView = (FMSTextView)this.findViewById(R.id.detailTextView);
        this.imageView = (ImageView)this.findViewById(R.id.imageView);
        
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(set, R.styleable.DMXSettingsCell, 0, 0);
        
        // The attributes are released the way Kotlin's use() releases a resource.
        try {
            // Styleable indices: 2 is the title, 0 the detail text and 1 the icon drawable; a
            // string that comes back null hides its view through the setters.
            this.setText(obtainStyledAttributes.getString(2));
            this.setDetailText(obtainStyledAttributes.getString(0));
            this.imageView.setImageDrawable(obtainStyledAttributes.getDrawable(1));
        }
        catch (Throwable t) {
            // On failure the array is still released before the original error is rethrown, and
            // any release error is attached to it as suppressed.
            if (obtainStyledAttributes != null) {
                try {
                    if (obtainStyledAttributes instanceof AutoCloseable) {
                        ((AutoCloseable)obtainStyledAttributes).close();
                    }
                    else if (obtainStyledAttributes instanceof ExecutorService) {
                        final ExecutorService service = (ExecutorService)obtainStyledAttributes;
                        if (service != ForkJoinPool.commonPool()) {
                            boolean terminated = service.isTerminated();
                            if (!terminated) {
                                service.shutdown();
                                while (!terminated) {
                                    try {
                                        terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                                    }
                                    catch (InterruptedException e) {
                                        if (!interrupted) {
                                            service.shutdownNow();
                                            interrupted = true;
                                        }
                                    }
                                }
                                if (interrupted) {
                                    Thread.currentThread().interrupt();
                                }
                            }
                        }
                    }
                    else {
                        obtainStyledAttributes.recycle();
                    }
                }
                catch (Throwable t2) {
                    t.addSuppressed(t2);
                }
            }
            throw t;
        }

        // On success the array is released here, by close() where TypedArray implements
        // AutoCloseable and otherwise by recycle(), so each path releases it once.
        if (obtainStyledAttributes instanceof AutoCloseable) {
            ((AutoCloseable)obtainStyledAttributes).close();
        }
        else if (obtainStyledAttributes instanceof ExecutorService) {
            final ExecutorService service = (ExecutorService)obtainStyledAttributes;
            if (service != ForkJoinPool.commonPool()) {
                boolean terminated = service.isTerminated();
                if (!terminated) {
                    service.shutdown();
                    while (!terminated) {
                        try {
                            terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                        }
                        catch (InterruptedException e) {
                            if (!interrupted) {
                                service.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        else {
            obtainStyledAttributes.recycle();
        }

        // Line the image up with the first line of the text.
        final float topPadding = FMSDevice.dpToPx(context, 14.0F);
        final float imageOffset = FMSDevice.dpToPx(context, 19.0F);
        // Margin = |font top| + 14 dp - 19 dp, truncated to int. With font top -40 px at density
        // 2.0 this is 40 + 28 - 38 = 30 px, and a larger font pushes the icon further down.
        final float topMargin = Math.abs(this.textView.getPaint().getFontMetrics().top) + topPadding - imageOffset;
        ((ViewGroup.MarginLayoutParams)this.imageView.getLayoutParams()).topMargin = (int)topMargin;
    }

    public FMSTextView getDetailTextView() {
        return this.detailTextView;
    }

    public FMSTextView getTextView() {
        return this.textView;
    }

    /**
     * Empty or null hides the detail line with GONE so it takes no space; any other value is shown
     * and made visible again.
     */
    public void setDetailText(final String s) {
        if (TextUtils.isEmpty((CharSequence)s)) {
            this.detailTextView.setVisibility(View.GONE);
        }
        else {
            this.detailTextView.setText((CharSequence)s);
            this.detailTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule as setDetailText, applied to the title.
     */
    public void setText(final String s) {
        if (TextUtils.isEmpty((CharSequence)s)) {
            this.textView.setVisibility(View.GONE);
        }
        else {
            this.textView.setText((CharSequence)s);
            this.textView.setVisibility(View.VISIBLE);
        }
    }
}
