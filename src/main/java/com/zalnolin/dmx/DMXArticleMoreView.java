/*
 * Inflates its panel layout into itself, then finds the close button, the share, about and
 * topic-feedback rows, and a bottom padding view. Callers pass each action as a Runnable through a
 * setter, which wraps it in a debouncing click listener on the matching view. Each new setter call
 * replaces the previous listener on that view. Only the close action is also kept in a field, so
 * other code can read it back through getCloseRunnable.
 */
package com.zalnolin.dmx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;

public class DMXArticleMoreView extends RelativeLayout {
    public final ImageView closeButton;
    public final RelativeLayout shareLayout;
    public final RelativeLayout aboutLayout;
    public final RelativeLayout topicFeedbackLayout;
    public final View bottomPadding;

    public static final int initFlag = 0;

    /**
     * Null until setCloseRunnable runs; nothing else here assigns it.
     */
    public Runnable closeRunnable;

    public DMXArticleMoreView(Context context, AttributeSet attrs) {
        super(context, attrs, 0, 0);
        // Inflation has to come before the findViewById calls, because they search the children it
        // adds to this view.
        inflate(context, R.layout.dmx_article_more_layout, this);
        closeButton = findViewById(R.id.closeButton);
        aboutLayout = findViewById(R.id.aboutLayout);
        topicFeedbackLayout = findViewById(R.id.topicFeedbackLayout);
        shareLayout = findViewById(R.id.shareLayout);
        bottomPadding = findViewById(R.id.bottomPadding);
    }

    public Runnable getCloseRunnable() {
        return closeRunnable;
    }

    /**
     * The runnable is held only by the listener, so unlike the close action it cannot be read back
     * later.
     */
    public void setAboutRunnable(final Runnable runnable) {
        aboutLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                runnable.run();
            }
        });
    }

    public void setCloseRunnable(final Runnable closeRunnable) {
        this.closeRunnable = closeRunnable;
        // The listener captures the parameter, not the field, so assigning closeRunnable directly
        // afterwards changes what getCloseRunnable returns but not what a click runs.
        closeButton.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                closeRunnable.run();
            }
        });
    }

    public void setShareRunnable(final Runnable runnable) {
        shareLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                runnable.run();
            }
        });
    }

    public void setTopicFeedbackRunnable(final Runnable runnable) {
        topicFeedbackLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                runnable.run();
            }
        });
    }
}
