/*
 * Acts as a list scroll listener that, for classId 0, ties the home feed's scroll offset to its
 * header. As the first row scrolls up, the search bar and the dynaAIButton inside it fade out
 * while the owner's classicSearchButton and dynaAISearchButton fade in. Past a threshold, the
 * owner's searchButtonLayout and scrollToTopButton appear. The owner is stored untyped and is cast
 * to DMXHomeFragment only in that branch, so it must be one whenever classId is 0.
 */
package com.zalnolin.dmx;

import com.zalnolin.fmslib.FMSDevice;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.ui.FMSTextView;

// classId 0 fades the home header for a DMXHomeFragment.
public final class DMXHomeFragmentClosure implements AbsListView.OnScrollListener
{
    private final int classId;
    private final Object owner;

    public DMXHomeFragmentClosure(final Object owner, final int classId)
    {
        this.classId = classId;
        this.owner = owner;
    }

    private final void onScrollPopup(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
    }

    private final void onScrollStateChangedDummy(AbsListView absListView, int scrollState) {
    }

    @Override public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        switch (this.classId)
        {
            case 0:
            {
                final int firstVisiblePosition = view.getFirstVisiblePosition();
                // Once row 0 leaves the screen, the header is no longer measured, so every view
                // keeps whatever state the last call gave it.
                if (firstVisiblePosition != 0) {
                    return;
                }

                // The cast assumes the first child is the header LinearLayout; the child is null
                // before the list has laid out any children.
                final LinearLayout linearLayout = (LinearLayout)view.getChildAt(0);

                if (linearLayout == null)
                {
                    return;            
                }

                final int scrollY = -linearLayout.getTop();
                final Context context = linearLayout.getContext();
                // Converts the pixel offset to dp and rounds up; for example, top -100 px at
                // density 2.0 gives scrollY 100 and scrolledDp 50.
                final float scrolledDp = (float)(int)Math.ceil(scrollY / context.getResources().getDisplayMetrics().density);
                final float fadeOffset = scrolledDp - 15.0f;

                final RelativeLayout relativeLayout = (RelativeLayout)linearLayout.findViewById(R.id.searchBar);
                final FMSTextView fmsTextView = (FMSTextView)linearLayout.findViewById(R.id.dynaAIButton);

                final DMXHomeFragment dmxHomeFragment = (DMXHomeFragment)this.owner;

                float alpha;

                // The fade starts at 15 dp and completes 46 dp later: at 50 dp, fadeOffset is 35
                // and alpha is 1 - 35/46 ≈ 0.24, so the owner's buttons get about 0.76.
                if (fadeOffset >= 0.0f) {
                    alpha = 1.0f - Math.min(fadeOffset, 46.0f) / 46.0f;
                    relativeLayout.setAlpha(alpha);
                    fmsTextView.setAlpha(alpha);
                    
                    if (alpha == 0.0f) {
                        relativeLayout.setVisibility(View.INVISIBLE);
                        fmsTextView.setVisibility(View.INVISIBLE);
                    } else {
                        relativeLayout.setVisibility(View.VISIBLE);
                        fmsTextView.setVisibility(View.VISIBLE);
                    }

                    dmxHomeFragment.classicSearchButton.setAlpha(1.0f - alpha);
                    dmxHomeFragment.dynaAISearchButton.setAlpha(1.0f - alpha);

                } else if (scrolledDp == 0.0f) {
                    relativeLayout.setVisibility(View.VISIBLE);
                    relativeLayout.setAlpha(1.0f);
                    fmsTextView.setVisibility(View.VISIBLE);
                    fmsTextView.setAlpha(1.0f);
                }
                
                // Runs after the fade so the setting wins, because GONE replaces any VISIBLE set
                // above.
                if (!DMPUserSettings.getInstance().useDynaAI())
                {
                    fmsTextView.setVisibility(View.GONE);
                }

                if (scrolledDp >= 15.0f)
                {
                    // The padding shrinks from 240 dp by 2 dp per dp of fadeOffset, giving 170 dp
                    // at fadeOffset 35. It is floored at -346 dp, which is reached at fadeOffset
                    // 293, and the status bar height in pixels is added on top.
                    final float paddingDp = 240.0f - fadeOffset * 2.0f;
                    final int dimensionPixelSize = dmxHomeFragment.getResources().getDimensionPixelSize(dmxHomeFragment.getResources().getIdentifier("status_bar_height", "dimen", "android"));

                    final ImageView imageView = (ImageView)dmxHomeFragment.searchButtonLayout.findViewById(R.id.backgroundImage);
                    final float max = Math.max(paddingDp, -346.0f);

                    imageView.setPadding(0, dimensionPixelSize + FMSDevice.dpToPx(context, max), 0, 0);
                    dmxHomeFragment.searchButtonLayout.setVisibility(View.VISIBLE);
                    dmxHomeFragment.scrollToTopButton.setVisibility(View.VISIBLE);

                } else {
                    dmxHomeFragment.searchButtonLayout.setVisibility(View.GONE);
                    dmxHomeFragment.scrollToTopButton.setVisibility(View.GONE);
                }
                return;
            }

            default:
            {
                return;
            }
        }
    }

    @Override public final void onScrollStateChanged(AbsListView absListView, int n)
    {
        switch (this.classId)
        {
            default:
            {
                return;
            }
            
            case 0:
            {
                return;
            }
        }
    }
}
