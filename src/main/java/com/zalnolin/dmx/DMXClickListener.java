package com.zalnolin.dmx;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.activity.OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.view.MenuHostHelper;

import com.amplitude.api.DeviceInfo;
import com.amplitude.api.MiddlewareRunner;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackSessionController;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSEnterFeedbackDialogFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCTopicFeedbackDetails;
import com.zalnolin.moblcontent.data.MCCategoryItem;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controllers.DMXVideoSearchResultsAdapter;
import com.zalnolin.moblcontent.ui.controllers.MCCategoriesTreeRecyclerAdapter;
import com.zalnolin.moblcontent.ui.controllers.MCImageSearchResultsAdapter;
import com.zalnolin.moblcontent.ui.controllers.MCSearchResultsController;
import com.zalnolin.moblcontent.ui.controls.MCPopulationSearchResultListItem$1$$ExternalSyntheticLambda0;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelAdapter;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelItem;
import com.zalnolin.moblcontent.ui.fragments.DMXDynaAITipsFragment;
import com.zalnolin.moblcontent.ui.fragments.MCBaseFragment;
import com.zalnolin.moblcontent.ui.fragments.MCBaseHomeFragment;
import com.zalnolin.moblcontent.ui.fragments.MCBookmarksFragment;
import com.zalnolin.moblcontent.ui.fragments.MCCategoryTreeListFragment;
import com.zalnolin.moblcontent.ui.fragments.MCDocumentIndexFragment;
import com.zalnolin.moblcontent.ui.fragments.MCDocumentKeySectionsFragment;
import com.zalnolin.moblcontent.ui.fragments.MCUpdateStatusFragment;
import com.zalnolin.moblcontent.utils.MCStorageHelper;

import io.sentry.SendCachedEnvelopeFireAndForgetIntegration$SendFireAndForgetFactory$$ExternalSyntheticLambda0;
import io.sentry.android.core.AnrIntegration$$ExternalSyntheticLambda1;

import java.util.ArrayList;
import java.util.Objects;

public final class DMXClickListener extends FMSDebouncingOnClickListener
{
    private final int classId;
    private final Object target;

    public DMXClickListener(Object target, int classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void doClick(View view) {
        switch(classId) {
            case 0:
                ((DMXDynaAIHistoryView)target).hide();
                break;
            case 1: {
                FMSNavigationController navigationController = ((DMXBaseSettingsFragment)target).getNavigationController();
                Objects.requireNonNull(navigationController);
                navigationController.popToRootFragment();
                break;
            }
            case 2: {
                FMSAlertAction action = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null);
                FMSAlertController alertController = new FMSAlertController((FMSActivity)target, R.string.dmx_calc_disclaimer_title, R.string.dmx_calc_disclaimer, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                alertController.actions.add(action);
                alertController.show();
                break;
            }
            case 3: {
                String question = ((DMXDynaAISearchResultListItem)target).getQuestionView().getText().toString();
                MenuHostHelper.getInstance()
                        .postNotification(new MenuHostHelper("DYNA_AI_RERUN_BUTTON_TAPPED", question, null, 21));
                break;
            }
            case 4: {
                MCBaseFragment fragment = new MCUpdateStatusFragment();
                ((DMXHomeFeedListAdapter)target).fragment.getNavigationController().push(fragment, true);
                break;
            }
            case 5: {
                DMXSettingsFeedbackFragment feedbackFragment = (DMXSettingsFeedbackFragment)target;
                FMSFeedback feedback = new FMSFeedback();
                DMPFeedbackRatings ratings = new DMPFeedbackRatings();
                ratings.app = feedbackFragment.appRating;
                feedback.text = feedbackFragment.editTextMsg.getText().toString();
                feedback.email = feedbackFragment.editTextEmail.getText().toString();
                feedbackFragment.feedbackDetails.name = feedbackFragment.editTextName.getText().toString();
                feedback.ratings = ratings;
                feedback.details = feedbackFragment.feedbackDetails;
                if(feedback.details instanceof MCTopicFeedbackDetails) {
                    feedback.kind = "topic";
                } else {
                    feedback.kind = "front";
                }
                MCApplication mcApplication = MCApplication.getInstance();
                ArrayList<FMSFeedbackAttachment> attachments = mcApplication.getFeedbackAttachments();
                if (null != feedbackFragment.screenshotFile) {
                    FMSFeedbackAttachment screenshot = new FMSFeedbackAttachment("screenshot", feedbackFragment.screenshotFile);
                    attachments.add(screenshot);
                }
                final MCMainActivity mainActivity = (MCMainActivity)feedbackFragment.getActivity();
                if (mainActivity != null) {
                    final DeviceInfo indicator = new DeviceInfo(mainActivity);
                    indicator.show();
                    FMSFeedbackSessionController feedbackSessionController = new FMSFeedbackSessionController(null);
                    feedbackSessionController.sendFeedback(feedback,
                            attachments,
                            true,
                            new SendCachedEnvelopeFireAndForgetIntegration$SendFireAndForgetFactory$$ExternalSyntheticLambda0(mainActivity,
                                    indicator, feedback, attachments)
                    );
                }
                break;
            }
            case 6: {
                final SYVIREXAuthenticationFragment fragment = (SYVIREXAuthenticationFragment)target;
                final MCMainActivity mainActivity = (MCMainActivity)fragment.requireActivity();
                String title2 = fragment.getString(R.string.dmp_not_subscriber_alert_title);
                String message2 = fragment.getString(R.string.dmp_not_subscriber_alert_message);
                FMSAlertAction action2 = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
                FMSAlertAction action3 = new FMSAlertAction(fragment.getString(R.string.dmp_not_subscriber_contact_support), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, new AnrIntegration$$ExternalSyntheticLambda1(3, fragment, mainActivity));
                FMSAlertController alertController = new FMSAlertController(mainActivity, title2, message2, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                alertController.actions.add(action2);
                alertController.actions.add(action3);
                alertController.show();
                break;
            }
            case 7: {
                FMSEnterFeedbackDialogFragment fragment = (FMSEnterFeedbackDialogFragment)target;
                fragment.dismissInternal(false, false);
                if (fragment.getActivity() != null && fragment.getActivity() instanceof FMSEnterFeedbackDialogFragment.FeedBackFormDialogFragmentListener) {
                    ((FMSPromptForFeedbackActivity) fragment.getActivity()).finish();
                }
                break;
            }
            case 8:
                ((FMSNavigationController)target).handleBackButton();
                break;
            case 9: {
                FMSSegmentedControl control = (FMSSegmentedControl)target;
                boolean found = false;
                for (int i = 0; i < control.buttons.size(); i++) {
                    if (control.buttons.get(i) == view) {
                        control.setSelectedSegmentIndex(i);

                        if (control.onValueChangedListener != null) {
                            control.onValueChangedListener.valueChanged(control);
                        }

                        found = true;
                        break;
                    }
                }
                if (!found) {
                    control.setSelectedSegmentIndex(-1);
                }

                // Momentary controls clear the selection after a short delay.
                if (control.isMomentary) {
                    Handler handler = new Handler();
                    handler.postDelayed(() -> control.setSelectedSegmentIndex(-1), 100);
                }
                break;
            }
            case 10: {
                FMSLog.v("DMXVideoSearchResultsAdapter getView(): onClickListener");
                MCStorageHelper storageHelper = MCStorageHelper.getInstance();
                if (storageHelper.templateExists("videos.mustache")) {
                    MCDocumentId documentId = (MCDocumentId) view.getTag();
                    DMXVideoSearchResultsAdapter videoSearchResultsAdapter = (DMXVideoSearchResultsAdapter) target;
                    ArrayList<MCDocument> videoItems = videoSearchResultsAdapter.searchResponse.videoItems;
                    ArrayList<MCDocumentId> images = new ArrayList<>();
                    for (MCDocument document : videoItems) {
                        images.add(document.documentId);
                    }
                    videoSearchResultsAdapter.activity.openImageCarousel(images, documentId);
                }
                break;
            }
            case 11: {
                FMSLog.v("SimpleCategoryViewHolder.doClick");
                MCCategoriesTreeRecyclerAdapter.SimpleCategoryViewHolder categoryViewHolder = (MCCategoriesTreeRecyclerAdapter.SimpleCategoryViewHolder)target;
                MCCategoryTreeListFragment fragment = categoryViewHolder.listener;
                int position = categoryViewHolder.getBindingAdapterPosition();
                MCMainActivity mainActivity = (MCMainActivity) fragment.getActivity();
                if (mainActivity != null) {
                    MCCategoriesTreeRecyclerAdapter categoriesAdapter = fragment.mAdapter;
                    // Rows of view type 2 carry no category item.
                    MCCategoryItem categoryItem = categoriesAdapter.getItemViewType(position) != 2
                            ? (MCCategoryItem) categoriesAdapter.dataSet.get(position)
                            : null;
                    if (categoryItem != null) {
                        if (fragment.activityIndicator == null) {
                            fragment.activityIndicator = new DeviceInfo(mainActivity);
                        }
                        fragment.activityIndicator.show();

                        if (!fragment.isDocumentList) {
                            FMSNavigationController navigationController = fragment.getNavigationController();
                            if (navigationController != null) {
                                Bundle args = new Bundle();
                                args.putString("title", categoryItem.title);
                                args.putString("contentId", fragment.contentId);
                                args.putInt("category_id", categoryItem.category_id);
                                MCBaseFragment nextFragment = MCBaseFragment.newInstance(MCCategoryTreeListFragment.class,
                                        "",
                                        args);

                                navigationController.push(nextFragment, true);
                            }
                        } else {
                            String contentId = fragment.contentId;
                            MCDocumentId documentId = new MCDocumentId(contentId, categoryItem.category_id);
                            mainActivity.openDocumentWithAnchorTitleAndSearchTerm(documentId, null, categoryItem.title, null);
                        }
                    }
                }
                break;
            }
            case 12: {
                FMSLog.v("MCImageSearchResultsAdapter getView(): onClickListener");
                MCDocumentId documentId = (MCDocumentId)view.getTag();
                MCImageSearchResultsAdapter imageSearchResultsAdapter = (MCImageSearchResultsAdapter)target;
                ArrayList<MCDocument> imageItems = imageSearchResultsAdapter.searchResponse.imageItems;
                ArrayList<MCDocumentId> images = new ArrayList<>();
                for (MCDocument document: imageItems) {
                    images.add(document.documentId);
                }
                imageSearchResultsAdapter.activity.openImageCarousel(images, documentId);
                break;
            }
            case 13: {
                MCMainActivity activity = ((MCSearchResultsController)target).activity;
                FMSAlertController alertController = new FMSAlertController(activity,
                        R.string.offline_search_title_low_risk, R.string.offline_search_description_low_risk,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                FMSAlertAction alertAction = new FMSAlertAction(R.string.got_it,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
                alertController.actions.add(alertAction);
                alertController.show();
                break;
            }
            case 14: {
                FMSAlertAction adultAction = new FMSAlertAction(R.string.dmx_filter_population_adult,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                        new MCPopulationSearchResultListItem$1$$ExternalSyntheticLambda0(this, 0));
                FMSAlertAction pedsAction = new FMSAlertAction(R.string.dmx_filter_population_peds,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                        new MCPopulationSearchResultListItem$1$$ExternalSyntheticLambda0(this, 1));
                FMSAlertAction bothAction = new FMSAlertAction(R.string.dmx_filter_population_both,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                        new MCPopulationSearchResultListItem$1$$ExternalSyntheticLambda0(this, 2));
                FMSAlertAction cancelAction = new FMSAlertAction(R.string.fms_cancel,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
                FMSAlertController alertController = new FMSAlertController(view.getContext(),
                        R.string.dmx_filter_population_title, R.string.dmx_filter_population_message,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet);
                alertController.actions.add(adultAction);
                alertController.actions.add(pedsAction);
                alertController.actions.add(bothAction);
                alertController.actions.add(cancelAction);
                alertController.show();
                break;
            }
            case 15: {
                final NLevelItem item = (NLevelItem)target;
                MCDocumentIndexFragment fragment = item.listener;
                if (!item.isExpanded) {
                    boolean ancestorOpen = false;
                    if (item.parent != null) {
                        NLevelItem pitem = item;

                        while (pitem.parent != null) {
                            pitem = pitem.parent;
                            if (pitem.isExpanded) {
                                ancestorOpen = true;
                                break;
                            }
                        }
                    }
                    if (!ancestorOpen) {
                        for (int i = 0; i < fragment.listView.getAdapter().getCount(); i++) {
                            NLevelAdapter adapter = ((NLevelAdapter) fragment.listView.getAdapter());
                            NLevelItem iitem = adapter.getItem(i);
                            iitem.close();
                        }
                    }
                }
                item.isExpanded = !item.isExpanded;
                item.setArrowDirection();
                NLevelAdapter adapter = ((NLevelAdapter) fragment.listView.getAdapter());
                new NLevelAdapter.NLevelFilter.AsyncFilter(new MiddlewareRunner(adapter)).execute();
                break;
            }
            case 16:
                ((DMXDynaAITipsFragment)target).dismiss(true, null);
                break;
            case 17: {
                FMSNavigationController navigationController = ((MCBaseFragment)target).getNavigationController();
                if (navigationController != null) {
                    navigationController.popToRootFragment();
                }
                break;
            }
            case 18: {
                MCBookmarksFragment fragment = (MCBookmarksFragment)target;
                FMSActivity activity = fragment.getActivity();
                MenuHostHelper menuHelper = new MenuHostHelper(activity, view);
                menuHelper.mProviderToLifecycleContainers = new OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0(this, 16);
                new SupportMenuInflater(activity).inflate(R.menu.bookmark_fragment_menu, (MenuBuilder) menuHelper.mOnInvalidateMenuCallback);
                // Show the menu popup anchored to the tapped view.
                MenuPopupHelper popupHelper = (MenuPopupHelper) menuHelper.mMenuProviders;
                if (!popupHelper.isShowing()) {
                    if (popupHelper.mAnchorView == null) {
                        throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                    }
                    popupHelper.showPopup(0, 0, false, false);
                }
                break;
            }
            case 19: {
                MCMainActivity mainActivity = (MCMainActivity)((MCCategoryTreeListFragment)target).getActivity();
                if (mainActivity != null) {
                    mainActivity.showSearchFragment(false);
                }
                break;
            }
            case 20:
                MenuHostHelper.getInstance().postNotification(new MenuHostHelper("MCDocumentIndexFragment.sectionSelectedNotification", null, null, 21));
                ((MCDocumentIndexFragment)target).dismiss(true, null);
                break;
            case 21:
                ((MCDocumentKeySectionsFragment)target).dismiss(true, null);
                break;
            default: {
                MCMainActivity activity = (MCMainActivity) ((MCUpdateStatusFragment) target).getActivity();
                if (null != activity) {
                    // Check if the home fragment is on the navigation stack, and, if so,
                    // pop to root
                    Object fragment = activity.navigationController.fragments.get(0);
                    if (fragment instanceof MCBaseHomeFragment) {
                        activity.navigationController.popToRootFragment();
                    }
                }
            }
        }
    }
}
