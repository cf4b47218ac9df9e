/*
 * A full-screen history overlay that inflates its layout into itself, keeps its child views in
 * final fields exposed through getters, and starts hidden. A tap on the overlay's own area outside
 * the content hides it through DMXClickListener code 0, while taps on the inner content layout are
 * absorbed by an empty listener. A padding view at the top is sized to the platform's status bar
 * height.
 */
package com.zalnolin.dmx;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

public class DMXDynaAIHistoryView extends FrameLayout
{

    public final ScrollView scrollView;
    public final LinearLayout topPanel;
    public final View statusBarPadding;
    public final LinearLayout historyContainer;
    public final FMSTextView title;
    public final LinearLayout newConversationLayout;
    public final LinearLayout tipsLayout;

    public DMXDynaAIHistoryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Inflates with this view as the parent, so the findViewById calls below search the
        // inflated children.
        inflate(context, R.layout.dmx_dyna_ai_history_view, this);

        statusBarPadding = findViewById(R.id.historyStatusBarPadding);
        topPanel = findViewById(R.id.topPanel);
        scrollView = findViewById(R.id.scrollView);
        historyContainer = findViewById(R.id.historyContainer);
        title = findViewById(R.id.title);
        // Kept only as a local, because its one use is the tap-absorbing listener set below.
        RelativeLayout historyContentLayout = findViewById(R.id.relativeLayout);
        newConversationLayout = findViewById(R.id.newConversationLayout);
        tipsLayout = findViewById(R.id.tipsLayout);

        this.setOnClickListener(new DMXClickListener(this, 0));
        // Swallow taps on the content so they don't reach the background, which hides the view.
        historyContentLayout.setOnClickListener(v -> { });

        Resources resources = getResources();

        statusBarPadding.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = statusBarPadding.getLayoutParams();
        // Looks up the platform dimen by name. If the identifier is not found, getIdentifier
        // returns 0 and getDimensionPixelSize then throws Resources.NotFoundException.
        layoutParams.height = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
        statusBarPadding.setLayoutParams(layoutParams);

        // Hidden until other code makes it visible; hide sets it back to GONE.
        setVisibility(View.GONE);
    }

    public LinearLayout getHistoryContainer() { return historyContainer; }

    public LinearLayout getNewConversationLayout() { return newConversationLayout; }

    public ScrollView getScrollView() { return scrollView; }

    public View getStatusBarPadding() { return statusBarPadding; }

    public LinearLayout getTipsLayout() { return tipsLayout; }

    public LinearLayout getTopPanel() { return topPanel; }

    public final void hide() {
        // View.post places the change on the view's message queue, so it runs on the UI thread
        // after the current click handling, and hide may be called from other threads.
        post(()->setVisibility(View.GONE));
    }
}
