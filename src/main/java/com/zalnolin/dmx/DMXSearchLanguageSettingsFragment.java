/*
 * Lets the user pick the search language from those in the default content database, shown as a
 * single-choice list, and saves the chosen code to default preferences under kSearchLanguageCode.
 * The constructor loads the languages and the saved code. onViewCreated builds one radio cell per
 * language in list order and checks the saved one. selectionDidChange maps the cell index back to
 * the list to store the new code.
 */
package com.zalnolin.dmx;

import com.zalnolin.fmslib.FMSPreferences;
import com.syvirex.dmp.data.fragments.search.DMPSearchLanguage;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.DMPApplication;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSFragment;

import java.util.ArrayList;

public class DMXSearchLanguageSettingsFragment extends DMXBaseSettingsFragment implements DMXSettingsRadioGroup.Listener
{
    public DMXSettingsRadioGroup radioGroup;
    public final ArrayList languages;
    public String selectedLanguageCode;

    public DMXSearchLanguageSettingsFragment() {
        this.languages = DMPSearchLanguage.searchLanguages(DMPSQLiteDatabaseManager.getInstanceForContentId(DMPApplication.getInstance().getDefaultContentId()));
        this.selectedLanguageCode = FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode");
        // Falls back to en when no code has been saved, since TextUtils.isEmpty treats null and an
        // empty string alike.
        if (TextUtils.isEmpty(this.selectedLanguageCode)) {
            this.selectedLanguageCode = "en";
        }
    }

    @Override public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        super.onCreateView(layoutInflater, viewGroup, bundle);
        return layoutInflater.inflate(R.layout.fragment_dmx_search_language_settings, viewGroup, false);
    }

    @Override public final void onDestroyView() {
        // Pairs with addListener in onViewCreated so callbacks stop after the view is destroyed.
        this.radioGroup.removeListener(this);
        super.onDestroyView();
    }

    @Override public final void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);

        this.radioGroup = (DMXSettingsRadioGroup)view.findViewById(R.id.radioGroup);
        this.setTitle(this.getString(R.string.dmx_settings_title_search_language));
        final DMPMainActivity mainActivity = (DMPMainActivity)this.getActivity();

        int selectedButton = 0;
        for (int index = 0; index < this.languages.size(); ++index) {
            final DMPSearchLanguage searchLanguage = (DMPSearchLanguage)this.languages.get(index);
            final String name = searchLanguage.name;
            final DMXSettingsRadioCell cell = new DMXSettingsRadioCell(mainActivity, (AttributeSet)null);
            cell.setText(name);
            this.radioGroup.addView((View)cell);

            // A saved code that matches no language leaves the first cell checked.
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
            // The field is updated before the write, so if saving throws, the field holds the new
            // code while the stored preference keeps the old one; the error is only logged.
            this.selectedLanguageCode = ((DMPSearchLanguage)this.languages.get(index)).code;
            FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, "kSearchLanguageCode", this.selectedLanguageCode);
        }
        catch (Throwable t) {
            FMSLog.log("Failed to set search language", 1, t);
        }
    }
}
