/*
 * Shows progress of the first content install. While downloads run, it pages a slideshow of titled
 * images by progress, updates a percentage bar, and shows a status line naming the current phase.
 * On completion it swaps the progress container for a panel whose button asks the main activity to
 * advance the launch state. Events arrive through a notification-center observer registered in
 * onViewCreated and removed in onDestroyView. onResume jumps ahead at once if the update-data-done
 * preference is already set.
 */
package com.syvirex.dmp.ui.fragments;

import android.app.Activity;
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
import androidx.viewpager.widget.ViewPager;

import com.syvirex.dmp.DMPTelemetry;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.controllers.install.DMPInstallProgressPageAdapter;
import com.syvirex.dmp.ui.controllers.install.DMPInstallProgressPageItem;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.UpdateEvents;
import com.syvirex.dmp.updates.model.categories.AssetCategories;
import com.syvirex.dmp.updates.model.categories.AssetCategoriesHelper;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;

import java.util.ArrayList;
import java.util.List;

public class DMPInitialInstallProgressFragment extends DMPBaseFragment {

    ProgressBar progressBarDownload;
    TextView textViewProgress, textViewStatus;
    LinearLayout linearLayoutIndicatorsContainer, linearLayoutCompleteContainer, linearLayoutProgressContainer;
    ViewPager viewPagerProgress;

    /**
     * Holds the token returned by addObserver, kept so onDestroyView can unregister the same
     * observer.
     */
    Object notificationObserver;
    /**
     * Records the last phase shown, compared by class only, so the status text is rewritten once
     * per phase rather than on every progress tick.
     */
    UpdateEvents.UpdatePhaseStart updatePhaseStart;

    /**
     * Used as the divisor for slide paging in updateProgress, so it must be set by onViewCreated
     * before any progress event arrives.
     */
    int countOfSlides = 0;
    /**
     * Holds the highest slide index reached so far; it only ever increases.
     */
    int currentPart = 0;
    DMPUpdateHelper updateHelper;
    DMPBooleanPreference updateDataDone;
    DMPIntPreference localAssetCategories;
    DMPTelemetry telemetry;

    /**
     * Static, so its value is shared by every instance. It is only ever assigned -2 here, and once
     * set it stays -2 for later instances too.
     */
    static int imageMode;

    /**
     * Total progress parts equal the asset parts plus one plus imageMode. For example, with 5
     * asset parts the total is 6 normally, or 4 once imageMode is -2.
     */
    public static int totalCountOfPartsForInitDownload() {
        return AssetCategories.totalCountOfAssetsPartsForProgress() + 1 + imageMode;
    }

    /**
     * Dependencies are fetched from their singletons at construction time, before any view exists.
     */
    public DMPInitialInstallProgressFragment() {
        updateHelper = DMPUpdateHelper.getInstance();
        updateDataDone = DMPDataModule.getInstance().provideUpdateDataDone();
        localAssetCategories = DMPDataModule.getInstance().provideLocalAssetCategories();
        telemetry = DMPTelemetry.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_update_layout,container,false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBarDownload = view.findViewById(R.id.progressBarDownload);
        textViewProgress = view.findViewById(R.id.textViewProgress);
        textViewStatus = view.findViewById(R.id.textViewStatus);
        viewPagerProgress = view.findViewById(R.id.install_progress_viewpager);
        linearLayoutIndicatorsContainer = view.findViewById(R.id.lay_container_indicators);
        linearLayoutCompleteContainer = view.findViewById(R.id.install_progress_complete_container);
        linearLayoutProgressContainer = view.findViewById(R.id.install_progress_download_container);

        // The completion button assumes the host is DMPMainActivity; the cast throws otherwise.
        view.findViewById(R.id.btn_install_complete_next).setOnClickListener((v) -> {
            DMPMainActivity activity = (DMPMainActivity)getActivity();
            activity.updateLaunchState();
        });

        // Image-less asset categories lower the part count in totalCountOfPartsForInitDownload by
        // two.
        if (localAssetCategories.get() == AssetCategoriesHelper.CATEGORIES_WITHOUT_IMAGE)
            imageMode = -2;

        //-- viewpager init
        List<DMPInstallProgressPageItem> viewPagerDataList = new ArrayList<>();
        String[] titles = getResources().getStringArray(R.array.install_progress_titles);
        TypedArray images = getResources().obtainTypedArray(R.array.install_progress_images);
        // Taking the smaller array length keeps the loop in range when the arrays differ. For
        // example, 5 titles and 4 images give 4 slides.
        countOfSlides = Math.min(titles.length, images.length());

        for (int i = 0; i < countOfSlides; i++) {
            viewPagerDataList.add(
                    new DMPInstallProgressPageItem(
                            titles[i],
                            images.getResourceId(i, 0)
                    ));
        }
        // The TypedArray must be recycled once the resource IDs have been copied out; the IDs
        // themselves stay valid afterwards.
        images.recycle();
        // One indicator is created per slide, so child indexes in the indicator container line up
        // with ViewPager positions.
        createIndicators(countOfSlides);

        viewPagerProgress.setAdapter(new DMPInstallProgressPageAdapter(getContext(), viewPagerDataList));
        viewPagerProgress.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) { selectIndicator(position); }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        //-- Receives download progress and completion notifications
        notificationObserver = FMSNotificationCenter.getInstance().addObserver("DMPNotification", (notification) -> {
            if (notification instanceof UpdateEvents.UpdateDownloadProgress)
                updateProgress((UpdateEvents.UpdateDownloadProgress)notification);
            else if (notification instanceof UpdateEvents.UpdateInitialDownloadComplete)
                showInstallationComplete();
        });
    }

    //-- Set text to the install step
    private void setStateText(Object phase) {
        // Returns early if the fragment has been detached, since the status strings need an
        // activity.
        Activity activity = getActivity();
        if (activity == null)
            return;

        FMSLog.i("RX phase: " + phase.getClass());
        // A phase matching none of the cases below sets an empty status, which clears the text.
        String status = "";

        if (phase instanceof UpdateEvents.UpdateAssetsZipDownloadStart    ||
                phase instanceof UpdateEvents.UpdateAssetsDownloadStart)
            status = activity.getString(R.string.status_install_content);

        else if (phase instanceof UpdateEvents.UpdateAssetsUnzipStart)
            status = activity.getString(R.string.status_extract_content);

        else if (phase instanceof UpdateEvents.UpdateDBDownloadStart)
            status = activity.getString(R.string.status_install_database);

        textViewStatus.setText(status);
    }

    //-- Setup indicator views for slide
    private void createIndicators(int totalItems1) {
        // Indicator size (30) and spacing (45) are LayoutParams values, so they are raw pixels,
        // not dp.
        int i, totalItems = totalItems1;
        for (i = 0; i < totalItems; i++) {
            TextView textView = new TextView(getContext());
            textView.setLayoutParams(new LinearLayout.LayoutParams(30, 30));

            //Apply spacing in between indicators. Don't apply for the last slide.
            if (i != totalItems - 1) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
                params.rightMargin = 45;
            }
            textView.setGravity(Gravity.CENTER);
            linearLayoutIndicatorsContainer.addView(textView);
        }

        // Highlights the first indicator, matching the ViewPager's initial page.
        selectIndicator(0);
    }

    //-- Select indicator for current slide
    private void selectIndicator(int position) {
        if (linearLayoutIndicatorsContainer != null) {
            // A position at or beyond the child count leaves every indicator unchanged.
            if (linearLayoutIndicatorsContainer.getChildCount() > 0 && linearLayoutIndicatorsContainer.getChildCount() > position) {
                for (int i = 0; i < linearLayoutIndicatorsContainer.getChildCount(); i++) {
                    View child = linearLayoutIndicatorsContainer.getChildAt(i);

                    if (i == position) {
                        child.setBackgroundResource(R.drawable.install_progress_page_indicator_selected);
                    } else {
                        child.setBackgroundResource(R.drawable.install_progress_page_indicator_secondary);
                    }
                }
            }
        }
    }

  //If the update data is already done, continue the launch
    @Override
    public void onResume() {
        super.onResume();

        // If the data update finished while the fragment was away, the launch proceeds immediately
        // instead of waiting for the completion button.
        if (updateDataDone.get())
            ((DMPMainActivity)getActivity()).updateLaunchState();
    }

    //-- Update download progress bar status
    private void updateProgress(UpdateEvents.UpdateDownloadProgress progressEvent) {
        double progress = progressEvent.downloadProgressEvent.getProgress();

        // For downloads split into parts, the per-part progress replaces overall progress, so both
        // the bar and the paging follow the partial figure.
        if (progressEvent.downloadProgressEvent.isItProgressWithParts())
            progress = progressEvent.downloadProgressEvent.getPartialProgress();

        int curPrg = Integer.valueOf((int)progress);
        // With integer math, 4 slides give a step of 25. A progress of 60 then gives page 2, and
        // the pager moves there only if 2 exceeds currentPart.
        int step = 100 / countOfSlides;
        int nextPage = curPrg / step;
        //Only update after threshold
        if (nextPage > currentPart) {
            currentPart = nextPage;
            viewPagerProgress.setCurrentItem(nextPage, true);
        }

        // The clamp comes after the paging step, so paging sees the raw value while the bar and
        // label never show more than 100%.
        if (progress > 100)
            progress = 100;

        textViewProgress.setText((int)progress + "%");
        progressBarDownload.setProgress(Integer.valueOf((int)progress));
        updateState(progressEvent);
    }

    //-- Set the download progress view to complete
    private void showInstallationComplete() {
        // The visibility swap is posted to the UI thread before it touches the containers.
        runOnUiThread(() -> {
            linearLayoutCompleteContainer.setVisibility(View.VISIBLE);
            linearLayoutProgressContainer.setVisibility(View.GONE);
        });
    }

    /**
     * Maps each progress event type to a new instance of the matching start-phase class, used only
     * for its class. The first matching instanceof check wins.
     */
    private void updateState(UpdateEvents.UpdateDownloadProgress progress) {
        UpdateEvents.UpdatePhaseStart phaseClass = null;

        if (progress instanceof UpdateEvents.UpdateDBDownloadProgress)
            phaseClass = new UpdateEvents.UpdateDBDownloadStart();
        else if (progress instanceof UpdateEvents.UpdateAssetsZipDownloadProgress)
            phaseClass = new UpdateEvents.UpdateAssetsZipDownloadStart();
        else if (progress instanceof UpdateEvents.UpdateAssetsUnzipProgress)
            phaseClass = new UpdateEvents.UpdateAssetsUnzipStart();
        else if (progress instanceof UpdateEvents.UpdateAssetsDownloadProgress)
            phaseClass = new UpdateEvents.UpdateAssetsDownloadStart();

        // Text changes when no phase has been recorded yet, or when a known phase differs in class
        // from the recorded one. A null phaseClass after a phase has been recorded keeps the old
        // text.
        if ((updatePhaseStart == null)
                || (phaseClass != null && !updatePhaseStart.getClass().equals(phaseClass.getClass()))
            ) {
            setStateText(phaseClass);
            updatePhaseStart = phaseClass;
        }
    }


    @Override
    public void onDestroyView() {
        // The observer is removed before super.onDestroyView so that no event reaches handlers
        // that write to views being torn down.
        FMSNotificationCenter.getInstance().removeObserver(notificationObserver);
        notificationObserver = null;
        super.onDestroyView();
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }

}
