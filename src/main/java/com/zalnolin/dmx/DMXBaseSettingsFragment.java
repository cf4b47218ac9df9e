package com.zalnolin.dmx;

import androidx.annotation.NonNull;

import com.zalnolin.moblcontent.ui.fragments.MCBaseFragment;

import java.util.ArrayList;

public class DMXBaseSettingsFragment extends MCBaseFragment {
    @NonNull
    @Override
    public final ArrayList getRightItems () {
        ArrayList result = new ArrayList<>();

        if (getArguments() == null || !getArguments().getBoolean("hideCloseButton", false)) {
            result.add(newCloseBarButtonItem(new DMXDynaAIHistoryView.AnonymousClass1(this, 1)));
        }

        return result;
    }

    @Override
    public boolean hidesBottomBarWhenPushed () {
        return true;
    }
}
