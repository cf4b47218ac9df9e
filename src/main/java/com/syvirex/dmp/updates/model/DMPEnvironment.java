/*
 * Fills the webservice environment for one content id with its id, the local database version, the
 * install mode as full or lite, the app name from resources and a single capability. Every value
 * is read once in the constructor, so a change to the mode preference or the database needs a new
 * instance.
 */
package com.syvirex.dmp.updates.model;

import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.R;
import com.syvirex.dmp.data.DMPDataModule;
import com.syvirex.dmp.data.DMPOperatingMode;
import com.syvirex.dmp.utils.DMPDatabaseHelper;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceEnvironment;

public class DMPEnvironment extends FMSWebserviceEnvironment {

    public String databaseMode;
    public String databaseVersion;
    public String appname;
    public String contentid;
    public String[] capabilities;

    public DMPEnvironment(String contentId) {
        super();

        DMPApplication application = DMPApplication.getInstance();
        DMPDatabaseHelper dbHelper = DMPDatabaseHelper.getInstanceForContentId(contentId);

        this.contentid = contentId;

        this.databaseVersion = dbHelper.getVersionDb();

        int installOption =
                DMPOperatingMode.operatingModeWithOrdinal(DMPDataModule.getInstance().provideNewOperatingMode().get());
        // Mode 1 always gives lite. Mode 0 gives lite only when the install_options resource array
        // contains minimal. Any other mode keeps full.
        this.databaseMode = "full";
        // 0 = minimal install, 1 = search install
        if (installOption == 0) {
            String[] options = application.getResources().getStringArray(R.array.install_options);

            for (String option : options) {
                if (option.equals("minimal")) {
                    this.databaseMode = "lite";
                    break;
                }
            }
        } else if (installOption == 1) {
            this.databaseMode = "lite";
        }

        this.appname = application.getString(R.string.update_app_name);

        capabilities = new String[1];
        capabilities[0] = "topic-changes";
    }
}
