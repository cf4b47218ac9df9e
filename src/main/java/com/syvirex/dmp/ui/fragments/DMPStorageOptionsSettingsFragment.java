/*
 * Lets the user pick among lite, partial and full install modes, shows the download size of each,
 * and applies a confirmed choice. Rows are shown only for the option keys listed in the
 * install_options string array. A tap moves the checkmark, then asks for confirmation: Cancel puts
 * the checkmark back on the stored current mode, while OK writes the new mode preference, logs
 * telemetry, may set a force-full-download flag and starts an update check. Sizes are requested
 * once per content id when the fragment resumes, and the replies are added into three running
 * totals that fill the size labels.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.DMPContentSizesResponseListener;
import com.syvirex.dmp.DMPTelemetry;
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
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DMPStorageOptionsSettingsFragment extends DMPBaseFragment {

    /**
     * Row containers start hidden in onViewCreated and become visible only when their key appears
     * in install_options.
     */
    View layoutLiteInstall;
    View layoutPartialInstall;
    View layoutFullInstall;
    FMSTextView liteSize;
    FMSTextView partialSize;
    FMSTextView fullSize;
    ImageView liteCheckmark;
    ImageView partialCheckmark;
    ImageView fullCheckmark;

    /**
     * The current mode is only read here, for the checkmark and the telemetry "from" value; a
     * confirmed choice is written to newOperatingMode and never to currentOperatingMode.
     */
    DMPIntPreference currentOperatingMode;
    DMPIntPreference newOperatingMode;
    DMPBooleanPreference forceFullDownloadNextUpdate;
    DMPTelemetry telemetry;

    /**
     * These are running byte totals summed over all content ids. Zero in any of them means the
     * sizes are not fetched yet, both for onResume and for setButtonsText.
     */
    long sizeAll;
    long sizeWithoutImage;
    long sizeLite;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three preferences come from the shared data module once per fragment instance,
        // before any view callback uses them.
        currentOperatingMode = DMPDataModule.getInstance().provideCurrentOperatingMode();
        newOperatingMode = DMPDataModule.getInstance().provideNewOperatingMode();
        forceFullDownloadNextUpdate = DMPDataModule.getInstance().provideForceFullDownloadNextUpdatePreferences();
        telemetry = DMPTelemetry.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inf, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inf, container, savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        return inflater.inflate(R.layout.fragment_storage_options, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layoutLiteInstall = view.findViewById(R.id.layoutLiteInstall);
        layoutPartialInstall = view.findViewById(R.id.layoutPartialInstall);
        layoutFullInstall = view.findViewById(R.id.layoutFullInstall);
        liteSize = view.findViewById(R.id.textViewLiteSize);
        partialSize = view.findViewById(R.id.textViewPartialSize);
        fullSize = view.findViewById(R.id.textViewFullSize);
        liteCheckmark = view.findViewById(R.id.imageViewLiteCheckmark);
        partialCheckmark = view.findViewById(R.id.imageViewPartialCheckmark);
        fullCheckmark = view.findViewById(R.id.imageViewFullCheckmark);

        setFragmentTitle(getResources().getStringArray(R.array.menu_settings)[0]);

        String[] options = getResources().getStringArray(R.array.install_options);
        // Hiding all rows first means a key missing from the array leaves its row hidden and
        // unclickable. Unknown keys match no branch and are ignored.
        layoutLiteInstall.setVisibility(View.GONE);
        layoutPartialInstall.setVisibility(View.GONE);
        layoutFullInstall.setVisibility(View.GONE);

        int current = DMPOperatingMode.operatingModeWithOrdinal(currentOperatingMode.get());
        FMSLog.i("DMPStorageOptionsSettingsFragment.onViewCreated: currentOperatingMode is " + DMPOperatingMode.modeToString(current));

        // Operating modes: 1 = lite, 2 = partial, 3 = full
        for (String option : options) {
            if (option.equals("minimal")) {
                layoutLiteInstall.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        showConfirmationAlert(1);
                    }
                });
                layoutLiteInstall.setVisibility(View.VISIBLE);
            }
            else if (option.equals("partial")) {
                layoutPartialInstall.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        showConfirmationAlert(2);
                    }
                });
                layoutPartialInstall.setVisibility(View.VISIBLE);
            }
            else if (option.equals("complete")) {
                layoutFullInstall.setOnClickListener(new FMSDebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        showConfirmationAlert(3);
                    }
                });
                layoutFullInstall.setVisibility(View.VISIBLE);
            }
        }
        // The checkmark starts on the stored current mode, not on any pending new mode.
        showCheckmarkForMode(current);
        getNavigationItem().setTitle(getString(R.string.hamburger_storage_options));
    }

    /**
     * Hides all three checkmarks and then shows at most one. Any value other than 1, 2 or 3 leaves
     * none visible.
     */
    void showCheckmarkForMode(int mode) {
        liteCheckmark.setVisibility(View.GONE);
        partialCheckmark.setVisibility(View.GONE);
        fullCheckmark.setVisibility(View.GONE);
        if (mode == 1) {
            liteCheckmark.setVisibility(View.VISIBLE);
        }
        else if (mode == 2) {
            partialCheckmark.setVisibility(View.VISIBLE);
        }
        else if (mode == 3) {
            fullCheckmark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The checkmark moves to the tapped row before the user confirms. If the fragment has no
     * activity, no alert appears, nothing is saved, and the checkmark stays on the tapped row.
     */
    void showConfirmationAlert(int mode) {
        showCheckmarkForMode(mode);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FMSAlertController ac = new FMSAlertController(
                    activity,
                    R.string.update_option_changed_title,
                    R.string.update_option_changed_message,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            ac.addAction(new FMSAlertAction(
                    "Cancel",
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                    action -> showCheckmarkForMode(DMPOperatingMode.operatingModeWithOrdinal(currentOperatingMode.get()))));
            ac.addAction(new FMSAlertAction(
                    "OK",
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
                    action -> onOptionCheck(mode)));
            ac.show();
        }
    }

    /**
     * The tapped mode is not compared with the current one, so choosing the active mode again
     * still writes the preference, logs telemetry and runs an update check.
     */
    private void onOptionCheck(int mode) {
        FMSLog.i("onOptionCheck: newOperatingMode is " + DMPOperatingMode.modeToString(mode));
        newOperatingMode.set(mode);
        int current = DMPOperatingMode.operatingModeWithOrdinal(currentOperatingMode.get());

        HashMap<String, String> options = new HashMap<>();
        options.put("from", DMPOperatingMode.modeToString(current));
        options.put("to", DMPOperatingMode.modeToString(mode));
        telemetry.addTelemetryEntry("storage-option-changed", options);

        // The notice alert appears only when the current mode is lite. Its single button has a
        // null handler, so it only informs the user. For example, current 1 and new 3 shows it,
        // while current 2 and new 3 does not.
        if (current == 1) {
            FragmentActivity activity = getActivity();
            FMSAlertController ac = new FMSAlertController(
                    activity,
                    R.string.alert_partial_install_in_progress_title,
                    R.string.alert_partial_install_in_progress_message,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            ac.addAction(new FMSAlertAction(R.string.fms_ok, FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null));
            ac.show();
        }
        // The flag is set when leaving lite or moving to lite (for example 3 to 1), but not for a
        // switch between 2 and 3. It is never cleared here.
        if (current == 1 || mode == 1) {
            // Forces a full download on the next update
            forceFullDownloadNextUpdate.set(true);
        }
        // This runs last, after both preferences have been written.
        DMPUpdateHelper.getInstance().checkForUpdates();
    }

    @Override
    public List<FMSBarButtonItem> getRightItems() {
        List<FMSBarButtonItem> buttons = new ArrayList<>();
        // The close button assumes the host activity is a DMPMainActivity, and the cast fails
        // otherwise.
        buttons.add(newCloseBarButtonItem(new FMSDebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                ((DMPMainActivity)getActivity()).handleHamburgerClose();
            }
        }));

        return buttons;
    }

    @Override
    public boolean hidesBottomBarWhenPushed()
    {
        return true;
    }

    void setButtonsText() {
        // Once every total is non-zero, each further response updates the labels again, so they
        // can show a partial sum until the last content id replies.
        if (sizeAll == 0 || sizeWithoutImage == 0 || sizeLite == 0) {
            return;
        }
        // The labels are set on the UI thread because this method is also called from the size
        // response callbacks.
        runOnUiThread(() -> {
            liteSize.setText(FMSUtils.humanReadableByteCount(sizeLite, true));
            partialSize.setText(FMSUtils.humanReadableByteCount(sizeWithoutImage, true));
            fullSize.setText(FMSUtils.humanReadableByteCount(sizeAll, true));
        });
    }

    /**
     * Resets the totals and sends one request per content id. Each reply adds lite = lite db +
     * common, partial = full db + common, and full = full db + common + image. For example,
     * calculator 1, css 2, script 3 and thumbnail 4 give common 10; with lite db 50, full db 200
     * and image 500, the totals grow by 60, 210 and 710.
     */
    void fetchContentSizes() {
        DMPApplication application = DMPApplication.getInstance();
        sizeLite = 0;
        sizeWithoutImage = 0;
        sizeAll = 0;
        for (String contentId : application.getContentIds()) {
            FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(new DMPEnvironment(contentId));
            DMPContentSizesResponseListener listener = new DMPContentSizesResponseListener() {
                @Override
                public void contentSizesWasSuccessful(DMPContentSizesResponse response) {
                    DMPContentSizesResponse.Assets assets = response.assets;
                    long commonSize = assets.calculator + assets.css + assets.script + assets.thumbnail;

                    // The lock on the fragment keeps the three additions from different callbacks
                    // from interleaving.
                    synchronized (DMPStorageOptionsSettingsFragment.this) {
                        sizeLite += response.databases.lite + commonSize;
                        sizeWithoutImage += response.databases.full + commonSize;
                        sizeAll += (response.databases.full + commonSize + assets.image);
                    }
                    setButtonsText();
                }
            };
            DMPProtocol.sendContentSizesRequest(payload, listener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes are fetched only while some total is still zero. Otherwise the cached totals are
        // shown again without a new request.
        if (sizeAll == 0 || sizeWithoutImage == 0 || sizeLite == 0) {
            fetchContentSizes();
        }
        else {
            setButtonsText();
        }
    }
}
