/*
 * Builds and refreshes the settings screen. Each row is a DMXSettingsCell whose detail text comes
 * from app state and whose tap runs a DMXSettingsNavigation or DMXSettingsLinkRunnable.
 * onCreateView inflates rootView. onViewCreated starts one-off work: the CME availability check
 * and one content-size request per content id. updateUI runs from both onResume and viewDidAppear
 * and rewrites every row's text and listener each time. The CME entry goes through
 * DMXSettingsCmeRunnable and ends in reallyStartCME. Worker threads reach views only through
 * runOnUiThread.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import androidx.browser.customtabs.CustomTabsIntent;
import com.zalnolin.fmslib.FMSPreferences;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.DMPApplication;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.syvirex.dmp.DMPJWT;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.syvirex.dmp.net.DMPProtocol;
import com.syvirex.dmp.updates.model.DMPEnvironment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Set;


import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMXSettingsFragment extends DMPBaseFragment
{
    /**
     * Set in onCreateView and read throughout updateUI, so updateUI must not run before the view
     * is inflated.
     */
    public View rootView = null;

    public DMPAccountHelper accountHelper;
    /**
     * Byte totals shown beside the storage mode. onViewCreated zeroes them before issuing the size
     * requests, and updateUI leaves out the size while the matching field is zero.
     */
    public long sizeLite;
    public long sizeWithoutImage;
    public long sizeAll;

    /**
     * cellId must resolve to a DMXSettingsCell inside view. Each updateUI calls this again, and
     * setOnClickListener replaces the earlier listener, so listeners do not pile up. Rows with no
     * detail pass a null detailText.
     */
    public static void setupCell(View view, int cellId, String detailText, Runnable action)
    {
        DMXSettingsCell cell = view.findViewById(cellId);
        cell.setDetailText(detailText);
        FMSDebouncingOnClickListener cellListener = new DebouncingListener(action);
        cell.setOnClickListener(cellListener);
    }

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the container adds the returned view itself. The reference
        // is kept for updateUI.
        rootView = inflater.inflate(R.layout.fragment_dmx_settings, container, false);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateUI();
    }

    @Override
    public void viewDidAppear(boolean animated)
    {
        // Refreshing here as well as in onResume keeps the rows current whichever of the two
        // callbacks fires when the screen shows again.
        updateUI();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setTitle("Settings");
        LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
        FMSFragment.addBottomInsetsToViewPadding(linearLayout);

        accountHelper = DMPAccountHelper.getInstance();

        FMSTextView cmeTextView = view.findViewById(R.id.cme);
        // Only this account type gets the availability check and a click handler on the CME text.
        // For other accounts the view keeps whatever state the layout gives it.
        if (accountHelper.isAuth0PUAAccount()) {
            DMPMainActivity activity = (DMPMainActivity)getFragmentActivity();

            final String domainUrl = accountHelper.getAuth0AccessToken();
            final String agent = accountHelper.getAuth0IdToken();
            // Both account tokens must be non-empty for the check to run, although the request
            // built below sets only the URL and GET. If the check is skipped, the CME text keeps
            // its current visibility.
            if (!TextUtils.isEmpty(domainUrl) && !TextUtils.isEmpty(agent)) {
                DMPApplication app = DMPApplication.getInstance();
                OkHttpClient client = app.sharedHttpClient();
                Request.Builder builder = new Request.Builder();
                String jurlUrl = app.getString(R.string.syvirex_cme_credits_url);
                builder.url(jurlUrl);
                builder.get();
                Request request = builder.build();
                // The blocking call runs on its own thread. GetCMEAvailibility posts the
                // visibility change back through the activity.
                Thread thread = new Thread(new GetCMEAvailibility(this, client, request, activity, cmeTextView));
                thread.start();
            }

            cmeTextView.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(final View v) {
                    final DMPMainActivity activity = (DMPMainActivity)getFragmentActivity();
                    String transferUrl = activity.getString(R.string.dmp_transfer_token_url);
                    // An empty transfer-token URL skips the network step. The null-token page then
                    // opens directly from this click on the UI thread.
                    if (!TextUtils.isEmpty(transferUrl)) {
                        Thread thread = new Thread(new DMXSettingsCmeRunnable(DMXSettingsFragment.this, transferUrl, 0));
                        thread.start();
                    } else {
                        reallyStartCME(null);
                    }
                }
            });
        }

        DMPApplication app = DMPApplication.getInstance();
        Set<String> contentIds = app.getContentIds();

        sizeLite = 0;
        sizeWithoutImage = 0;
        sizeAll = 0;

        // One request goes out per content id. With an empty set, no request is sent and all three
        // sizes stay zero.
        for (String contentId : contentIds) {
            DMPEnvironment environment = new DMPEnvironment(contentId);
            FMSWebserviceCommonRequestPayload requestPayload = new FMSWebserviceCommonRequestPayload(environment);
            // Each callback object is handed this fragment. These requests are sent once per view
            // creation, not on every updateUI.
            DMPProtocol.sendContentSizesRequest(requestPayload, new DMXSettingsFragmentClosure4(this));
        }
    }

    /**
     * Decides whether the CME entry shows. It is visible only when the response parses and the
     * first period tagged currentCMETimelinePeriod has transferable set to true. Any network,
     * status or parse failure hides it.
     */
    private static class GetCMEAvailibility implements Runnable
    {
        private final DMXSettingsFragment fragment;
        private final OkHttpClient client;
        private final Request request;
        private final DMPMainActivity activity;
        private final FMSTextView cmeTextView;

        GetCMEAvailibility(DMXSettingsFragment fragment, OkHttpClient client, Request request, DMPMainActivity activity, FMSTextView cmeTextView)
        {
            this.fragment = fragment;
            this.client = client;
            this.request = request;
            this.activity = activity;
            this.cmeTextView = cmeTextView;
        }

        @Override
        public void run()
        {
            boolean isCMEAvailable = false;
            String str = null;
            Call call = client.newCall(request);
            try {
                // execute blocks, so this must run off the UI thread. A null or unsuccessful
                // response leaves str null, which later means hidden.
                Response response = call.execute();
                if (response != null) {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            try {
                                str = body.string();
                            } catch(Throwable t) {
                                t.printStackTrace();
                            } finally {
                                // finally closes the body whether reading succeeded or threw.
                                body.close();
                            }
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            if (str != null) {
                try {
                    JSONObject json = new JSONObject(str);
                    JSONArray periods = json.getJSONArray("cmeTimeLinePeriods");
                    if (periods != null) {
                        int len = periods.length();
                        // Only the first matching period counts. For example, [{transferPeriod:
                        // other, transferable: true}, {transferPeriod: currentCMETimelinePeriod,
                        // transferable: false}] gives hidden. A period without a transferPeriod
                        // key throws, which ends the scan with the flag still false.
                        for (int i = 0; i < len; i++) {
                            JSONObject obj = periods.getJSONObject(i);
                            String transferPeriod = obj.getString("transferPeriod");
                            if ("currentCMETimelinePeriod".equals(transferPeriod)) {
                                boolean transferable = obj.getBoolean("transferable");
                                isCMEAvailable = transferable;
                                break;
                            }
                        }
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // Copied into a final local so the posted runnable can read it. Visibility is set in
            // both directions, so the view ends up matching this result.
            final boolean shouldHide = !isCMEAvailable;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (shouldHide) {
                        cmeTextView.setVisibility(View.GONE);
                    } else {
                        cmeTextView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread, called either from the click handler or from step 1 of
     * DMXSettingsCmeRunnable. A token selects the claim URL with a transfertoken query parameter.
     * For example, token abc yields the claim URL plus transfertoken=abc, with the encoding done
     * by Uri.Builder. A null token selects the about URL instead. Either page opens in a custom
     * tab whose toolbar uses the primary colour. The fragment must be attached, because the
     * activity supplies the strings and colour.
     */
    public void reallyStartCME(String transferToken)
    {
        DMPMainActivity activity = (DMPMainActivity)getFragmentActivity();
        String url = null;
        if (transferToken != null) {
            String origUrl = activity.getString(R.string.syvirex_claim_cme_url);
            Uri uri = Uri.parse(origUrl);
            Uri.Builder builder = uri.buildUpon();
            builder = builder.appendQueryParameter("transfertoken", transferToken);
            url = builder.build().toString();
        } else {
            url = activity.getString(R.string.syvirex_about_cme_url);
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        int color = activity.getResources().getColor(R.color.mcPrimaryColor);
        builder.setToolbarColor(color);
        Uri uri = Uri.parse(url);
        builder.build().launchUrl(activity, uri);
    }

    /**
     * Adapts a plain Runnable to the debouncing listener base class, so setupCell can take any row
     * action.
     */
    private static class DebouncingListener extends FMSDebouncingOnClickListener
    {
        private final Runnable command;

        public DebouncingListener(Runnable command)
        {
            this.command = command;
        }

        @Override
        public void doClick(View v)
        {
            command.run();
        }
    }

    public void updateUI()
    {
        FMSNavigationController navigationController = getNavigationController();
        // Returns before touching rootView when no navigation controller is available, which
        // leaves every row as it was.
        if (navigationController == null) return;

        Runnable runnable = new DMXSettingsNavigation(navigationController, 0);
        String detailText = null;
        setupCell(rootView, R.id.textSizeCell, detailText, runnable);

        // Values 1 and 2 map to Light and Dark; any other value, for example 0, shows Automatic.
        int nightMode = DMPDataModule.getInstance().provideNightMode().get();
        String detailText2 = null;
        if (nightMode == 1) {
            detailText2 = "Light";
        } else if (nightMode == 2) {
            detailText2 = "Dark";
        } else {
            detailText2 = "Automatic";
        }
        runnable = new DMXSettingsNavigation(navigationController, 6);
        setupCell(rootView, R.id.appearanceCell, detailText2, runnable);

        // An unrecognised operating mode keeps the previous detail text.
        String titleText = detailText2;
        // The mode text gets a size only when one is known. For example, mode 2 with
        // sizeWithoutImage at 0 shows just Light install, while a non-zero size appends a dash and
        // the count formatted by FMSUtils.
        int mode = DMPOperatingMode.operatingModeWithOrdinal(DMPDataModule.getInstance().provideCurrentOperatingMode().get());
        switch (mode) {
            case 0:
                titleText = "Unknown";
                break;
            case 1:
                titleText = "Online only";
                if (sizeLite != 0) {
                    String str = FMSUtils.humanReadableByteCount(sizeLite, true);
                    titleText = titleText + " — " + str;
                }
                break;
            case 2:
                titleText = "Light install";
                if (sizeWithoutImage != 0) {
                    String str = FMSUtils.humanReadableByteCount(sizeWithoutImage, true);
                    titleText = titleText + " — " + str;
                }
                break;
            case 3:
                titleText = "Full install";
                if (sizeAll != 0) {
                    String str = FMSUtils.humanReadableByteCount(sizeAll, true);
                    titleText = titleText + " — " + str;
                }
                break;
        }
        runnable = new DMXSettingsNavigation(navigationController, 7);
        setupCell(rootView, R.id.storageCell, titleText, runnable);

        DMPUserSettings builder = DMPUserSettings.getInstance();
        // Read from the fms_preferences file with a default of false. For example, disabled mobile
        // data plus disabled automatic updates shows Wi-Fi only, Manual.
        boolean disableMobileData = FMSPreferences.getPreferences("fms_preferences").getBoolean("fmsDisableMobileData", false);
        String titleText2 = null;
        if (disableMobileData) {
            titleText2 = "Wi-Fi only, ";
        } else {
            titleText2 = "Mobile Data and Wi-Fi, ";
        }
        boolean disableUpdates = builder.shouldDisableAutomaticUpdates();
        if (disableUpdates) {
            titleText2 += "Manual";
        } else {
            titleText2 += "Automatic";
        }
        runnable = new DMXSettingsNavigation(navigationController, 8);
        setupCell(rootView, R.id.updatesCell, titleText2, runnable);

        DMPApplication app = DMPApplication.getInstance();
        String contentId = app.getDefaultContentId();
        DMPSQLiteDatabaseManager manager = DMPSQLiteDatabaseManager.getInstanceForContentId(contentId);
        ArrayList<DMPSearchLanguage> languages = DMPSearchLanguage.searchLanguages(manager);
        String code = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        // A stored code that matches no language keeps the previous detail text.
        String name = titleText2;
        // An empty or missing stored code falls back to en with the name English. The scan below
        // can still swap English for the language list's own name for en.
        if (TextUtils.isEmpty(code)) {
            code = "en";
            name = "English";
        }
        int len = languages.size();
        for (int i = 0; i < len; i++) {
            DMPSearchLanguage language = languages.get(i);
            // The first language whose code matches wins, and the loop stops there.
            if (language.code.equals(code)) {
                name = language.name;
                break;
            }
        }
        runnable = new DMXSettingsNavigation(navigationController, 9);
        setupCell(rootView, R.id.searchLanguageCell, name, runnable);

        String newDynadmUrl = DMPAccountHelper.getInstance().getAuth0AccessToken();
        DMPJWT dmpjwt = new DMPJWT(newDynadmUrl);
        // The AI row appears only when the access token's scopes include interface:read:dynadm.
        // Otherwise the cell is hidden and gets no listener.
        if (dmpjwt.getScopes().contains("interface:read:dynadm")) {
            String title = "Do not show";
            boolean show = builder.useDynaAI();
            if (show) {
                title = "Show Dyna AI";
            }
            runnable = new DMXSettingsNavigation(navigationController, 10);
            setupCell(rootView, R.id.dynaAICell, title, runnable);
        } else {
            View view = rootView.findViewById(R.id.dynaAICell);
            view.setVisibility(View.GONE);
        }

        detailText = null;
        runnable = new DMXSettingsNavigation(navigationController, 1);
        setupCell(rootView, R.id.alertsCell, detailText, runnable);

        detailText = null;
        // The help and privacy rows open web pages through DMXSettingsLinkRunnable codes 1 and 0.
        // The other rows push screens through DMXSettingsNavigation codes.
        runnable = new DMXSettingsLinkRunnable(this, 1);
        setupCell(rootView, R.id.helpCell, detailText, runnable);

        detailText = null;
        runnable = new DMXSettingsNavigation(navigationController, 2);
        setupCell(rootView, R.id.feedbackCell, detailText, runnable);

        detailText = null;
        runnable = new DMXSettingsNavigation(navigationController, 3);
        setupCell(rootView, R.id.termsOfUseCell, detailText, runnable);

        detailText = null;
        runnable = new DMXSettingsLinkRunnable(this, 0);
        setupCell(rootView, R.id.privacyPolicyCell, detailText, runnable);

        detailText = null;
        runnable = new DMXSettingsNavigation(navigationController, 4);
        setupCell(rootView, R.id.acknowledgementsCell, detailText, runnable);

        FMSTextView textView = rootView.findViewById(R.id.appVersion);
        String format = getString(R.string.dmx_settings_app_version_format);
        String versionString = DMPApplication.getInstance().getPartialVersionInfo();
        // The lane is always live and fills the second placeholder of the version format, after
        // the partial version string. Html.fromHtml lets the format resources carry markup.
        String updateLane = "live";
        String str = String.format(format, versionString, updateLane);
        Spanned text = Html.fromHtml(str);
        textView.setText(text);

        textView = rootView.findViewById(R.id.dataVersion);
        format = getString(R.string.dmx_settings_data_version_format);
        String version = null;
        app = DMPApplication.getInstance();
        contentId = app.getDefaultContentId();
        DMPDatabaseHelper helper = DMPDatabaseHelper.getInstanceForContentId(contentId);
        // Read from the database helper of the default content id, the same id the search
        // languages came from.
        version = helper.getVersionDb();
        str = String.format(format, version);
        text = Html.fromHtml(str);
        textView.setText(text);

        String idToken = DMPAccountHelper.getInstance().getAuth0IdToken();
        String profileName = null;

        FMSTextView firstLineText = rootView.findViewById(R.id.userFirstLine);
        FMSTextView secondLineText = rootView.findViewById(R.id.userSecondLine);
        FMSTextView thirdLineText = rootView.findViewById(R.id.userThirdLine);

        DMPApplication context = DMPApplication.getInstance();
        JsonObject profile = context.getSelectedProfile();
        // customerName is optional. Without a selected profile or without the key, profileName
        // stays null, and the profile lines and the location row hide.
        if (profile != null) {
            JsonElement element = profile.get("customerName");
            if (element != null) {
                profileName = element.getAsString();
            }
        }
        DMPJWT jwt = new DMPJWT(idToken);

        boolean isValidToken = jwt.isValidToken();
        String firstName = null;
        String lastName = null;
        String email = null;

        // Name and email are read only from a valid id token. Otherwise they stay null and are
        // never displayed.
        if (isValidToken) {
            firstName = jwt.getGivenName();
            lastName = jwt.getFamilyName();
            email = jwt.getEmail();
        }

        // With a valid token the lines show name, then an optional profile name, then email.
        // Without one, the profile name, if any, moves to the first line and the other two lines
        // hide.
        if (isValidToken) {
            firstLineText.setText(String.format(getString(R.string.dmx_settings_name_format), firstName, lastName));
            if (profileName == null) {
                secondLineText.setVisibility(View.GONE);
            } else {
                secondLineText.setVisibility(View.VISIBLE);
                secondLineText.setText(profileName);
            }
            thirdLineText.setText(email);
        } else {
            if (profileName == null) {
                firstLineText.setVisibility(View.GONE);
            } else {
                firstLineText.setVisibility(View.VISIBLE);
                firstLineText.setText(profileName);
            }
            secondLineText.setVisibility(View.GONE);
            thirdLineText.setVisibility(View.GONE);
        }

        app = DMPApplication.getInstance();
        // The row is shown only with more than one profile and a non-null profile name. For
        // example, two profiles without customerName hides the row.
        if (app.getProfiles().size() > 1 && profileName != null) {
            runnable = new DMXSettingsNavigation(navigationController, 5);
            setupCell(rootView, R.id.locationCell, profileName, runnable);
        } else {
            View view = rootView.findViewById(R.id.locationCell);
            view.setVisibility(View.GONE);
        }

        FMSTextView logOutButton = rootView.findViewById(R.id.logOutButton);
        // The listener is rebuilt on every updateUI. Confirming runs DMXSettingsAlertHandler
        // choice 0, the log-out branch; the cancel action carries no handler and performs no
        // action of its own.
        logOutButton.setOnClickListener(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                DMPMainActivity activity = (DMPMainActivity)getActivity();
                FMSAlertController controller = new FMSAlertController(activity, R.string.dmp_log_out_title, R.string.dmp_log_out_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                FMSAlertAction okAction = new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, new DMXSettingsAlertHandler(activity, 0));
                controller.actions.add(okAction);
                FMSAlertAction cancelAction = new FMSAlertAction(R.string.fms_cancel, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
                controller.actions.add(cancelAction);
                controller.show();
            }
        });
    }
}
