/*
 * Base for settings screens: it always asks to hide the bottom bar when pushed and offers one
 * close bar button unless told to hide it.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.ui.fragments.DMPBaseFragment;
import androidx.annotation.NonNull;


import java.util.ArrayList;

public class DMXBaseSettingsFragment extends DMPBaseFragment {
    @NonNull
    @Override
    public final ArrayList getRightItems () {
        ArrayList result = new ArrayList<>();

        // Only an explicit true for "hideCloseButton" hides the button; missing arguments or a
        // missing key both keep it.
        if (getArguments() == null || !getArguments().getBoolean("hideCloseButton", false)) {
            result.add(newCloseBarButtonItem(new DMXClickListener(this, 1)));
        }

        return result;
    }

    @Override
    public boolean hidesBottomBarWhenPushed () {
        return true;
    }
}
