/*
 * Runs a device-code sign-in screen. The first resume posts for a device code on a worker thread,
 * then shows the user code and the verification link. It also starts a countdown timer that
 * refreshes the expiry text every half second, and a poller thread that waits one interval and
 * then calls fetchNewAccessToken in blocking mode, repeating until a token arrives, the fragment
 * detaches or the code expires. A successful token fetch stores the tokens through the account
 * helper and asks the activity to update its launch state; the poller then restarts the activity
 * with its own intent. deviceCodeResponse, accessTokenResponse and timer are shared between the UI
 * thread, the worker threads and the timer thread, and a token fetch needs deviceCodeResponse to
 * be set first.
 */
package com.syvirex.dmp.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.net.request.RFC6749AccessTokenRequest;
import com.syvirex.dmp.net.response.RFC6749AccessTokenResponse;
import com.syvirex.dmp.net.response.RFC8628DeviceCodeResponse;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSNavigationBar;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds its sign-in state in fields that outlive a pause, so resuming continues the current code
 * instead of starting over.
 */
public class MDXAuthenticationFragment extends DMPBaseAuthenticationFragment
{
    // Views
    private FMSNavigationBar navigationBar;
    private LinearLayout linearLayout;
    private FMSTextView codeTextView;
    private FMSTextView urlTextView;
    private FMSTextView expiryTextView;
    private FMSTextView errorTextView;
    private FMSTextView followTextView;
    private FMSTextView activateNowTextView;
    private FMSButton refreshButton;
    private ProgressBar progressBar;

    // Components
    private Timer timer;
    /**
     * Null until the first device-code response is parsed, and replaced by each refresh; onResume
     * uses null to decide whether a code was ever requested.
     */
    private RFC8628DeviceCodeResponse deviceCodeResponse;
    /**
     * Becomes non-null only when a token request succeeds, and nothing in this class clears it;
     * once set, it stops the poller loop and the onResume retry.
     */
    private RFC6749AccessTokenResponse accessTokenResponse;

    // ------------------------------------------------------------------------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        FMSLog.i("MDXAuthenticationFragment.onCreateView()");

        // The layout is inflated without attaching it to the container, because the fragment
        // framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_mdx_authenticate, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // getActivity can return null if the fragment has detached, in which case the navigation
        // bar keeps its default title.
        DMPMainActivity activity = (DMPMainActivity) getActivity();

        // Navigation Bar
        navigationBar = view.findViewById(R.id.navigationBar);

        if (activity != null)
        {
            ImageView logoImageView = new ImageView(activity);
            logoImageView.setImageDrawable(getResources().getDrawable(R.drawable.dmp_logo));
            logoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.fmsTintColor));

            DMPApplication.getInstance().clearTintOnImageViewIfNecessary(logoImageView);

            // These sizes are already in pixels, so the cast changes nothing.
            int logoWidth = (int) getResources().getDimensionPixelSize(R.dimen.dmp_logo_width_navigation_bar);
            int logoHeight = (int) getResources().getDimensionPixelSize(R.dimen.dmp_logo_height_navigation_bar);
            ViewGroup.MarginLayoutParams imageParams = new ViewGroup.MarginLayoutParams(logoWidth, logoHeight);
            // setMargins takes raw pixels, so this is 2 px on each side at any screen density.
            imageParams.setMargins(2, 2, 2, 2);

            logoImageView.setLayoutParams(imageParams);
            navigationBar.setCustomTitleView(logoImageView);
        }

        // Views

        linearLayout = view.findViewById(R.id.linearLayout);
        codeTextView = view.findViewById(R.id.codeTextView);

        urlTextView = view.findViewById(R.id.urlTextView);

        expiryTextView = view.findViewById(R.id.expiryTextView);
        errorTextView = view.findViewById(R.id.errorTextView);
        followTextView = view.findViewById(R.id.followTextView);
        activateNowTextView = view.findViewById(R.id.activateNowTextView);
        refreshButton = view.findViewById(R.id.refreshButton);

        // Refreshing requests a brand-new code, which replaces deviceCodeResponse, cancels the
        // running countdown and starts a new one.
        refreshButton.setOnClickListener((v) -> fetchNewDeviceCode());

        progressBar = view.findViewById(R.id.progressBar);

        // Version
        FMSTextView versionTextView = view.findViewById(R.id.versionTextView);
        // The version string resource is formatted with the partial version info and "live", then
        // rendered as HTML.
        versionTextView.setText(Html.fromHtml(String.format(getString(R.string.hamburger_version), FMSApplication.getInstance().getPartialVersionInfo(), "live")));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On a later resume, for example after coming back from the browser tab, one immediate
        // non-blocking token attempt is made instead of waiting for the poller's next tick.
        if (deviceCodeResponse != null) {
            // A device code request was made; only fetch an access token if we don't have one yet
            if (accessTokenResponse == null) {
                fetchNewAccessToken(false);
            }
        } else {
            // We've never attempted a device code request so make one
            fetchNewDeviceCode();
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------------------------------------------------------------------

    private void fetchNewAccessToken(boolean block) {
        // The request runs on its own thread because OkHttp's execute is synchronous, and Android
        // rejects network calls on the main thread.
        Thread t = new Thread(() ->
        {
            // Skipped once detached, because getString needs the fragment to be attached to a
            // context.
            if (isAttached()) {
                // Build request
                Request.Builder builder = new Request.Builder();
                builder.url(getString(R.string.mdx_access_token_url));

                // Add headers
                builder.addHeader("Authorization", getString(R.string.mdx_auth_header));

                // Add request body
                RFC6749AccessTokenRequest accessTokenRequest = RFC6749AccessTokenRequest.getTokenWithDeviceCode(deviceCodeResponse.deviceCode);
                // The token request is sent as a form-encoded body built from the device code.
                String stringBody = accessTokenRequest.formEncodeBody();
                RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), stringBody);
                builder.post(body);

                // Build the request
                Request request = builder.build();
                OkHttpClient httpClient = FMSApplication.getInstance().sharedHttpClient();

                // Firing off request
                try {
                    Response response = httpClient.newCall(request).execute();

                    // A non-2xx status, such as while the user has not yet entered the code, only
                    // closes the body; accessTokenResponse stays null, so the poller tries again.
                    if (response.isSuccessful()) {
                        // Parse response
                        ResponseBody responseBody = response.body();
                        String responseBodyString = responseBody.string();
                        responseBody.close();

                        // Map JSON response to model
                        Gson gson = new Gson();
                        // This is written on a worker thread and read by the poller loop and by
                        // onResume on other threads.
                        accessTokenResponse = gson.fromJson(responseBodyString, RFC6749AccessTokenResponse.class);

                        DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
                        // Both tokens are persisted before the activity is told to move on.
                        accountHelper.updateMDXAuthentication(accessTokenResponse.accessToken, accessTokenResponse.refreshToken);

                        DMPMainActivity activity = (DMPMainActivity) getFragmentActivity();

                        if (activity != null) {
                            // updateLaunchState touches views, so it is posted to the UI thread.
                            runOnUiThread(() -> activity.updateLaunchState());
                        }
                    } else {
                        // The body is closed so the shared client can reuse the connection.
                        response.body().close();
                    }
                } catch (Exception e) {
                    // Any exception here, such as a network error or a response that does not
                    // parse, shows an alert whose OK button finishes the activity.
                    errorAlert();
                }
            }
        });

        t.start();

        // The poller passes true so that each loop check sees this attempt's result; onResume
        // passes false and returns at once.
        if (block) {
            try {
                // An interrupt while waiting is swallowed, and the caller simply continues.
                t.join();
            } catch (Throwable ignored) {

            }
        }
    }

    /**
     * Shows the failure alert on the UI thread. It does nothing if the fragment no longer has an
     * activity.
     */
    private void errorAlert() {
        DMPMainActivity activity = (DMPMainActivity) getActivity();

        if (activity != null) {
            runOnUiThread(() -> {
                FMSAlertController alert = new FMSAlertController(activity, R.string.mdx_auth_failed_title, R.string.mdx_auth_failed_message, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                alert.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, (FMSAlertAction action) -> {
                    // Dismissing the alert closes the whole activity rather than letting the user
                    // retry.
                    activity.finish();
                }));

                alert.show();
            });
        }
    }

    /**
     * Requests a fresh device code on a worker thread. It then rebuilds the countdown timer and,
     * if an activity is present, fills in the code views and starts a new poller thread.
     */
    private void fetchNewDeviceCode() {
        new Thread(() ->
        {
            if (isAttached()) {
                // Build request
                Request.Builder builder = new Request.Builder();
                builder.url(getResources().getString(R.string.mdx_device_code_url));

                // Add headers
                builder.addHeader("Authorization", getString(R.string.mdx_auth_header));

                // Add request body
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\"grant_type\": \"client_credentials\",\"scope\": \"read\"}");
                // The body is a fixed JSON payload; only the Authorization header comes from
                // resources.
                builder.post(body);

                // Build the request
                Request request = builder.build();
                OkHttpClient httpClient = FMSApplication.getInstance().sharedHttpClient();

                // Firing off request
                try {
                    // The status is not checked here, so a body that fails to parse or lacks the
                    // expected fields ends up in the catch below.
                    Response response = httpClient.newCall(request).execute();

                    // Parse response
                    ResponseBody responseBody = response.body();
                    String responseBodyString = responseBody.string();
                    responseBody.close();

                    // Map JSON response to RFC8628DeviceCodeResponse
                    Gson gson = new Gson();
                    deviceCodeResponse = gson.fromJson(responseBodyString, RFC8628DeviceCodeResponse.class);

                    // If interval is null default to 5 seconds
                    if (deviceCodeResponse.interval == null) {
                        // An omitted interval means polling every 5 seconds.
                        deviceCodeResponse.interval = 5;
                    }

                    // Absolute expiry in epoch milliseconds; for example, expiresIn 900 gives now
                    // + 900000 ms.
                    long expiryUnixTimestamp = (new Date().getTime()) + (deviceCodeResponse.expiresIn * 1000L);

                    // The previous countdown is stopped so that a refreshed code does not have two
                    // timers writing the expiry text.
                    if (timer != null) {
                        timer.cancel();
                    }

                    timer = new Timer();
                    // Starts immediately and ticks every 500 ms, twice a second, so the seconds
                    // shown never skip a value.
                    timer.scheduleAtFixedRate(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            long now = (new Date()).getTime();
                            // Remaining whole seconds, truncated, so 0.9 s left counts as 0 and
                            // already reads as expired.
                            long diff = (expiryUnixTimestamp - now) / 1000L;
                            boolean isExpired = diff <= 0;

                            String s = "";

                            if (!isExpired) {
                                // Example: diff 3725 gives minutes 62, hours 1, minutes 2, seconds
                                // 5, so the text is "This code is valid for 1 hour, 2 minutes, 5
                                // seconds."
                                long minutes = (diff) / 60L;
                                long hours = minutes / 60L;
                                minutes = minutes % 60L;
                                long seconds = (diff) % 60L;

                                s = "This code is valid for ";

                                if (hours == 1) {
                                    s = s + hours + " hour, ";
                                } else if (hours > 0) {
                                    s = s + hours + " hours, ";
                                }

                                if (minutes == 1) {
                                    s = s + minutes + " minute, ";
                                } else if (minutes > 0) {
                                    s = s + minutes + " minutes, ";
                                }

                                if (seconds == 1) {
                                    s = s + seconds + " second.";
                                } else if (seconds > 0) {
                                    s = s + seconds + " seconds.";
                                }

                                // When seconds is 0, the text ends in ", ". For example, diff 120
                                // gives "2 minutes, ", which becomes "2 minutes.".
                                s = s.replaceFirst(", $", ".");    // Slice off an end comma
                            } else {
                                // Cancelling here makes this the last tick, but its expired
                                // message is still posted below.
                                timer.cancel();
                                s = "This code has expired.";
                            }

                            String expiryMessageString = s + " Tap the button below to refresh it.";

                            runOnUiThread(() ->
                            {
                                expiryTextView.setText(expiryMessageString);
                            });
                        }
                    }, 0, 500);

                    // Views are filled only if an activity is still there; the timer keeps ticking
                    // either way.
                    DMPMainActivity activity = (DMPMainActivity) getFragmentActivity();

                    if (activity != null) {
                        runOnUiThread(() ->
                        {
                            // Reveals the code, link and instructions, and hides the spinner and
                            // any earlier error.
                            linearLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            followTextView.setVisibility(View.VISIBLE);
                            activateNowTextView.setVisibility(View.VISIBLE);
                            errorTextView.setVisibility(View.GONE);
                            codeTextView.setText(deviceCodeResponse.userCode);
                            codeTextView.setVisibility(View.VISIBLE);
                            urlTextView.setText(deviceCodeResponse.verificationUri);
                            urlTextView.setVisibility(View.VISIBLE);
                            urlTextView.setOnClickListener((view) ->
                            {
                                // The complete verification URI is preferred when the server
                                // supplied one; otherwise the plain one is opened.
                                Uri uri = deviceCodeResponse.verificationUriComplete != null
                                        ? Uri.parse(deviceCodeResponse.verificationUriComplete)
                                        : Uri.parse(deviceCodeResponse.verificationUri);

                                CustomTabsIntent.Builder builder1 = new CustomTabsIntent.Builder();
                                // The custom tab's toolbar uses the app's primary color.
                                builder1.setToolbarColor(getResources().getColor(R.color.dmpPrimaryColor));

                                CustomTabsIntent customTabsIntent = builder1.build();
                                customTabsIntent.launchUrl(activity, uri);
                            });

                            // Poll for an access token until one is received
                            new Thread(() ->
                            {
                                // Stops once a token is stored, the fragment detaches, or this
                                // code's own expiry time has passed.
                                while (accessTokenResponse == null && isAttached() && new Date().getTime() < expiryUnixTimestamp) {
                                    try {
                                        // Waits one interval before every attempt, so with
                                        // interval 5 the first request goes out after 5000 ms.
                                        Thread.sleep(deviceCodeResponse.interval * 1000);
                                    } catch (Exception ignored) {
                                    }

                                    // Blocking, so the loop condition reads this attempt's result
                                    // before sleeping again.
                                    fetchNewAccessToken(true);
                                }

                                if (accessTokenResponse != null) {
                                    // Relaunching the activity's own intent lets it start again
                                    // now that authentication is stored.
                                    runOnUiThread(() -> activity.startActivity(activity.getIntent()));
                                }
                            }).start();
                        });
                    }
                } catch (Exception e) {
                    // On failure the content is made visible and the spinner hidden, but no code
                    // is filled in.
                    DMPMainActivity activity = (DMPMainActivity) getFragmentActivity();

                    if (activity != null) {
                        runOnUiThread(() ->
                        {
                            linearLayout.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        });
                    }
                }
            }
        }).start();
    }
}
