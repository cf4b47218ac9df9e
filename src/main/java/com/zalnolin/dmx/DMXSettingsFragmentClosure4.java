package com.zalnolin.dmx;

import androidx.fragment.app.FragmentLambda0;

import com.zalnolin.moblcontent.MCContentSizesResponseListener;
import com.zalnolin.moblcontent.net.response.MCContentSizesResponse;

public final class DMXSettingsFragmentClosure4 implements MCContentSizesResponseListener {

    public final DMXSettingsFragment fragment;

    public DMXSettingsFragmentClosure4(DMXSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void contentSizesWasSuccessful(MCContentSizesResponse res) {
        MCContentSizesResponse.Assets assets = res.assets;
        long sharedAssets = assets.calculator + assets.script + assets.thumbnail + assets.css;

        synchronized (this) {
            fragment.sizeLite += sharedAssets + res.databases.lite;
            fragment.sizeWithoutImage += sharedAssets + res.databases.full;
            fragment.sizeAll += sharedAssets + res.databases.full + assets.image;
        }

        fragment.runOnUiThread(new FragmentLambda0(this, 15));
    }

}
