/*
 * Lets the user pick how much content to install: mode 1 minimal, 2 partial or 3 complete. The
 * offered options come from the install_options string array. A single entry is applied at once
 * without asking. Several entries reveal matching rows, and tapping a row records a pending mode.
 * Whenever onResume finds any total still zero, per-content sizes are requested, and each response
 * adds to shared totals and refreshes the labels. Continue checks free storage, then saves the
 * mode, starts an update check and lets the activity recompute its launch state.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPContentSizesResponseListener;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.syvirex.dmp.data.pref.DMPIntPreference;
import com.syvirex.dmp.net.DMPProtocol;
import com.syvirex.dmp.net.response.DMPContentSizesResponse;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.updates.DMPUpdateHelper;
import com.syvirex.dmp.updates.model.DMPEnvironment;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;

public class DMPInstallationOptionsFragment extends DMPBaseFragment {

    Button buttonContinue;
    TextView titleMain;
    TextView introMain;
    View layoutLiteInstall;
    View layoutPartialInstall;
    View layoutFullInstall;

    TextView liteSize;
    TextView partialSize;
    TextView fullSize;

    ImageView liteCheckmark;
    ImageView partialCheckmark;
    ImageView fullCheckmark;

    /**
     * Set when minimal is among the offered options, and read by Continue to decide whether to
     * flag an alert and a forced full download for the next update.
     */
    boolean minimalIsAnOption = false;

    int temporaryOperatingMode = 1;  // minimal until user makes a decision
    /**
     * Byte totals summed across content ids by fetchContentSizes; zero means not yet known, which
     * both setButtonsText and onResume test.
     */
    long sizeLite, sizePartial, sizeAll, chosenSize;

    DMPBooleanPreference isNeedToShowInstallOptions;
    DMPBooleanPreference alertOnNextUpdateCompletion;
    DMPIntPreference newOperatingMode;

    {
        // Preference handles are taken from the data module singleton at construction, so they
        // exist before any lifecycle callback writes them.
        isNeedToShowInstallOptions = DMPDataModule.getInstance().provideIsNeedToShowInstallOptions();
        alertOnNextUpdateCompletion = DMPDataModule.getInstance().provideAlertOnNextUpdateCompletion();
        newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_installation_options_layout, null, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.color.dmpPrimaryColor);

        buttonContinue = view.findViewById(R.id.buttonContinue);
        buttonContinue.setOnClickListener(clickView -> {

            // Shared by the direct path and the low-space alert's install button, so the same save
            // sequence runs whichever way the user confirms.
            Runnable answerChosenRunnable = () -> {
                FMSLog.i("Continue: setting the operating mode to " + DMPOperatingMode.modeToString(temporaryOperatingMode));

                newOperatingMode.set(temporaryOperatingMode);

                // when minimal was offered but a larger install was chosen, alert once the update completes
                if (minimalIsAnOption && temporaryOperatingMode != 1) {
                    alertOnNextUpdateCompletion.set(true);
                    DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences().set(true);
                }

                // Cleared before updateLaunchState so the activity sees the install choice as
                // answered when it recomputes.
                isNeedToShowInstallOptions.set(false);

                DMPUpdateHelper.getInstance().checkForUpdates();

                ((DMPMainActivity) getActivity()).updateLaunchState();
            };

            // Recomputed from the mode at tap time so it reflects totals that arrived after the
            // row was tapped; for example mode 2 picks sizePartial, and anything other than 1 or 2
            // picks sizeAll.
            chosenSize = temporaryOperatingMode == 1 ? sizeLite : (temporaryOperatingMode == 2 ? sizePartial : sizeAll);

            // Example: with 500 MB chosen the check needs 1000 MB free, so 800 MB free shows the
            // alert while 1.2 GB free saves directly.
            long freeSpace = DMPStorageHelper.getInstance().getFreeSpace();

            // require twice the chosen size to be free
            if (freeSpace < (chosenSize * 2)) {

                DMPMainActivity activity = (DMPMainActivity) getActivity();

                String message = String.format(getString(R.string.dmp_initial_install_alert_message_format),
                        FMSUtils.humanReadableByteCount(freeSpace, true),
                        FMSUtils.humanReadableByteCount(chosenSize * 2, true));

                FMSAlertController alert = new FMSAlertController(activity,
                        getString(R.string.dmp_initial_install_alert_title), message,
                        FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

                // The change button carries no action, so nothing is saved and the user can pick
                // another row.
                alert.addAction(new FMSAlertAction(R.string.dmp_initial_install_alert_change_button,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));

                // The install button still runs the save sequence despite the shortage.
                alert.addAction(new FMSAlertAction(R.string.dmp_initial_install_alert_install_button,
                        FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive, action -> answerChosenRunnable.run()));

                alert.show();

            } else {
                answerChosenRunnable.run();
            }
        });

        titleMain = view.findViewById(R.id.textViewTitleInstalling);
        introMain = view.findViewById(R.id.textViewIntroInstalling);

        layoutLiteInstall = view.findViewById(R.id.layoutLiteInstall);
        layoutPartialInstall = view.findViewById(R.id.layoutPartialInstall);
        layoutFullInstall = view.findViewById(R.id.layoutFullInstall);

        liteSize = view.findViewById(R.id.textViewLiteSize);
        partialSize = view.findViewById(R.id.textViewPartialSize);
        fullSize = view.findViewById(R.id.textViewFullSize);

        liteCheckmark = view.findViewById(R.id.imageViewLiteCheckmark);
        partialCheckmark = view.findViewById(R.id.imageViewPartialCheckmark);
        fullCheckmark = view.findViewById(R.id.imageViewFullCheckmark);

        ImageView dmpLogo = view.findViewById(R.id.dmpLogo);
        DMPApplication.getInstance().clearTintOnImageViewIfNecessary(dmpLogo);

        /// set defaults
        setIntrosText();
        // On a fresh fragment all totals are zero, so this returns early; on a recreated view it
        // restores the labels from the kept totals.
        setButtonsText();

        // Stays disabled until a row tap sets a mode, so the default mode 1 is never saved without
        // a choice.
        buttonContinue.setEnabled(false);

        // All rows start hidden; only those named in the resource array are shown below.
        layoutLiteInstall.setVisibility(View.GONE);
        layoutPartialInstall.setVisibility(View.GONE);
        layoutFullInstall.setVisibility(View.GONE);

        // -------------------------------------------------------------- //
        /// configure which install options are offered, from resources
        String[] options = getResources().getStringArray(R.array.install_options);

        // With one option there is nothing to choose, so the mode is written, the flag cleared and
        // the update started here, and every row stays hidden.
        if (options.length == 1) {
            // only one option: apply it directly without asking
            String only = options[0];

            if (only.equals("minimal")) {
                minimalIsAnOption = true;
                newOperatingMode.set(1);
            } else if (only.equals("partial")) {
                newOperatingMode.set(2);
            } else if (only.equals("complete")) {
                newOperatingMode.set(3);
            }

            isNeedToShowInstallOptions.set(false);
            DMPUpdateHelper.getInstance().checkForUpdates();
            ((DMPMainActivity) getActivity()).updateLaunchState();
        } else {

            // iterate on all the options, enabling ui for them
            for (String answer : options) {
                // Names other than the three recognised ones are ignored, leaving no row for them.
                if (answer.equals("minimal")) {

                    minimalIsAnOption = true;
                    // Each row listener shows only its own checkmark, stores its mode and size,
                    // and enables Continue; the partial and complete rows follow the same pattern.
                    layoutLiteInstall.setOnClickListener(clickView -> {
                        liteCheckmark.setVisibility(View.VISIBLE);
                        partialCheckmark.setVisibility(View.GONE);
                        fullCheckmark.setVisibility(View.GONE);
                        temporaryOperatingMode = 1;
                        chosenSize = sizeLite;
                        buttonContinue.setEnabled(true);
                    });

                    layoutLiteInstall.setVisibility(View.VISIBLE);

                } else if (answer.equals("partial")) {

                    layoutPartialInstall.setOnClickListener(clickView -> {
                        liteCheckmark.setVisibility(View.GONE);
                        partialCheckmark.setVisibility(View.VISIBLE);
                        fullCheckmark.setVisibility(View.GONE);
                        temporaryOperatingMode = 2;
                        chosenSize = sizePartial;
                        buttonContinue.setEnabled(true);
                    });

                    layoutPartialInstall.setVisibility(View.VISIBLE);

                } else if (answer.equals("complete")) {

                    layoutFullInstall.setOnClickListener(clickView -> {
                        liteCheckmark.setVisibility(View.GONE);
                        partialCheckmark.setVisibility(View.GONE);
                        fullCheckmark.setVisibility(View.VISIBLE);
                        temporaryOperatingMode = 3;
                        chosenSize = sizeAll;
                        buttonContinue.setEnabled(true);
                    });

                    layoutFullInstall.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    /**
     * Posts to the UI thread because it is also called from content-size response callbacks.
     * Labels are filled only once all three totals are non-zero, so a partly arrived set never
     * shows zeros.
     */
    public void setButtonsText() {
        runOnUiThread(() -> {
            if (sizeAll == 0 || sizePartial == 0 || sizeLite == 0) return;
            liteSize.setText(FMSUtils.humanReadableByteCount(sizeLite, true));
            partialSize.setText(FMSUtils.humanReadableByteCount(sizePartial, true));
            fullSize.setText(FMSUtils.humanReadableByteCount(sizeAll, true));
        });
    }

    public void setIntrosText() {

        titleMain.setText(getString(R.string.install_opt_title));
        introMain.setText(getString(R.string.install_opt_intro));

    }

    /**
     * Resets the totals and sends one request per content id, with each successful response adding
     * its share. For one id with a 10 MB lite database, 40 MB full database, 5 MB of non-image
     * assets and 100 MB of images, the totals become 15, 45 and 145 MB.
     */
    void fetchContentSizes() {
        DMPApplication application = DMPApplication.getInstance();
        sizeLite = 0;
        sizePartial = 0;
        sizeAll = 0;
        for (String contentId : application.getContentIds()) {
            FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(new DMPEnvironment(contentId));
            DMPProtocol.sendContentSizesRequest(payload, new DMPContentSizesResponseListener() {
                @Override
                public void contentSizesWasSuccessful(DMPContentSizesResponse resp) {
                    DMPContentSizesResponse.Assets assets = resp.assets;
                    // Non-image assets, counted in every tier.
                    long assetsSize = assets.calculator + assets.css + assets.script + assets.thumbnail;
                    synchronized (this) {
                        sizeLite += resp.databases.lite + assetsSize;
                        sizePartial += resp.databases.full + assetsSize;
                        // Only the complete tier adds images on top of the full database.
                        sizeAll += resp.databases.full + assetsSize + assets.image;
                    }
                    setButtonsText();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // any time state is not complete, do calculations. previous values for the buttons may stay
        if (sizeAll == 0 || sizePartial == 0 || sizeLite == 0) {
            fetchContentSizes();
        } else {
            // All totals are known, so the labels are refreshed without refetching.
            setButtonsText();
        }
    }

    @Override
    public boolean hidesBottomBarWhenPushed() {
        return true;
    }
}
