package com.zalnolin.dmx;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;
import com.zalnolin.moblcontent.data.MCSearchLanguage;
import com.zalnolin.moblcontent.ui.MCMainActivity;

import java.util.ArrayList;

public class DMXSearchLanguageSettingsFragment extends DMXBaseSettingsFragment implements DMXSettingsRadioGroup.Listener
{
    public DMXSettingsRadioGroup radioGroup;
    public final ArrayList languages;
    public String selectedLanguageCode;

    public DMXSearchLanguageSettingsFragment() {
        this.languages = MCSearchLanguage.searchLanguages(MCSQLiteDatabaseManager.getInstanceForContentId(MCApplication.getInstance().getDefaultContentId()));
        this.selectedLanguageCode = FMSDate.preferenceString("kSearchLanguageCode");
        if (TextUtils.isEmpty(this.selectedLanguageCode)) {
            this.selectedLanguageCode = "en";
        }
    }

    @Override public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        return layoutInflater.inflate(R.layout.fragment_dmx_search_language_settings, viewGroup, false);
    }

    @Override public final void onDestroyView() {
        this.radioGroup.removeListener(this);
        super.onDestroyView();
    }

    @Override public final void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);

        this.radioGroup = (DMXSettingsRadioGroup)view.findViewById(R.id.radioGroup);
        this.setTitle(this.getString(R.string.dmx_settings_title_search_language));
        final MCMainActivity mainActivity = (MCMainActivity)this.getActivity();

        int selectedButton = 0;
        for (int index = 0; index < this.languages.size(); ++index) {
            final MCSearchLanguage searchLanguage = (MCSearchLanguage)this.languages.get(index);
            final String name = searchLanguage.name;
            final DMXSettingsRadioCell cell = new DMXSettingsRadioCell(mainActivity, (AttributeSet)null);
            ((DMXSettingsCell)cell).setText(name);
            this.radioGroup.addView((View)cell);

            if (searchLanguage.code.equals(this.selectedLanguageCode)) {
                selectedButton = index;
            }
        }

        this.radioGroup.addButtonsForGroup(this.radioGroup);
        this.radioGroup.addListener(this);
        this.radioGroup.selectButton(selectedButton);
        
        FMSFragment.addBottomInsetsToViewMargins((View)this.radioGroup);
    }

    @Override public final void selectionDidChange(final int index) {
        try {
            this.selectedLanguageCode = ((MCSearchLanguage)this.languages.get(index)).code;
            FMSDate.setPreferenceString("kSearchLanguageCode", this.selectedLanguageCode);
        }
        catch (Throwable t) {
            FMSLog.log("Failed to set search language", 1, t);
        }
    }
}
