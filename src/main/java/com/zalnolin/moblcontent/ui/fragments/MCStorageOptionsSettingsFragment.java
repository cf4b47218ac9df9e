/*
 * Lists the install size options (lite, partial, full) with their download sizes and puts a
 * checkmark on the current operating mode. Tapping an option moves the checkmark right away and
 * opens a confirmation alert. onResume sends one content-size request per content id, and each
 * response adds its sums to three shared totals. The labels are refreshed through setButtonsText,
 * which only acts once all three totals are nonzero. Views must be bound in onViewCreated before
 * showCheckmarkForMode runs.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompatLambda1;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavAction;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCContentSizesResponseListener;
import com.zalnolin.moblcontent.net.MCProtocol;
import com.zalnolin.moblcontent.net.response.MCContentSizesResponse;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.updates.model.MCEnvironment;
import com.google.android.gms.dynamite.zzf;
import com.google.android.gms.tasks.zzr;
import com.google.firebase.messaging.Store;

import io.sentry.DateUtils;
import io.sentry.HubLambda2;

import java.util.ArrayList;
import java.util.List;

import okhttp3.internal.UtilLambda1;

public class MCStorageOptionsSettingsFragment extends MCBaseFragment {
    /**
     * Running totals in bytes: sizeAll includes images, sizeWithoutImage is the full install
     * without images, and sizeLite is the minimal install. Zero means not yet known.
     */
    public long sizeAll;
    public long sizeWithoutImage;
    public long sizeLite;

    public NavAction currentOperatingMode;
    public NavAction newOperatingMode;
    public zzr forceFullDownloadNextUpdate;
    public zzf telemetry;

    public FMSTextView liteSize;
    public FMSTextView partialSize;
    public FMSTextView fullSize;

    public ImageView liteCheckmark;
    public ImageView partialCheckmark;
    public ImageView fullCheckmark;

    public View layoutLiteInstall;
    public View layoutPartialInstall;
    public View layoutFullInstall;

    /**
     * Maps layout option ids to the mode numbers used by showCheckmarkForMode: 0 is lite (1) and 1
     * is partial (2). Any other id falls to full (3).
     */
    private class MCInstallOptionClickListener extends FMSDebouncingOnClickListener {


        private final int optionId;

        private MCInstallOptionClickListener(int i) {
            this.optionId = i;
        }

        public void doClick(View view) {
            switch (this.optionId) {
                case 0:
                    MCStorageOptionsSettingsFragment.this.showConfirmationAlert(1);
                    return;
                case 1:
                    MCStorageOptionsSettingsFragment.this.showConfirmationAlert(2);
                    return;
                default:
                    MCStorageOptionsSettingsFragment.this.showConfirmationAlert(3);
                    return;
            }
        }
    }

    /**
     * Closes the screen through the host activity, so the host must be an MCMainActivity or the
     * cast fails.
     */
    private class MCStorageCloseClickListener extends FMSDebouncingOnClickListener {


        private MCStorageCloseClickListener() {
        }

        public void doClick(View view) {
            ((MCMainActivity) MCStorageOptionsSettingsFragment.this.getActivity()).handleHamburgerClose();
        }
    }

    private class MCStorageContentSizesListener implements MCContentSizesResponseListener {


        private MCStorageContentSizesListener() {
        }

        /**
         * Common assets are calculator, css, script and thumbnail. For example, with common 10,
         * lite database 5, full database 20 and images 30, this adds 15 to sizeLite, 30 to
         * sizeWithoutImage and 60 to sizeAll. The sums are added rather than assigned so the
         * totals build up across content ids.
         */
        public void contentSizesWasSuccessful(MCContentSizesResponse mcContentSizesResponse) {
            long commonAssetSize = 0;
            commonAssetSize = (((mcContentSizesResponse.assets.calculator + commonAssetSize) + mcContentSizesResponse.assets.css) + mcContentSizesResponse.assets.script) + mcContentSizesResponse.assets.thumbnail;
            long liteSize = commonAssetSize + mcContentSizesResponse.databases.lite;
            long fullinstallSize = commonAssetSize + mcContentSizesResponse.databases.full;
            long imageSize = mcContentSizesResponse.assets.image;
            synchronized (this) {
                MCStorageOptionsSettingsFragment.this.sizeLite += liteSize;
                MCStorageOptionsSettingsFragment.this.sizeWithoutImage += fullinstallSize;
                MCStorageOptionsSettingsFragment.this.sizeAll += fullinstallSize + imageSize;
            }
            // Called after every response. It only changes the text once all three totals are
            // nonzero.
            MCStorageOptionsSettingsFragment.this.setButtonsText();
        }
    }

    public MCStorageOptionsSettingsFragment() {
    }

    public final boolean hidesBottomBarWhenPushed() {
        return true;
    }

    public final List getRightItems() {
        final List rightItems = new ArrayList<>();
        rightItems.add(this.newCloseBarButtonItem(new MCStorageCloseClickListener()));
        return rightItems;
    }

    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.currentOperatingMode = Store.getInstance().provideCurrentOperatingMode();
        this.newOperatingMode = Store.getInstance().provideNewOperatingMode();
        this.forceFullDownloadNextUpdate = Store.getInstance().provideForceFullDownloadNextUpdatePreferences();
        this.telemetry = zzf.getInstance();
    }

    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        return LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_storage_options, viewGroup, false);
    }

    public final void onResume() {
        super.onResume();
        // Any zero total means the sizes are missing or partial, so all three are reset before new
        // requests are sent. Otherwise a second round would add on top of the old sums. With no
        // content ids, nothing is sent and the totals stay zero.
        if (sizeAll == 0 || sizeWithoutImage == 0 || sizeLite == 0) {
            final MCApplication mcApplication = (MCApplication) FMSApplication.getInstance();
            sizeAll = (sizeWithoutImage = (sizeLite = 0));
            for (final String contentId : mcApplication.getContentIds()) {
                final MCEnvironment fmsEnvironment = new MCEnvironment(contentId);
                final FMSWebserviceCommonRequestPayload requestPayload = new FMSWebserviceCommonRequestPayload(fmsEnvironment);
                MCProtocol.sendContentSizesRequest(requestPayload, new MCStorageContentSizesListener());
            }
        } else {
            // All three totals are known, so the labels can be refreshed without going back to the
            // network.
            this.setButtonsText();
        }
    }

    public final void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.layoutLiteInstall = view.findViewById(R.id.layoutLiteInstall);
        this.layoutPartialInstall = view.findViewById(R.id.layoutPartialInstall);
        this.layoutFullInstall = view.findViewById(R.id.layoutFullInstall);
        this.liteSize = view.findViewById(R.id.textViewLiteSize);
        this.partialSize = view.findViewById(R.id.textViewPartialSize);
        this.fullSize = view.findViewById(R.id.textViewFullSize);
        this.liteCheckmark = view.findViewById(R.id.imageViewLiteCheckmark);
        this.partialCheckmark = view.findViewById(R.id.imageViewPartialCheckmark);
        this.fullCheckmark = view.findViewById(R.id.imageViewFullCheckmark);
        mFragmentTitle = getResources().getStringArray(R.array.menu_settings)[0];
        final String[] installOptionsArray = this.getResources().getStringArray(R.array.mc_install_options);
        // All three options start hidden, and only those named in the mc_install_options resource
        // are shown. Only the exact strings "minimal", "partial" and "complete" match, and any
        // other entry is ignored.
        this.layoutLiteInstall.setVisibility(View.GONE);
        this.layoutPartialInstall.setVisibility(View.GONE);
        this.layoutFullInstall.setVisibility(View.GONE);
        // The stored mode is converted to the 1-3 numbering used by showCheckmarkForMode and
        // showConfirmationAlert.
        final int currentMode = DateUtils.operatingModeWithOrdinal(this.currentOperatingMode.get());
        FMSLog.i("MCStorageOptionsSettingsFragment.onViewCreated: currentOperatingMode is " + DateUtils.modeToString(currentMode));
        for (final String s2 : installOptionsArray) {
            if (s2.equals("minimal")) {
                this.layoutLiteInstall.setOnClickListener(new MCInstallOptionClickListener(0));
                this.layoutLiteInstall.setVisibility(View.VISIBLE);
            } else if (s2.equals("partial")) {
                this.layoutPartialInstall.setOnClickListener(new MCInstallOptionClickListener(1));
                this.layoutPartialInstall.setVisibility(View.VISIBLE);
            } else if (s2.equals("complete")) {
                this.layoutFullInstall.setOnClickListener(new MCInstallOptionClickListener(2));
                this.layoutFullInstall.setVisibility(View.VISIBLE);
            }
        }
        this.showCheckmarkForMode(currentMode);
        getNavigationItem().setTitle(this.getString(R.string.hamburger_storage_options));
    }

    /**
     * Acts only when every total is nonzero, and posts the update to the UI thread because
     * responses may arrive on another thread.
     */
    public final void setButtonsText() {
        if (sizeAll != 0 && sizeWithoutImage != 0 && sizeLite != 0) {
            this.runOnUiThread(new ActivityCompatLambda1(24, this));
        }
    }

    /**
     * Every checkmark is hidden first so at most one shows. A mode outside 1-3 leaves all three
     * hidden.
     */
    public final void showCheckmarkForMode(int mode) {
        this.liteCheckmark.setVisibility(View.GONE);
        this.partialCheckmark.setVisibility(View.GONE);
        this.fullCheckmark.setVisibility(View.GONE);
        switch (mode) {
            case 1: {
                this.liteCheckmark.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                this.partialCheckmark.setVisibility(View.VISIBLE);
                break;
            }
            case 3: {
                this.fullCheckmark.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    public final void showConfirmationAlert(int mode) {
        // The checkmark moves before the user confirms. If the fragment has no activity, no alert
        // is shown but the checkmark still changes.
        this.showCheckmarkForMode(mode);
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            FMSAlertController controller = new FMSAlertController(activity, R.string.update_option_changed_title, R.string.update_option_changed_message, 3);
            controller.actions.add(new FMSAlertAction("Cancel", 2, new HubLambda2(13, this)));
            // The OK action is built with the chosen mode; the Cancel action gets only the
            // fragment.
            controller.actions.add(new FMSAlertAction("OK", 3, new UtilLambda1(mode, this)));
            controller.show();
        }
    }
}
