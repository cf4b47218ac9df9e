/*
 * Lets the user pick one of up to three install levels (minimal, partial, complete) and records
 * the pick as an operating mode of 1, 2 or 3. onViewCreated shows only the rows named in the
 * mc_install_options string array. With exactly one entry, it sets the matching mode at once and
 * starts the update check without offering a choice. onResume builds the three byte totals by
 * sending one content-sizes request per content id and adding up the replies. Tapping a row stores
 * a pending mode and its size; Continue checks that size against free space, may ask for
 * confirmation, then applies the mode and returns control to the main activity.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.room.RoomOpenHelper;

import com.amplitude.api.DeviceInfo;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceCommonRequestPayload;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.MCContentSizesResponseListener;
import com.zalnolin.moblcontent.net.MCProtocol;
import com.zalnolin.moblcontent.net.response.MCContentSizesResponse;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.updates.MCUpdateHelper;
import com.zalnolin.moblcontent.updates.model.MCEnvironment;
import com.google.firebase.messaging.Store;

import java.io.File;
import java.util.LinkedHashSet;

import io.sentry.util.LogUtils;

public class MCInstallationOptionsFragment extends MCBaseFragment
{
    public TextView titleMain;
    public TextView introMain;

    public View layoutLiteInstall;
    public View layoutPartialInstall;
    public View layoutFullInstall;

    public TextView liteSize;
    public TextView partialSize;
    public TextView fullSize;

    public ImageView liteCheckmark;
    public ImageView partialCheckmark;
    public ImageView fullCheckmark;

    /**
     * Byte totals per install level, summed over all content ids; if any of them is zero, the code
     * treats the sizes as not yet loaded.
     */
    public long sizeLite = 0;
    public long sizePartial = 0;
    public long sizeAll = 0;

	/**
	 * Copied from the matching total when a row is tapped, so it does not follow changes to the
	 * totals made after the tap.
	 */
	public long chosenSize;

	public boolean minimalIsAnOption = false;

    public Button buttonContinue;

	/**
	 * Mode picked by the last row tap; it starts at 1, but Continue stays disabled until some row
	 * has been tapped.
	 */
	public int temporaryOperatingMode = 1;

	/**
	 * Set to false whenever a mode is applied, both on the Continue path and on the single-option
	 * path.
	 */
	public final DeviceInfo isNeedToShowInstallOptions = new DeviceInfo(3, Store.getInstance().store, "IsNeedToShowInstallOptions", false);

	/**
	 * Set to true only when the minimal row was offered and Continue applies mode 2 or 3.
	 */
	public final DeviceInfo alertOnNextUpdateCompletion = new DeviceInfo(3, Store.getInstance().store, "AlertOnNextUpdateCompletion", false);

	public final RoomOpenHelper newOperatingMode = Store.getInstance().provideNewOperatingMode();

	@Override
	public boolean hidesBottomBarWhenPushed()
	{
		return true;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_installation_options_layout, null, false);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // All three totals being nonzero means an earlier fetch has finished, so the labels are
        // refreshed without new requests; otherwise every total is fetched again.
        if (sizeAll != 0 && sizePartial != 0 && sizeLite != 0)
        {
            runOnUiThread(() ->
	        {
		        if (sizeAll != 0 && sizePartial != 0 && sizeLite != 0)
		        {
			        liteSize.setText(FMSUtils.humanReadableByteCount(sizeLite));
			        partialSize.setText(FMSUtils.humanReadableByteCount(sizePartial));
			        fullSize.setText(FMSUtils.humanReadableByteCount(sizeAll));
		        }
	        });
        }
        else
        {
            LinkedHashSet<String> contentIds = MCApplication.getInstance().getContentIds();
            // Reset before the loop because each reply adds to the totals instead of replacing
            // them.
            sizeLite = 0;
            sizePartial = 0;
            sizeAll = 0;
            for (String contentId : contentIds)
            {
                FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(new MCEnvironment(contentId));
                MCProtocol.sendContentSizesRequest(payload, new MCContentSizesResponseListener()
	            {
		            @Override
		            public void contentSizesWasSuccessful(MCContentSizesResponse response)
		            {
			            MCContentSizesResponse.Assets assets = response.assets;

			            // Asset bytes common to all three levels; for example, calculator 10, css
			            // 5, script 20 and thumbnail 15 give 50.
			            long size = assets.calculator + assets.css + assets.script + assets.thumbnail;

			            synchronized (this)
			            {
				            // With assets 50, lite database 100, full database 300 and images 400,
				            // one reply adds 150 to lite, 350 to partial and 750 to all.
				            sizeLite += size + response.databases.lite;
				            sizePartial += size + response.databases.full;
				            sizeAll += size + response.databases.full + assets.image;
			            }

			            // Runs after every reply, so the labels show running sums until the last
			            // content id has answered.
			            runOnUiThread(() ->
			            {
				            if (sizeAll != 0 && sizePartial != 0 && sizeLite != 0)
				            {
					            liteSize.setText(FMSUtils.humanReadableByteCount(sizeLite));
					            partialSize.setText(FMSUtils.humanReadableByteCount(sizePartial));
					            fullSize.setText(FMSUtils.humanReadableByteCount(sizeAll));
				            }
			            });
		            }
	            });
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundResource(R.color.mcPrimaryColor);

        buttonContinue = (Button) view.findViewById(R.id.buttonContinue);
        buttonContinue.setOnClickListener(v ->
        {
	        // Used both by the direct path and by the alert's install action, so both apply the
	        // choice through the same steps.
	        Runnable installRunnable = () ->
	        {
		        FMSLog.i("Continue: setting the operating mode to " + LogUtils.modeToString(temporaryOperatingMode));
		        newOperatingMode.set(temporaryOperatingMode);

		        if (minimalIsAnOption && temporaryOperatingMode != 1)
		        {
			        alertOnNextUpdateCompletion.set(true);
		        }

		        // Cleared after the mode is saved and before the update check and the launch-state
		        // refresh.
		        isNeedToShowInstallOptions.set(false);

		        MCUpdateHelper.getInstance().checkForUpdates();
		        ((MCMainActivity) getActivity()).updateLaunchState();
	        };

	        File dataDirectory = Environment.getDataDirectory();
	        StatFs stat = new StatFs(dataDirectory.getPath());
	        // Free bytes are available blocks times block size; for example, 1,000,000 blocks of
	        // 4096 bytes is about 4.1 GB.
	        long totalSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();

	        // Warn when free space is below twice the size of the chosen install
	        if (totalSize < chosenSize * 2L)
	        {
		        // For example, a 1.5 GB choice needs 3 GB; with 2 GB free the alert is shown, and
		        // with 4 GB free the install runs directly.
		        MCMainActivity activity = (MCMainActivity) getActivity();

		        String alertMessage = String.format(getString(R.string.dmp_initial_install_alert_message_format),
				        FMSUtils.humanReadableByteCount(totalSize), FMSUtils.humanReadableByteCount(chosenSize * 2L));
		        FMSAlertController alertController = new FMSAlertController(activity,
						getString(R.string.dmp_initial_install_alert_title),
						alertMessage,
						FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

		        // Passes no handler, so choosing this action runs none of the install steps and
		        // the current row choice stays in place.
		        FMSAlertAction changeButton =
						new FMSAlertAction(R.string.dmp_initial_install_alert_change_button,
								FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
								null);
		        alertController.actions.add(changeButton);

		        // Only this action applies the choice when free space is low.
		        FMSAlertAction installButton =
						new FMSAlertAction(R.string.dmp_initial_install_alert_install_button,
								FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive,
								(a) -> installRunnable.run());
		        alertController.actions.add(installButton);

		        alertController.show();
	        }
	        else
	        {
		        installRunnable.run();
	        }
        });

        titleMain = (TextView) view.findViewById(R.id.textViewTitleInstalling);
        introMain = (TextView) view.findViewById(R.id.textViewIntroInstalling);

        layoutLiteInstall = view.findViewById(R.id.layoutLiteInstall);
        layoutPartialInstall = view.findViewById(R.id.layoutPartialInstall);
        layoutFullInstall = view.findViewById(R.id.layoutFullInstall);

        liteSize = (TextView) view.findViewById(R.id.textViewLiteSize);
        partialSize = (TextView) view.findViewById(R.id.textViewPartialSize);
        fullSize = (TextView) view.findViewById(R.id.textViewFullSize);

        liteCheckmark = (ImageView) view.findViewById(R.id.imageViewLiteCheckmark);
        partialCheckmark = (ImageView) view.findViewById(R.id.imageViewPartialCheckmark);
        fullCheckmark = (ImageView) view.findViewById(R.id.imageViewFullCheckmark);

        titleMain.setText(getString(R.string.install_opt_title));
        introMain.setText(getString(R.string.install_opt_intro));

        // Fills the labels at once if totals from an earlier fetch are still held, for example
        // when the view is created again.
        runOnUiThread(() ->
        {
	        if (sizeAll != 0 && sizePartial != 0 && sizeLite != 0)
	        {
		        liteSize.setText(FMSUtils.humanReadableByteCount(sizeLite));
		        partialSize.setText(FMSUtils.humanReadableByteCount(sizePartial));
		        fullSize.setText(FMSUtils.humanReadableByteCount(sizeAll));
	        }
        });

        // Stays disabled until a row tap has set both the pending mode and chosenSize.
        buttonContinue.setEnabled(false);

        // All rows start hidden; the loop below reveals only the ones named in the resource array.
        layoutLiteInstall.setVisibility(View.GONE);
        layoutPartialInstall.setVisibility(View.GONE);
        layoutFullInstall.setVisibility(View.GONE);

        String[] options = getResources().getStringArray(R.array.mc_install_options);
        // A single entry skips the choice: its mode is applied right away and the size check and
        // alert are never reached.
        if (options.length == 1)
        {
	        String optionName = options[0];
	        if (optionName.equals("minimal"))
	        {
		        minimalIsAnOption = true;
		        // Set directly rather than through temporaryOperatingMode, so
		        // alertOnNextUpdateCompletion is not set on this path.
		        newOperatingMode.set(1);
	        }
	        else if (optionName.equals("partial"))
	        {
		        newOperatingMode.set(2);
	        }
	        else if (optionName.equals("complete"))
	        {
		        newOperatingMode.set(3);
	        }

	        // An entry that matches none of the three names sets no mode here, but the flag is
	        // still cleared and the update check still runs.
	        isNeedToShowInstallOptions.set(false);

			MCUpdateHelper.getInstance().checkForUpdates();
	        ((MCMainActivity) getActivity()).updateLaunchState();
        }
        else
        {
	        // Entries other than the three known names are ignored; each known name wires its
	        // row's click handler and makes the row visible.
	        for (String optionName : options)
	        {
		        if (optionName.equals("minimal"))
		        {
			        minimalIsAnOption = true;
			        // Each row handler shows only its own checkmark, records its mode and current
			        // size, and enables Continue.
			        layoutLiteInstall.setOnClickListener(v ->
			        {
				        liteCheckmark.setVisibility(View.VISIBLE);
				        partialCheckmark.setVisibility(View.GONE);
				        fullCheckmark.setVisibility(View.GONE);
				        temporaryOperatingMode = 1;
				        chosenSize = sizeLite;
				        buttonContinue.setEnabled(true);
			        });
			        layoutLiteInstall.setVisibility(View.VISIBLE);
		        }
		        else if (optionName.equals("partial"))
		        {
			        layoutPartialInstall.setOnClickListener(v ->
			        {
				        liteCheckmark.setVisibility(View.GONE);
				        partialCheckmark.setVisibility(View.VISIBLE);
				        fullCheckmark.setVisibility(View.GONE);
				        temporaryOperatingMode = 2;
				        chosenSize = sizePartial;
				        buttonContinue.setEnabled(true);
			        });
			        layoutPartialInstall.setVisibility(View.VISIBLE);
		        }
		        else if (optionName.equals("complete"))
		        {
			        layoutFullInstall.setOnClickListener(v ->
			        {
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
}
