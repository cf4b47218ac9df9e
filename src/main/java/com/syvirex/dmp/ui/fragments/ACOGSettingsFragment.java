/*
 * Builds the settings menu screen that is shown inside a navigation controller. Each menu row
 * stores its name in mostRecentMenuOption, logs the choice through the analytics helper, and
 * pushes its own destination fragment with the navigation bar shown. The log-out and
 * delete-account rows are wired only for a valid member; for anyone else they are hidden together
 * with their separators. The footer shows the app version and a link to the terms screen, and a
 * close button on the navigation item dismisses the whole controller.
 */
package com.syvirex.dmp.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.acog.ACOGFirebaseAnalytics;
import com.zalnolin.acog.ACOGMember;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSNavigationItem;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;

public class ACOGSettingsFragment extends DMPBaseFragment {
    /**
     * Name of the last menu row tapped. Each row sets it just before logging, and it is the value
     * passed to the analytics call.
     */
    String mostRecentMenuOption;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_acog_settings_menu, container, false);
    }


    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every row handler needs the activity. When it is null the rows get no handlers, and only
        // the navigation item further down is set up.
        final DMPMainActivity activity = (DMPMainActivity) getActivity();

        if (activity != null) {

            LinearLayout hamburgerMenuLayout =
                    view.findViewById(R.id.layoutHamburgerMenu);
            // The empty listener makes the menu layout clickable, so taps on its background are
            // consumed instead of reaching views behind it.
            hamburgerMenuLayout.setOnClickListener(v -> {});

            LinearLayout updateLayout =
                    hamburgerMenuLayout.findViewById(R.id.hamburgerUpdateLayout);

            updateLayout.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    mostRecentMenuOption = "update";
                    ACOGFirebaseAnalytics.menu_item_opened(mostRecentMenuOption);
                    DMPUpdateStatusFragment fragment = new DMPUpdateStatusFragment();
                    // Unhides the navigation bar before each push, so the destination screen
                    // appears with the bar.
                    getNavigationController().setNavigationBarHidden(false);
                    getNavigationController().push(fragment, true);
                }
            });

            LinearLayout feedbackLayout =
                    hamburgerMenuLayout.findViewById(R.id.hamburgerFeedbackLayout);
            feedbackLayout.setOnClickListener(
                    new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            mostRecentMenuOption = "feedback";
                            ACOGFirebaseAnalytics.menu_item_opened(mostRecentMenuOption);
                            DMPFeedbackFragment fragment = new DMPFeedbackFragment();
                            getNavigationController().setNavigationBarHidden(false);
                            getNavigationController().push(fragment, true);
                        }
                    });

            LinearLayout acknowledgementsLayout =
                    hamburgerMenuLayout.findViewById(R.id.hamburgerAcknowledgementsLayout);
            acknowledgementsLayout.setOnClickListener(
                    new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            mostRecentMenuOption = "acknowledgements";
                            ACOGFirebaseAnalytics.menu_item_opened(mostRecentMenuOption);
                            DMPHamburgerAcknowledgementsFragment fragment =
                                    new DMPHamburgerAcknowledgementsFragment();
                            getNavigationController().setNavigationBarHidden(false);
                            getNavigationController().push(fragment, true);
                        }
                    });

            LinearLayout settingsLayout =
                    hamburgerMenuLayout.findViewById(R.id.hamburgerSettingsLayout);
            settingsLayout.setOnClickListener(
                    new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            mostRecentMenuOption = "settings";
                            ACOGFirebaseAnalytics.menu_item_opened(mostRecentMenuOption);
                            DMPHamburgerSettingsFragment fragment =
                                    new DMPHamburgerSettingsFragment();
                            getNavigationController().setNavigationBarHidden(false);
                            getNavigationController().push(fragment, true);
                        }
                    });

            LinearLayout logOutLayout =
                    hamburgerMenuLayout.findViewById(R.id.hamburgerLogOutLayout);

            LinearLayout deleteAccountLayout =
                    hamburgerMenuLayout.findViewById(R.id.hamburgerDeleteAccountLayout);

            // Membership is checked once, when the view is created. A later login or logout does
            // not change which rows are shown until the view is built again.
            if (ACOGMember.member().isValidUser()) {
                logOutLayout.setOnClickListener(
                        new FMSDebouncingOnClickListener() {
                            @Override
                            public void doClick(View view) {
                                mostRecentMenuOption = "logout";
                                ACOGFirebaseAnalytics.menu_item_opened(mostRecentMenuOption);

                                // Log out asks for confirmation first, and each choice is logged
                                // with its own analytics value.
                                FMSAlertController alertController =
                                        new FMSAlertController(
                                                activity,
                                                R.string.acog_log_out_title,
                                                R.string.acog_log_out_message,
                                                FMSAlertController
                                                        .FMSAlertControllerStyle
                                                        .FMSAlertControllerStyleAlert);

                                alertController.addAction(
                                        new FMSAlertAction(
                                                R.string.fms_ok,
                                                FMSAlertAction
                                                        .FMSAlertActionStyle
                                                        .FMSAlertActionStyleDestructive,
                                                (action) -> {
                                                    // On confirmation the member is logged out, then the
                                                    // navigation controller is dismissed with the
                                                    // activity's finish method passed as the callback
                                                    // for that dismissal.
                                                    ACOGFirebaseAnalytics.menu_logout("ok");
                                                    logOut();
                                                    getNavigationController()
                                                            .dismiss(true, activity::finish);
                                                }));

                                alertController.addAction(
                                        new FMSAlertAction(
                                                R.string.fms_cancel,
                                                FMSAlertAction
                                                        .FMSAlertActionStyle
                                                        .FMSAlertActionStyleCancel,
                                                (action) -> {
                                                    // Cancel only records the choice; the member stays
                                                    // logged in.
                                                    ACOGFirebaseAnalytics.menu_logout("cancel");
                                                }));

                                alertController.show();
                            }
                        });

                deleteAccountLayout.setOnClickListener(
                        new FMSDebouncingOnClickListener() {
                            @Override
                            public void doClick(View view) {
                                mostRecentMenuOption = "deleteaccount";
                                ACOGFirebaseAnalytics.menu_item_opened(mostRecentMenuOption);
                                // Account deletion is done on a web page opened through the
                                // activity's browser helper, not inside the app.
                                activity.showWebBrowser(Uri.parse("https://www.member-association.example/membership/membership-support/delete-account"));
                            }
                        });
            } else {
                // Hiding each separator along with its row keeps the menu from showing dividers
                // with nothing between them.
                logOutLayout.setVisibility(View.GONE);
                hamburgerMenuLayout.findViewById(R.id.hamburgerLogoutSeparator).setVisibility(View.GONE);
                deleteAccountLayout.setVisibility(View.GONE);
                hamburgerMenuLayout.findViewById(R.id.hamburgerDeleteAccountSeparator).setVisibility(View.GONE);
            }

            FMSTextView textView =
                    hamburgerMenuLayout.findViewById(R.id.hamburgerVersion);

            // The version name is put into the string resource with String.format, and the result
            // is parsed as HTML, so markup in the resource shows as styled text.
            String template = getString(R.string.hamburger_version);

            String version = FMSApplication.getInstance().getVersionName();

            String html = String.format(template, version);

            Spanned spanned = Html.fromHtml(html);

            textView.setText(spanned);

            FMSTextView privacyTerms =
                    hamburgerMenuLayout.findViewById(R.id.hamburgerPrivacyTerms);
            // Unlike the menu rows, this link neither sets mostRecentMenuOption nor logs an
            // analytics event. The terms fragment it pushes is supplied by the activity.
            privacyTerms.setOnClickListener(
                    new FMSDebouncingOnClickListener() {
                        @Override
                        public void doClick(View view) {
                            FMSFragment tosFragment = activity.getToSFragment();
                            getNavigationController().setNavigationBarHidden(false);
                            getNavigationController().push(tosFragment, true);
                        }
                    });
        }

        // The title and close button are set only when this fragment sits in a navigation
        // controller. This runs whether or not the activity was available.
        FMSNavigationController nc = getNavigationController();

        if (nc != null) {

            FMSNavigationItem navigationItem = getNavigationItem();
            navigationItem.setTitle(getString(R.string.hamburger_settings));

            ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();

            FMSBarButtonItem closeBarButtonItem =
                    newCloseBarButtonItem(
                            new FMSDebouncingOnClickListener() {
                                @Override
                                public void doClick(View view) {
                                    // Closing dismisses the whole navigation controller, not just
                                    // this screen.
                                    nc.dismiss(true, null);
                                }
                            });

            rightItems.add(closeBarButtonItem);
            navigationItem.setRightItems(rightItems);
        }
    }


    /**
     * Only ends the member session. Dismissing the screens and finishing the activity are left to
     * the alert action that calls this.
     */
    private void logOut() {

        ACOGMember.member().logout();
    }

}
