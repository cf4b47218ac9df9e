/*
 * Collects, when constructed for one content id, the values kept in this web service environment:
 * the content id, the version of that content's local database, a database mode of "full" or
 * "lite", the app name string resource and a fixed capability list.
 */
package com.zalnolin.moblcontent.updates.model;

import android.content.Context;

import androidx.annotation.Keep;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.net.webservice.FMSWebserviceEnvironment;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.utils.MCDatabaseHelper;
import com.google.firebase.messaging.Store;

import io.sentry.util.LogUtils;

@Keep
public class MCEnvironment extends FMSWebserviceEnvironment
{
	public String contentid;
	public String databaseVersion;
	public String databaseMode;
	public String appname;
	public String[] capabilities;

	public MCEnvironment(String contentId) {
		Context context = MCApplication.getInstance();
		MCDatabaseHelper databaseHelper = MCDatabaseHelper.getInstanceForContentId(contentId);

		this.contentid = contentId;
		this.databaseVersion = databaseHelper.getVersionDb();

		int mode = LogUtils.operatingModeWithOrdinal(Store.getInstance().provideNewOperatingMode().get());
		// Any mode other than 0 or 1 keeps "full"; mode 0 switches to "lite" only when the install
		// options array contains "minimal".
		this.databaseMode = "full";
		// Mode 0 defers to the install options, mode 1 always uses the lite database
		if( mode == 0 ) {
			String[] options = MCApplication.getInstance().getResources().getStringArray(R.array.mc_install_options);
			for( String option : options ) {
				if( option.equals("minimal") ) {
					this.databaseMode = "lite";
					break;
				}
			}
		} else if( mode == 1 ) {
			this.databaseMode = "lite";
		}

		this.appname = context.getString(R.string.update_app_name);

		// Always a single entry, "topic-changes".
		this.capabilities = new String[1];
		this.capabilities[0] = "topic-changes";
	}
}
