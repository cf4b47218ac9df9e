/*
 * Shows the first-install progress screen: a paged set of slides with a row of dot indicators, a
 * download progress area and a completion area. onViewCreated builds one slide per title-and-image
 * pair and one indicator per slide, and keeps the indicators in step with the pager. It also
 * registers an observer on "MCNotification" whose boolean payload either swaps the progress area
 * for the completion area or moves the activity to its next launch state. onResume skips straight
 * to that launch state when updateDataDone reports true, and onDestroyView removes the observer.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuHostHelper;
import androidx.room.RoomOpenHelper;
import androidx.viewpager.widget.ViewPager;

import com.amplitude.api.DeviceInfo;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSNotificationCenter$Observer;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controllers.MCInstallProgressPageAdapter;
import com.zalnolin.moblcontent.ui.controllers.MCInstallProgressPageItem;
import com.zalnolin.moblcontent.updates.MCUpdateEvents$UpdatePhaseStart;
import com.zalnolin.moblcontent.updates.MCUpdateHelper;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategories;
import com.zalnolin.moblcontent.updates.model.categories.MCAssetCategoriesHelper;
import com.google.firebase.messaging.Store;

import io.sentry.hints.SessionStartHint;

import java.util.ArrayList;

public class MCInitialInstallProgressFragment extends MCBaseFragment {

    public ProgressBar progressBarDownload;

    public TextView textViewProgress;

    public TextView textViewStatus;

    public ViewPager viewPagerProgress;
    public LinearLayout linearLayoutIndicatorsContainer;

    //region complete layout variables
    public int countOfSlides = 0;
    /**
     * Static, so it is shared by all instances and read by the static part count; onViewCreated
     * sets it to -2 when the asset categories come without images.
     */
    public static int imageMode = 0;
    public int currentPart = 0;

    public MCUpdateEvents$UpdatePhaseStart updatePhaseStart;

    public FMSNotificationCenter$Observer notificationObserver;

    public LinearLayout linearLayoutCompleteContainer;
    public LinearLayout linearLayoutProgressContainer;

    public final DeviceInfo updateDataDone;

    public final RoomOpenHelper localAssetCategories;

    public MCInitialInstallProgressFragment() {
        MCUpdateHelper.getInstance();

        updateDataDone = Store.getInstance().provideUpdateDataDone();

        localAssetCategories =
                new RoomOpenHelper(0, 4, Store.getInstance().store, "DMPAssetCategoriesHelper");

        SessionStartHint.getInstance();
    }

    // region calc total progress
    public static int totalCountOfPartsForInitDownload(){
        // Sums one part per asset category, one per category listed to appear in progress, one
        // more, and imageMode. With 5 categories, 3 listed and imageMode -2, the total is 5 + 3 +
        // 1 - 2 = 7.
        return MCAssetCategories.values().length + MCAssetCategories.listCategoriesThatWillAppearInProgress.size() + 1 + imageMode;
    }
    //endregion

    // region lifecycle
    @Override
    public final boolean hidesBottomBarWhenPushed() {
        return true;
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_update_layout, container, false);
    }

    @Override
    public final void onDestroyView() {
        // The observer is removed before the view is torn down, because its callback touches this
        // view's containers and the activity.
        MenuHostHelper.getInstance().removeObserver(notificationObserver);
        notificationObserver = null;
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // When updateDataDone already reports true, coming back to this screen goes straight to
        // the activity's next launch state.
        if (updateDataDone.get()) {
            final MCMainActivity mainActivity =
                    (MCMainActivity) getActivity();
            mainActivity.updateLaunchState();
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBarDownload = view.findViewById(R.id.progressBarDownload);
        textViewProgress = view.findViewById(R.id.textViewProgress);
        textViewStatus = view.findViewById(R.id.textViewStatus);
        viewPagerProgress = view.findViewById(R.id.install_progress_viewpager);
        linearLayoutIndicatorsContainer = view.findViewById(R.id.lay_container_indicators);
        linearLayoutCompleteContainer = view.findViewById(R.id.install_progress_complete_container);
        linearLayoutProgressContainer = view.findViewById(R.id.install_progress_download_container);
        // The completion area's next button is how the user moves on once the observer has shown
        // that area.
        view.findViewById(R.id.btn_install_complete_next).setOnClickListener(v -> {
            // continue to main page
            ((MCMainActivity) getActivity()).updateLaunchState();
        });

        // Only the without-image category set changes imageMode; in every other case it keeps its
        // current value.
        if (localAssetCategories.get() == MCAssetCategoriesHelper.CATEGORIES_WITHOUT_IMAGE) {
            imageMode = -2;
        }
        /*
          setup progress list
         */
        final ArrayList<MCInstallProgressPageItem> progressPageItemslist = new ArrayList<>();
        String itemTitles[] = getResources().getStringArray(R.array.mc_install_progress_titles);
        TypedArray imagesArray = getResources().obtainTypedArray(R.array.mc_install_progress_images);

        // Taking the shorter of the two arrays pairs every slide with both a title and an image;
        // extra entries in either array are ignored.
        countOfSlides = Math.min(itemTitles.length, imagesArray.length());
        for (int i = 0; i < countOfSlides; i++) {
            String title = itemTitles[i];
            // A missing image resource falls back to id 0.
            Integer imageId = imagesArray.getResourceId(i, 0);
            final MCInstallProgressPageItem item = new MCInstallProgressPageItem();
            item.text = title;
            item.imageRes = imageId;
            progressPageItemslist.add(item);
        }
        imagesArray.recycle();

        /*
          indicator setup
         */
        for (int i = 0; i < countOfSlides; i++) {
            final TextView indicatorView = new TextView(getContext());
            // Each dot is 30 by 30 pixels with a 45-pixel right margin, except the last dot, so
            // the row has no trailing gap.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(30, 30);
            indicatorView.setLayoutParams(params);
            // last item without margin
            if (i != countOfSlides - 1) {
                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) indicatorView.getLayoutParams();
                layoutParams.rightMargin = 45;
            }
            indicatorView.setGravity(Gravity.CENTER);
            linearLayoutIndicatorsContainer.addView(indicatorView);
        }
        // Called after all dots exist so the bounds check passes, highlighting the dot for the
        // pager's starting page.
        selectIndicator(0);

        /*
          setup adapter
         */
        viewPagerProgress.setAdapter(new MCInstallProgressPageAdapter(getContext(), progressPageItemslist));
        viewPagerProgress.addOnPageChangeListener(new MCInitialInstallProgressFragment$1(this));

        // The returned observer is kept so that onDestroyView can remove it.
        notificationObserver =
                MenuHostHelper.getInstance().addObserver("MCNotification", notification -> {
            // The payload must be a Boolean. True shows the completion area and waits for the next
            // button; false moves on to the launch state at once.
            boolean updateStatus = (boolean)notification.getObject();
            if (updateStatus) {
                linearLayoutProgressContainer.setVisibility(View.GONE);
                linearLayoutCompleteContainer.setVisibility(View.VISIBLE);
            } else {
                ((MCMainActivity) getActivity()).updateLaunchState();
            }
        });

        FMSFragment.addBottomInsetsToViewPadding(view);
    } // end onViewCreated
    // endregion

    // region methods
    public final void selectIndicator(int position) {
        // Does nothing before the indicators exist or when the position has no matching dot.
        // Otherwise exactly one dot gets the selected drawable and the rest get the secondary one.
        if (linearLayoutIndicatorsContainer == null ||
                linearLayoutIndicatorsContainer.getChildCount() <= 0 || linearLayoutIndicatorsContainer.getChildCount() <= position) {
            return;
        }
        for (int i = 0; i < linearLayoutIndicatorsContainer.getChildCount(); i++) {
            View pageIndicator = linearLayoutIndicatorsContainer.getChildAt(i);
            if (i == position) {
                pageIndicator.setBackgroundResource(R.drawable.install_progress_page_indicator_selected);
            } else {
                pageIndicator.setBackgroundResource(R.drawable.install_progress_page_indicator_secondary);
            }
        }
    }
    // endregion
}
