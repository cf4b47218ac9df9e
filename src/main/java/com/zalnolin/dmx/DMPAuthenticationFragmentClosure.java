/*
 * Handles clicks for many screens through one listener class: the constructor stores a classId and
 * a target, and doClick switches on classId, casts target to the type that branch expects and runs
 * that screen's action. A target of the wrong type for its classId fails with ClassCastException
 * at the cast. Branches close the hamburger menu, dismiss or present fragments, show alerts, open
 * documents through MCMainActivity, toggle filters and expand list rows. The default branch serves
 * classId 22 and above as well as any negative value.
 */
package com.zalnolin.dmx;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.app.ActivityCompatLambda1;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView$Adapter;
import androidx.work.impl.ProcessorLambda1;

import com.amplitude.api.MiddlewareRunner;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackAttachment;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackSessionController;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSEnterFeedbackDialogFragment;
import com.zalnolin.fmslib.ui.FMSEnterFeedbackDialogFragment$FeedBackFormDialogFragmentListener;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.fmslib.ui.FMSSegmentedControl;
import com.zalnolin.fmslib.ui.FMSSegmentedControl$OnValueChangedListener;
import com.zalnolin.moblcontent.MCTopicFeedbackDetails;
import com.zalnolin.moblcontent.data.MCCategoryItem;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCFullSearchResultItem;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.MCMainActivityLambda5;
import com.zalnolin.moblcontent.ui.controllers.MCCategoriesTreeRecyclerAdapter$RecyclerViewCategoryClickListener;
import com.zalnolin.moblcontent.ui.controllers.MCCategoriesTreeRecyclerAdapter$SimpleCategoryViewHolder;
import com.zalnolin.moblcontent.ui.controllers.MCImageSearchResultsAdapter;
import com.zalnolin.moblcontent.ui.controllers.MCSearchResultsController;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelAdapter;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelAdapter$NLevelFilter$AsyncFilter;
import com.zalnolin.moblcontent.ui.controls.expandableListView.NLevelItem;
import com.zalnolin.moblcontent.ui.fragments.MCBaseFragment;
import com.zalnolin.moblcontent.ui.fragments.MCBookmarksFragment;
import com.zalnolin.moblcontent.ui.fragments.MCCategoryTreeListFragment;
import com.zalnolin.moblcontent.ui.fragments.MCDocumentIndexFragment;
import com.zalnolin.moblcontent.ui.fragments.MCDocumentKeySectionsFragment;
import com.zalnolin.moblcontent.ui.fragments.MCFeedbackFragment;
import com.zalnolin.moblcontent.ui.fragments.MCHamburgerAcknowledgementsFragment;
import com.zalnolin.moblcontent.ui.fragments.MCHamburgerWebBrowser;
import com.zalnolin.moblcontent.ui.fragments.MCNotificationsSettingsFragment;
import com.zalnolin.moblcontent.ui.fragments.MCSearchInputFragment;
import com.zalnolin.moblcontent.ui.fragments.MCSearchResultFragment;
import com.zalnolin.moblcontent.ui.fragments.MCSelectSearchLanguageFragment;
import com.zalnolin.moblcontent.ui.fragments.MCTextSizeSettingsFragment;
import com.zalnolin.moblcontent.ui.fragments.MCUpdateStatusFragment;
import com.google.android.gms.tasks.zzr;
import com.google.android.material.shape.ShapeAppearanceModel$Builder;

import io.sentry.HubLambda2;
import io.sentry.SentryTracerLambda1;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Request;

public final class DMPAuthenticationFragmentClosure extends FMSDebouncingOnClickListener {
    /**
     * Chooses the branch in doClick; values 0 to 21 each have their own case.
     */
    public final int classId;
    /**
     * Object the chosen branch casts and acts on; its runtime type must match classId.
     */
    public final Object target;

    public DMPAuthenticationFragmentClosure(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    /**
     * Every branch returns from inside the switch, so no code runs after it.
     */
    @Override
    public final void doClick(View view) {
        int classId = this.classId;
        // Stays -1 unless branch 5 resolves a usable adapter position.
        int position = -1;
        Object target = this.target;
        // classId selects which screen's click handler this listener runs
        switch (classId) {
            case 0:
                {
                    Fragment fragment = (DMPAuthenticationFragment) target;
                    // requireActivity throws IllegalStateException on a detached fragment, whereas
                    // the getActivity branches below check for null instead.
                    MCMainActivity activity = (MCMainActivity) fragment.requireActivity();
                    // Alert for a user without a subscription, offering an OK action and a
                    // contact-support action whose callback receives the fragment and the
                    // activity.
                    FMSAlertController controller = new FMSAlertController(activity,
                            fragment.getString(R.string.dmp_not_subscriber_alert_title),
                            fragment.getString(R.string.dmp_not_subscriber_alert_message));
                    FMSAlertAction action = new FMSAlertAction(R.string.fms_ok, 2, null);
                    controller.actions.add(action);
                    FMSAlertAction contactAction = new FMSAlertAction(fragment.getString(R.string.dmp_not_subscriber_contact_support),
                            1, new SentryTracerLambda1(fragment, 1, activity));
                    controller.actions.add(contactAction);
                    controller.show();
                    return;
                }
            case 1:
                {
                    MCMainActivity activity = (MCMainActivity) ((DMPSelectLocationFragment) target).getActivity();
                    // A fragment no longer attached returns null here, and the click is then
                    // ignored.
                    if (activity != null) {
                        activity.handleHamburgerClose();
                    }
                    return;
                }
            case 2:
                {
                    FMSEnterFeedbackDialogFragment fragment = (FMSEnterFeedbackDialogFragment) target;
                    // After dismissing, the hosting activity is finished only if it implements the
                    // feedback-form listener interface; it is then cast to
                    // FMSPromptForFeedbackActivity.
                    fragment.dismissInternal(false, false);
                    if (fragment.getActivity() != null
                            && fragment.getActivity() instanceof FMSEnterFeedbackDialogFragment$FeedBackFormDialogFragmentListener) {
                        ((FMSPromptForFeedbackActivity) (FMSEnterFeedbackDialogFragment$FeedBackFormDialogFragmentListener) fragment.getActivity())
                                .finish();
                    }
                    return;
                }
            case 3:
                {
                    ((FMSNavigationController) target).handleBackButton();
                    return;
                }
            case 4:
                {
                    // Scans buttons for the clicked view; a tap on the third button gives index 2,
                    // while a view not in the list ends the scan and clears the selection with -1.
                    int index = 0;
                    FMSSegmentedControl control;
                    while (true) {
                        control = (FMSSegmentedControl) target;
                        if (index >= control.buttons.size()) {
                            control.setSelectedSegmentIndex(-1);
                            break;
                        }
                        if (control.buttons.get(index) != view) {
                            index++;
                            continue;
                        }
                        control.setSelectedSegmentIndex(index);
                        // The listener is cast to HubLambda2 and its $r8$classId picks the
                        // reaction; 7 passes the Integer at the selected index of the builder's
                        // bottomLeftCorner list, with its bottomRightCorner item, to
                        // showWithDataResult.
                        FMSSegmentedControl$OnValueChangedListener onValueChangedListener = control.onValueChangedListener;
                        if (onValueChangedListener != null) {
                            HubLambda2 lambda = (HubLambda2) onValueChangedListener;
                            int lambdaClassId = lambda.$r8$classId;
                            Object value = lambda.f$0;
                            switch (lambdaClassId) {
                                case 7:
                                    {
                                        ShapeAppearanceModel$Builder builder = (ShapeAppearanceModel$Builder) value;
                                        builder.showWithDataResult((Integer) ((ArrayList) builder.bottomLeftCorner)
                                                .get(control.getSelectedSegmentIndex()),
                                                (MCFullSearchResultItem) builder.bottomRightCorner);
                                        break;
                                    }
                                // Any other id toggles the bookmarks filter: 1 becomes 0, while 0
                                // or any other value becomes 1, and the list is redrawn either
                                // way.
                                default:
                                    {
                                        MCBookmarksFragment fragment = (MCBookmarksFragment) value;
                                        if (fragment.mSwitcherTopFilters != 1) {
                                            fragment.mSwitcherTopFilters = 1;
                                            fragment.showDataAccordingToConfigs();
                                            break;
                                        }
                                        fragment.mSwitcherTopFilters = 0;
                                        fragment.showDataAccordingToConfigs();
                                        break;
                                    }
                            }
                        }
                        break;
                    }
                    // Momentary controls clear their selection shortly after a tap
                    if (control.isMomentary) {
                        // Handler() binds to the calling thread's looper, so the callback runs on
                        // that thread 100 ms after the click.
                        new Handler().postDelayed(new ActivityCompatLambda1(18, this), 100L);
                    }
                    return;
                }
            case 5:
                {
                    FMSLog.v("SimpleCategoryViewHolder.doClick");
                    MCCategoriesTreeRecyclerAdapter$SimpleCategoryViewHolder holder = (MCCategoriesTreeRecyclerAdapter$SimpleCategoryViewHolder) target;
                    MCCategoriesTreeRecyclerAdapter$RecyclerViewCategoryClickListener listener = holder.listener;
                    // The position is accepted only when the holder is bound, attached to a
                    // RecyclerView that has an adapter, and bound by that same adapter; otherwise
                    // it stays -1 and the click does nothing.
                    if (holder.mBindingAdapter != null) {
                        RecyclerView mOwnerRecyclerView = holder.mOwnerRecyclerView;
                        if (mOwnerRecyclerView != null) {
                            RecyclerView$Adapter adapter = mOwnerRecyclerView.getAdapter();
                            if (adapter != null) {
                                int adapterPositionInRecyclerView = holder.mOwnerRecyclerView.getAdapterPositionInRecyclerView(holder);
                                if (adapterPositionInRecyclerView != -1 && holder.mBindingAdapter == adapter) {
                                    position = adapterPositionInRecyclerView;
                                }
                            }
                        }
                    }
                    if (position == -1) {
                        return;
                    }
                    // The holder's listener is taken to be MCCategoryTreeListFragment.
                    MCCategoryTreeListFragment fragment = (MCCategoryTreeListFragment) listener;
                    MCMainActivity activity = (MCMainActivity) fragment.getActivity();
                    if (activity != null) {
                        // The indicator is created once per fragment and reused on later clicks.
                        if (fragment.activityIndicator == null) {
                            fragment.activityIndicator = new zzr(activity);
                        }
                        fragment.activityIndicator.show();
                        // The position indexes the adapter's data set; a null entry causes no
                        // navigation.
                        MCCategoryItem item = (MCCategoryItem) fragment.mAdapter.mDataSet.get(position);
                        if (item != null) {
                            boolean isDocumentList = fragment.isDocumentList;
                            int category_id = item.category_id;
                            // Category lists push another MCCategoryTreeListFragment for the
                            // child, with title, contentId and category_id in its bundle; document
                            // lists instead open the document identified by contentId and
                            // category_id.
                            if (!isDocumentList) {
                                FMSNavigationController navigationController = fragment.getNavigationController();
                                if (navigationController != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", item.title);
                                    bundle.putString("contentId", fragment.contentId);
                                    bundle.putInt("category_id", category_id);
                                    navigationController.push(MCBaseFragment.newInstance(MCCategoryTreeListFragment.class,
                                            "", bundle), true);
                                }
                            } else {
                                activity.openDocumentWithAnchorTitleAndSearchTerm(new MCDocumentId(fragment.contentId,
                                        category_id), null, item.title, null, fragment.getNavigationController());
                            }
                        }
                    }
                    return;
                }
            case 6:
                {
                    FMSLog.v("MCImageSearchResultsAdapter getView(): onClickListener");
                    // Each result view carries its MCDocumentId as its tag; the document opens
                    // with no anchor, title or search term.
                    MCDocumentId tag = (MCDocumentId) view.getTag();
                    MCImageSearchResultsAdapter adapter = (MCImageSearchResultsAdapter) target;
                    adapter.activity.openDocumentWithAnchorTitleAndSearchTerm(tag, null, null, null,
                            adapter.navigationController);
                    return;
                }
            case 7:
                {
                    // Offline-search explanation with a single got-it action.
                    FMSAlertController controller = new FMSAlertController((MCMainActivity) ((MCSearchResultsController) target).activity,
                            R.string.offline_search_title, R.string.offline_search_description, 3);
                    FMSAlertAction action = new FMSAlertAction(R.string.got_it, 2, null);
                    controller.actions.add(action);
                    controller.show();
                    return;
                }
            case 8:
                {
                    NLevelItem item = (NLevelItem) target;
                    // Worked example: top-level A is expanded and top-level B is tapped; B has no
                    // parent, so every row, A included, collapses and B then toggles open. Tapping
                    // child C of expanded B finds B in its ancestor chain, skips the collapse and
                    // toggles only C.
                    MCDocumentIndexFragment listener = (MCDocumentIndexFragment) item.listener;
                    listener.getClass();
                    // Expanding an item with no expanded ancestor collapses every row first
                    outer: {
                        if (!item.isExpanded) {
                            inner: {
                                if (item.parent != null) {
                                    NLevelItem current = item;
                                    do {
                                        current = current.parent;
                                        if (current == null) {
                                            break inner;
                                        }
                                    } while (!current.isExpanded);
                                    break outer;
                                }
                            }
                            // getCount is read on every pass, and each row's arrow is redrawn as
                            // it collapses.
                            for (int index = 0; index < listener.listView.getAdapter().getCount(); index++) {
                                NLevelItem row = ((NLevelAdapter) listener.listView.getAdapter()).getItem(index);
                                row.isExpanded = false;
                                row.setArrowDirection();
                            }
                        }
                    }
                    // A toggle, so tapping an expanded item collapses it without touching other
                    // rows.
                    item.isExpanded ^= true;
                    item.setArrowDirection();
                    NLevelAdapter adapter = (NLevelAdapter) listener.listView.getAdapter();
                    adapter.getClass();
                    // The adapter's filter is rerun asynchronously so the visible rows follow the
                    // new expansion states.
                    MiddlewareRunner runner = new MiddlewareRunner(adapter);
                    new NLevelAdapter$NLevelFilter$AsyncFilter(runner).execute(new Void[0]);
                    return;
                }
            case 9:
                {
                    FMSNavigationController navigationController = ((MCBaseFragment) target).getNavigationController();
                    if (navigationController != null) {
                        // Does nothing when the fragment has no navigation controller.
                        navigationController.popToRootFragment();
                    }
                    return;
                }
            case 10:
                {
                    FragmentActivity activity = ((MCBookmarksFragment) target).getActivity();
                    // Popup menu anchored to the clicked view
                    Request request = new Request(activity, view, null);
                    // The popup's menu callback is a HubLambda2 wrapping this listener.
                    request.tags = new HubLambda2(10, this);
                    new SupportMenuInflater((Context) request.url)
                            .inflate(R.menu.bookmark_fragment_menu, (MenuBuilder) request.method);
                    MenuPopupHelper body = (MenuPopupHelper) request.body;
                    // Shown at offset 0,0 only if not already showing; a missing anchor view
                    // throws IllegalStateException.
                    if (!body.isShowing()) {
                        if (body.mAnchorView == null) {
                            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
                        }
                        body.showPopup(0, 0, false, false);
                    }
                    return;
                }
            case 11:
                {
                    Activity activity = (MCMainActivity) ((MCCategoryTreeListFragment) target).getActivity();
                    if (activity != null) {
                        // Posts ProcessorLambda1 with the activity to the UI thread; skipped when
                        // the fragment is detached.
                        activity.runOnUiThread(new ProcessorLambda1(activity, null, false, 2));
                    }
                    return;
                }
            // Cases 12, 13 and 20 each dismiss their fragment with the same arguments.
            case 12:
                ((MCDocumentIndexFragment) target).dismiss(true, null);
                return;
            case 13:
                ((MCDocumentKeySectionsFragment) target).dismiss(true, null);
                return;
            case 14:
                {
                    MCFeedbackFragment fragment = (MCFeedbackFragment) target;
                    fragment.getClass();
                    FMSFeedback feedback = new FMSFeedback();
                    DMPFeedbackRatings ratings = new DMPFeedbackRatings();
                    // Ratings are truncated to int, so 3.5 stars is sent as 3.
                    ratings.content = (int) fragment.starContent.getRating();
                    ratings.timeliness = (int) fragment.starTimeliness.getRating();
                    ratings.presentation = (int) fragment.starPresentation.getRating();
                    feedback.text = fragment.editTextMsg.getText().toString();
                    feedback.email = fragment.editTextEmail.getText().toString();
                    // The name is stored on the details object, not on the feedback itself.
                    fragment.feedbackDetails.name = fragment.editTextName.getText().toString();
                    feedback.ratings = ratings;
                    // kind is "topic" only for MCTopicFeedbackDetails; any other details object,
                    // or null, gives "front".
                    if ((feedback.details = fragment.feedbackDetails) instanceof MCTopicFeedbackDetails) {
                        feedback.kind = "topic";
                    } else {
                        feedback.kind = "front";
                    }
                    // The screenshot, when present, is appended to the attachment list from
                    // FMSApplication under the name "screenshot".
                    ArrayList feedbackAttachments = FMSApplication.getInstance().getFeedbackAttachments();
                    File screenshotFile = fragment.screenshotFile;
                    if (screenshotFile != null) {
                        feedbackAttachments.add(new FMSFeedbackAttachment("screenshot", screenshotFile));
                    }
                    MCMainActivity activity = (MCMainActivity) fragment.getActivity();
                    // Feedback is sent only while an activity exists; the callback receives the
                    // activity, the shown indicator, the feedback and its attachments.
                    if (activity != null) {
                        zzr indicator = new zzr(activity, 0);
                        indicator.show();
                        new FMSFeedbackSessionController(null)
                                .sendFeedback(feedback, feedbackAttachments, true,
                                new MCMainActivityLambda5(activity, indicator, feedback,
                                feedbackAttachments, 0));
                    }
                    return;
                }
            case 15:
                {
                    // Same close as case 1, guarded against a detached fragment.
                    MCMainActivity activity = (MCMainActivity) ((MCHamburgerAcknowledgementsFragment) target).getActivity();
                    if (activity != null) {
                        activity.handleHamburgerClose();
                    }
                    return;
                }
            // Cases 16, 17 and 21 have no null check: a detached fragment makes getActivity()
            // return null and the call throws NullPointerException.
            case 16:
                ((MCMainActivity) ((MCHamburgerWebBrowser) target).getActivity()).handleHamburgerClose();
                return;
            case 17:
                ((MCMainActivity) ((MCNotificationsSettingsFragment) target).getActivity()).handleHamburgerClose();
                return;
            case 18:
                {
                    // Both search screens, cases 18 and 19, present a fresh language selector.
                    MCSelectSearchLanguageFragment fragment = new MCSelectSearchLanguageFragment();
                    ((MCSearchInputFragment) target).present(fragment, true);
                    return;
                }
            case 19:
                {
                    MCSelectSearchLanguageFragment fragment = new MCSelectSearchLanguageFragment();
                    ((MCSearchResultFragment) target).present(fragment, true);
                    return;
                }
            case 20:
                ((MCSelectSearchLanguageFragment) target).dismiss(true, null);
                return;
            case 21:
                ((MCMainActivity) ((MCTextSizeSettingsFragment) target).getActivity()).handleHamburgerClose();
                return;
            default:
                {
                    // Also reached for any classId without a case of its own.
                    MCMainActivity activity = (MCMainActivity) ((MCUpdateStatusFragment) target).getActivity();
                    if (activity != null) {
                        activity.handleHamburgerClose();
                    }
                    return;
                }
        }
    }
}
