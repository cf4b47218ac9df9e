/*
 * Settings screen that shows the device ID from the DeviceInfo singleton, with a button to email a
 * debug log and a done button that goes back. The inflated view is kept in a field and reused when
 * the view is recreated. The title comes from the third entry of the settings menu array.
 */
package com.syvirex.dmp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.syvirex.dmp.data.fragments.device.DeviceInfo;

public class DMPDeviceInformationFragment extends DMPBaseFragment {

    protected View mInflateView;

    TextView textViewDeviceID;
    TextView mTitleText;

    DeviceInfo deviceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceInfo= DeviceInfo.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // On reuse, the cached view is first detached from its old parent, because Android refuses
        // to add a view that already has a parent.
        if (mInflateView == null) {
            mInflateView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_device_information_layout, null, false);
        } else {
            if (mInflateView.getParent() != null)
                ((ViewGroup) mInflateView.getParent()).removeView(mInflateView);
        }

        setFragmentTitle(getResources().getStringArray(R.array.menu_settings)[2]);

        mTitleText = mInflateView.findViewById(R.id.fragment_titlebar_titletext);
        textViewDeviceID= mInflateView.findViewById(R.id.textViewDeviceID);

        // The lambdas call getActivity at click time, so they assume the fragment is still
        // attached then.
        mInflateView.findViewById(R.id.buttonSendDebugLog).setOnClickListener(view ->
                deviceInfo.sendDebugLogViaEmail(getActivity()));

        mInflateView.findViewById(R.id.fragment_titlebar_button_done).setOnClickListener(view ->
                                getActivity().onBackPressed());

        // Runs after the views above are looked up, since it writes into mTitleText and
        // textViewDeviceID.
        setContentData();
        return mInflateView;
    }

    /**
     * Copies the title set by setFragmentTitle into the title bar and shows the device ID.
     */
    private void setContentData() {
        mTitleText.setText(getFragmentTitle());
        textViewDeviceID.setText(deviceInfo.getDeviceID());
    }

}
