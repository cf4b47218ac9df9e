/*
 * A lazily created single instance reads the bundled terms page from the app's assets and records
 * whether the user accepted it. The acceptance goes to a boolean preference obtained once from
 * DMPDataModule in the constructor.
 */
package com.zalnolin.acog.data.fragments.tos;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.zalnolin.fmslib.xml.plist.util.Stringer;

import java.io.IOException;

public class ACOGTermsOfServiceData {

    DMPApplication application = DMPApplication.getInstance();
    DMPBooleanPreference tosAccepted = null;

    private static ACOGTermsOfServiceData instance = null;

    public static ACOGTermsOfServiceData getInstance() {
        if (instance == null) {
            instance = new ACOGTermsOfServiceData();
        }

        return instance;
    }

    private ACOGTermsOfServiceData() {
        super();

        tosAccepted = DMPDataModule.getInstance().provideTosAcceptedPreferences();
    }

    /**
     * Reads files/tos.html from the assets through Stringer and returns its text, or null when
     * opening the asset throws IOException.
     */
    public String getHTML() {
        String s = null;
        try {
            s = Stringer.convert(application.getAssets().open("files/tos.html"), "").getBuilder().toString();
        } catch (IOException e) {
            e.printStackTrace();
            s = null;
        }

        return s;
    }

    public void setToSAccepted(Boolean isAccepted) {
        tosAccepted.set(isAccepted);
    }
}
