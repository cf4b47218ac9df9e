/*
 * Routes home-screen button taps to their destinations. Most methods pack the button's category,
 * uuid and icon values into a Bundle under fixed keys and push the matching fragment onto the main
 * activity's navigation stack. The interaction checker and the CME links instead open in a Custom
 * Tab tinted with the app's primary color. CME access branches on the account type reported by the
 * shared account helper. A separate path fetches the user's available CME credits on a background
 * thread and, on success, draws them as a badge inside the caller's layout on the UI thread.
 */
package com.syvirex.dmp.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import androidx.browser.customtabs.CustomTabsIntent;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.ui.fragments.DHACustomSkillsListFragment;
import com.syvirex.dmp.ui.fragments.DHAFoldedHomeButtonFragment;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.syvirex.dmp.ui.fragments.DMPBookmarksFragment;
import com.syvirex.dmp.ui.fragments.DMPCalculatorListFragment;
import com.syvirex.dmp.ui.fragments.DMPCategoryTreeListFragment;
import com.syvirex.dmp.ui.fragments.DMPDrugListFragment;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONObject;

public class DHAHomeButtonController {
    private final DMPMainActivity activity;
    private final DMPAccountHelper accountHelper;

    public DHAHomeButtonController(DMPMainActivity activity) {
        this.activity = activity;
        accountHelper = DMPAccountHelper.getInstance();
    }

    /**
     * The icon argument is stored under "title" and the category under "contentId". The pushed
     * fragment reads these keys, so renaming any of them breaks the hand-off.
     */
    public void startFoldedHomeButtonFragment(String category, String uuid, String icon) {
        Bundle args = new Bundle();
        args.putString("identifier", uuid);
        args.putString("title", icon);
        args.putString("contentId", category);

        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DHAFoldedHomeButtonFragment.class, "", args);
        this.activity.getNavigationController().push(fragment, true);
    }

    public void startCategoryListFragment(String category, String uuid, String icon) {
        Bundle args = new Bundle();
        args.putString("identifier", uuid);
        args.putString("title", icon);
        args.putString("contentId", category);

        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPCategoryTreeListFragment.class, "", args);
        this.activity.getNavigationController().push(fragment, true);
    }

    /**
     * Builds the same Bundle as the category list plus "pubtype", which the drug list receives
     * unchanged.
     */
    public void startDrugListFragment(String category, String uuid, String icon, String pubtype) {
        Bundle args = new Bundle();
        args.putString("identifier", uuid);
        args.putString("title", icon);
        args.putString("pubtype", pubtype);
        args.putString("contentId", category);

        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPDrugListFragment.class, "", args);
        this.activity.getNavigationController().push(fragment, true);
    }

    /**
     * Unlike the list methods, the calculator and custom skills fragments are constructed
     * directly, with no arguments Bundle.
     */
    public void startCalculatorsList() {
        DMPCalculatorListFragment fragment = new DMPCalculatorListFragment();
        this.activity.getNavigationController().push(fragment, true);
    }

    /**
     * The URL comes from a string resource, so it can change without code edits. The toolbar is
     * tinted with dmpPrimaryColor so the tab matches the app.
     */
    public void startDrugInteractionChecker() {
        String url = this.activity.getString(R.string.syvirex_drug_interaction_checker_url);
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        int lPrimaryColor = this.activity.getResources().getColor(R.color.dmpPrimaryColor);
        intentBuilder.setToolbarColor(lPrimaryColor);
        CustomTabsIntent lCustomTabsIntent = intentBuilder.build();
        lCustomTabsIntent.launchUrl(this.activity, Uri.parse(url));
    }

    public void startDHACustomSkills() {
        DHACustomSkillsListFragment fragment = new DHACustomSkillsListFragment();
        this.activity.getNavigationController().push(fragment, true);
    }


    /**
     * When isAuth0PUAAccount is true, the user goes straight to the claim-credit page. Otherwise a
     * login alert appears: its continue action opens the about-CME page instead, and its cancel
     * action has no handler, so dismissing the alert does nothing further.
     */
    public void startCME() {
        if (this.accountHelper.isAuth0PUAAccount()) {
            reallyStartCME(true);
        } else {
            FMSAlertController ac = new FMSAlertController(this.activity, R.string.dmp_cme_network_login_title, R.string.dmp_cme_network_login_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
        ac.addAction(new FMSAlertAction(R.string.dmp_cme_network_login_continue, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, action -> reallyStartCME(false)));
            ac.addAction(new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
            ac.show();
        }
    }

    /**
     * goClaimCredit selects between the claim and about URLs. The rest repeats the Custom Tab
     * setup from startDrugInteractionChecker.
     */
    private void reallyStartCME(boolean goClaimCredit) {
        String url = null;
        if (goClaimCredit) {
            url = this.activity.getString(R.string.syvirex_claim_cme_url);
        } else {
            url = this.activity.getString(R.string.syvirex_about_cme_url);
        }

        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        int lPrimaryColor = this.activity.getResources().getColor(R.color.dmpPrimaryColor);
        intentBuilder.setToolbarColor(lPrimaryColor);
        CustomTabsIntent lCustomTabsIntent = intentBuilder.build();
        lCustomTabsIntent.launchUrl(this.activity, Uri.parse(url));
    }

    /**
     * Returns at once, with no badge change, when the device is offline or either Auth0 token is
     * empty. Otherwise it builds a plain GET to the credits URL through the application's shared
     * OkHttpClient and runs it on a new thread, since Android forbids blocking network calls on
     * the main thread.
     */
    public void fetchAvailableCMECreditsForButton(LinearLayout l) {
        if (FMSUtils.isOnline()) {
            String auth0AccessToken = this.accountHelper.getAuth0AccessToken();
            String auth0IdToken = this.accountHelper.getAuth0IdToken();

            if (!TextUtils.isEmpty(auth0AccessToken) && !TextUtils.isEmpty(auth0IdToken)) {
                final FMSApplication app = FMSApplication.getInstance();
                final OkHttpClient client = app.sharedHttpClient();
                com.squareup.okhttp.Request.Builder rb = new Request.Builder();
                String url = app.getString(R.string.syvirex_cme_credits_url);
                rb.url(url);


                rb.get();
                final Request request = rb.build();

                final LinearLayout layout = l;
                new Thread(() -> {

                    try {
                        // execute() blocks this worker thread until the response arrives. Any
                        // exception it or a later step throws lands in the catch below.
                        Response response = client.newCall(request).execute();
                        String responseBody;

                        // The body is read fully and closed by try-with-resources before the
                        // status check, so it is released on failed responses too.
                        try (ResponseBody body = response.body()) {

                            responseBody = body.string();
                        }
                        if (response.isSuccessful()) {
                            JSONObject tokenJson = new JSONObject(responseBody);
                            // A missing or non-numeric "available" field yields -1.0, which the
                            // next check rejects, so only zero or positive counts are shown. For
                            // example, 12.34 becomes "12.3", formatted to one decimal in the
                            // default locale.
                            double available = tokenJson.optDouble("available", -1.0);
                            if (available >= 0.0) {
                                final String text = String.format("%.1f", available);

                                // View changes must happen on the UI thread, so the badge work is
                                // posted there from this worker thread.
                                if (com.syvirex.dmp.ui.DHAHomeButtonController.this.activity != null) {
                                    // show the available credits as a badge, reusing an existing one
                                    com.syvirex.dmp.ui.DHAHomeButtonController.this.activity.runOnUiThread(() -> {
                                        Activity activity = com.syvirex.dmp.ui.DHAHomeButtonController.this.activity;
                                        // Looking the badge up by the "cme_count" tag is what lets
                                        // repeated fetches update it in place. A new badge gets
                                        // the same tag and is appended to the layout, wrap-content
                                        // wide and 29dp high.
                                        FMSTextView textView = (FMSTextView)layout.findViewWithTag("cme_count");
                                        if (textView == null) {
                                            textView = new FMSTextView(activity);
                                            textView.setTag("cme_count");
                                            layout.addView(textView, LinearLayout.LayoutParams.WRAP_CONTENT, FMSDevice.dpToPx(com.syvirex.dmp.ui.DHAHomeButtonController.this.activity, 29.0F));
                                        }

                                        textView.setText(text);
                                        Drawable bg = activity.getResources().getDrawable(R.drawable.cme_background);
                                        textView.setBackground(bg);
                                        int horizontalPadding = FMSDevice.dpToPx(activity, 10.0F);
                                        textView.setPadding(horizontalPadding, 0, horizontalPadding, 0);
                                        textView.setTextSize(14.0F);
                                        // Gravity 17 is Gravity.CENTER, which centers the number
                                        // within its background drawable.
                                        textView.setGravity(17);
                                        int color = activity.getResources().getColor(R.color.dmpHomeScreenDetailColor);
                                        textView.setTextColor(color);
                                        // The params are copied from the ones assigned by addView,
                                        // which keeps the width and height. They then get a 23dp
                                        // right margin and vertical centering (gravity 16 is
                                        // Gravity.CENTER_VERTICAL) inside the layout.
                                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(textView.getLayoutParams());
                                        lp.rightMargin = FMSDevice.dpToPx(activity, 23.0F);
                                        lp.gravity = 16;
                                        textView.setLayoutParams(lp);
                                        // Style 1 is Typeface.BOLD, applied to the default
                                        // typeface.
                                        textView.setTypeface((Typeface)null, 1);
                                    });
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Network, parsing and view errors are only logged. The layout keeps
                        // whatever badge it already had, or none.
                        ex.printStackTrace();
                    }

                }).start();
            }
        }
    }

    /**
     * Bookmarks open through the base factory with no arguments Bundle.
     */
    public void startBookmarks() {
        DMPBaseFragment fragment = DMPBaseFragment.newInstance(DMPBookmarksFragment.class, null, null);
        this.activity.getNavigationController().push(fragment, true);
    }
}
