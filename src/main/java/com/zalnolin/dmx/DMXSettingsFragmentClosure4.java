/*
 * Adds one content item's reported asset and database sizes to a settings fragment's three running
 * totals (lite, without images, everything), then schedules the fragment's updateUI on the UI
 * thread.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.DMPContentSizesResponseListener;
import com.syvirex.dmp.net.response.DMPContentSizesResponse;

public final class DMXSettingsFragmentClosure4 implements DMPContentSizesResponseListener {

    public final DMXSettingsFragment fragment;

    public DMXSettingsFragmentClosure4(DMXSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void contentSizesWasSuccessful(DMPContentSizesResponse res) {
        DMPContentSizesResponse.Assets assets = res.assets;
        // Calculator, script, thumbnail and CSS assets go into every tier. With these summing to
        // 10, lite 5, full 20 and image 100, the totals grow by 15, 30 and 130.
        long sharedAssets = assets.calculator + assets.script + assets.thumbnail + assets.css;

        synchronized (this) {
            fragment.sizeLite += sharedAssets + res.databases.lite;
            fragment.sizeWithoutImage += sharedAssets + res.databases.full;
            fragment.sizeAll += sharedAssets + res.databases.full + assets.image;
        }

        fragment.runOnUiThread(fragment::updateUI);
    }

}
