/*
 * Singleton that reads the bundled terms-of-service page from the app assets and records
 * acceptance through a boolean preference supplied by the data module.
 */
package com.syvirex.dmp.data.fragments.tos;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.pref.DMPBooleanPreference;
import com.zalnolin.fmslib.xml.plist.util.Stringer;

import java.io.IOException;

public class DMPTermsOfServiceData {

    private static DMPTermsOfServiceData instance = null;
    /**
     * Resolves the application and the preference once, so they stay fixed for the life of the
     * instance.
     */
    private DMPTermsOfServiceData() {
        application = DMPApplication.getInstance();
        tosAccepted = DMPDataModule.getInstance().provideTosAcceptedPreferences();
    }

    public static DMPTermsOfServiceData getInstance() {
        if (instance == null) {
            instance = new DMPTermsOfServiceData();
        }
        return instance;
    }


    DMPApplication application;

    DMPBooleanPreference tosAccepted;
    /**
     * Reads "files/tos.html" through Stringer.convert and returns the text collected in its
     * builder.
     */
    public String getHTML() {
        /* Grab the html from the assets */
        Stringer tosHTML = null;
        try {
            tosHTML =
                Stringer.convert(application.getAssets().open(
                        "files/tos.html"), "");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tosHTML.getBuilder().toString();
    }

    /**
     * Writes the value through the preference object obtained at construction.
     */
    public void setToSAccepted(Boolean tosAccepted) {
        this.tosAccepted.set(tosAccepted);
    }
}
