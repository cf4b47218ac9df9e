/*
 * Records named telemetry events with string details in a local SQLite database and uploads them
 * in batches to a per-package submit endpoint. The constructor builds the endpoint URI and opens
 * the database session. add() then does all its work on a new background thread: it registers the
 * event name and stores an entry and its details. Inside a lock on the consumer, it uploads every
 * stored entry once more than ten are waiting. telemetryDataForJSON wraps those entries with
 * device and app metadata, and a 200 response deletes the entries that were sent.
 */
package com.zalnolin.fmslib.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;


import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryDetail;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryEntry;
import com.zalnolin.fmslib.analytics.telemetry.bean.FMSTelemetryItem;
import com.zalnolin.fmslib.FMSUtils;

import java.util.Map;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics consumer that stores telemetry entries in a local database
 * and uploads them in batches.
 */
public final class FMSTelemetryAnalyticsConsumer implements FMSAnalyticsConsumer
{
	/**
	 * Built once in the constructor as <protocol>://<host>/telemetry/<package name>/1/submit.
	 */
	public final Uri           telemetryURL;
	public final String        appName;
	/**
	 * Null when the database could not be opened; add() then drops every event.
	 */
	public DBTelemetrySession telemetrySession;
	public DBTelemetryMaster.DevOpenHelper mHelper;

	public FMSTelemetryAnalyticsConsumer()
	{
		FMSLog.i("FMSTelemetryAnalyticsConsumer created.");
		FMSApplication mca = FMSApplication.getInstance();

		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(mca.fmsWebServiceProtocol());
		uriBuilder.encodedAuthority(mca.fmsWebServiceHostname());
		uriBuilder.appendPath("telemetry");
		uriBuilder.appendPath(mca.getPackageName());
		uriBuilder.appendPath(String.valueOf(1));
		uriBuilder.appendPath("submit");
		telemetryURL = uriBuilder.build();

		appName = FMSApplication.getInstance().getString(R.string.app_name);
		// The placeholder name is rejected when the consumer is built, so uploads never carry it;
		// the exception reaches whoever creates the consumer.
		if(appName.equals("FIXME"))
		{
			throw new RuntimeException("You need to override R.string.app_name");
		}

		// ******************************************************

		// instantiate the dao as a precondition for starting a telemetry session.
		if(mHelper == null)
		{
			try
			{
				Context context = FMSApplication.getInstance();
				File cacheDir = context.getFilesDir();
				File dbDir = new File(cacheDir, "db");
				dbDir.mkdirs();
				String filename = "FMSTelemetry.db";
				File file = new File(dbDir, filename);
				String fullFilename = file.getAbsolutePath();

				// The database file lives at files/db/FMSTelemetry.db with schema version 1;
				// mkdirs above makes sure the db folder exists first.
				mHelper = new DBTelemetryMaster.DevOpenHelper(FMSApplication.getInstance(), fullFilename, null, 1);
				SQLiteDatabase db = mHelper.getWritableDatabase();
				DBTelemetryMaster daoMaster = new DBTelemetryMaster(db);
				telemetrySession = daoMaster.newSession();
			}
			catch(Exception e)
			{
				// Any failure leaves both fields null, so add() becomes a no-op instead of failing
				// later; the constructor still completes.
				mHelper = null;
				telemetrySession = null;
				FMSLog.log("Failed to open telemetry db", 1, e);
				return;
			}
		}
		// ******************************************************
	}

	// ******************************************************

	@Override
	public final void add(final String entryName, final Map<String, String> details)
	{
		if(telemetrySession == null)
		{
			return;
		}

		// Each call starts its own thread, so the caller never blocks on disk or network and calls
		// may run at the same time; only the upload block below is serialized.
		new Thread()
		{
			@Override
			public void run()
			{
				// create the item if it does not exist yet
				if(telemetrySession.fmsItemFactory.loadItemByName(entryName) == null)
				{
					FMSTelemetryItem item = new FMSTelemetryItem(entryName);
					telemetrySession.fmsItemFactory.insert(item);
				}

				// Each entry gets a random UUID as its identifier and the current time as an
				// ISO-8601 string; the details below point at it through that identifier.
				FMSTelemetryEntry entry = new FMSTelemetryEntry(UUID.randomUUID().toString(), FMSDate.iso8601StringFromDate(new Date()), entryName, "");
				telemetrySession.fmsEntryFactory.insert(entry);

				if(details != null && details.size() > 0)
				{
					Set keys = details.keySet();
					List<FMSTelemetryDetail> dets = new ArrayList<FMSTelemetryDetail>();
					for(Object key : keys)
					{
						// Null keys are dropped, while a null value is kept as marker text so the
						// key still shows up.
						if(key == null)
						{
							continue;
						}
						String keyname = (String) key;
						String value = (String) details.get(key);
						if(value == null)
						{
							// You probably still want to know the key was set.
							value = "[null]";
						}
						FMSTelemetryDetail detail = new FMSTelemetryDetail(null, entry.getIdentifier(), keyname, value);
						dets.add(detail);
					}

					try
					{
						// All details go in one transaction; if it fails, the entry stays stored
						// without details and the upload check still runs.
						telemetrySession.fmsDetailsFactory.insertInTx(dets);
					}
					catch(Throwable e)
					{
						FMSLog.log("FMSTelemetryAnalyticsConsumer: insertInTx failed for entry " + entryName, 1, e);
					}
				}

				// The lock serializes the load, upload and delete across add() threads, so two
				// threads do not send the same batch at once.
				synchronized(FMSTelemetryAnalyticsConsumer.this)
				{
					if(telemetrySession == null)
					{
						return;
					}

					// Loads every stored entry with its details; for example, the eleventh stored
					// event triggers an upload of all eleven.
					List<FMSTelemetryEntry> unsent = telemetrySession.fmsEntryFactory.loadAllWithDetails();
					int count = unsent.size();

					// upload only once more than 10 entries are waiting
					if(count <= 10)
					{
						return;
					}
					// All entries in the db are unsent; confirmed uploads are deleted.

					Request.Builder builder = new Request.Builder()
						.url(telemetryURL.toString())
						.header("Content-Encoding", "gzip")
						.addHeader("CONNECTION", "keep-alive")
						.addHeader("Content-Type", "application/json")
						.addHeader("X-Accept", "application/json");

					try
					{
						MediaType JSON = MediaType.parse("application/json; charset=utf-8");
						String json = telemetryDataForJSON(unsent);
						// The whole batch is sent as one PUT with a JSON body.
						builder.method("PUT", RequestBody.create(JSON, json));
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}

					Request request = builder.build();
					String result = "";
					OkHttpClient hc = FMSApplication.getInstance().sharedHttpClient();
					try
					{
						Response response = hc.newCall(request).execute();

						if(response.isSuccessful())
						{
							try
							{
								InputStream input = response.body().source().inputStream();
								result = FMSUtils.stringFromInputStream(input);
								// An empty body counts as failure: the method returns and the
								// entries stay for the next upload attempt.
								if(result.length() == 0)
								{
									throw new Exception("Empty response");
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
								return;
							}

							int code = response.code();
							Log.i(FMSApplication.APP_LOG_TAG, "FMSTelemetry: response code:" + code + "json result:" + result);
							// Only status 200 deletes entries; any other outcome keeps them, so
							// the batch is retried when the next add() finds more than ten
							// waiting.
							if(code == 200)
							{
								// Deletes exactly the list that was loaded and sent, so entries
								// stored by other threads after the load remain.
								telemetrySession.fmsEntryFactory.delete(unsent);
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * This creates the telemetry JSON object.
	 * @param unsent a list of telemetry entries to convert
	 * @return the JSON payload as a string
	 * @throws JSONException
	 */
	public final String telemetryDataForJSON(List<FMSTelemetryEntry> unsent) throws JSONException
	{
		// Entries are serialized in list order through their own dictionaryForJSON.
		JSONArray entries = new JSONArray();
		for(FMSTelemetryEntry entry : unsent)
		{
			entries.put(entry.dictionaryForJSON());
		}

		FMSApplication mca = FMSApplication.getInstance();
		String appIdentifier = mca.getPackageName();
		String appMarketingVersion = mca.versionName;
		String appBuildNumber = String.valueOf(mca.versionCode);
		DisplayMetrics dm = FMSApplication.getInstance().getResources().getDisplayMetrics();

		JSONObject json = new JSONObject();
		json.put("version", 1);

		String deviceOS = "Android";
		json.put("deviceOS", deviceOS);

		UUID uuid = UUID.randomUUID();
		// A new UUID is drawn on every call, so a retried batch carries a different
		// uploadIdentifier.
		json.put("uploadIdentifier", uuid);

		String deviceModel = Build.MODEL;
		json.put("deviceModel", deviceModel);

		String deviceSystemName = android.os.Build.MANUFACTURER;
		json.put("deviceSystemName", deviceSystemName);

		String deviceSystemVersion = Build.VERSION.RELEASE;
		json.put("deviceSystemVersion", deviceSystemVersion);

		String deviceUniqueIdentifier = FMSDevice.getSubscriptionId();
		json.put("deviceUniqueIdentifier", deviceUniqueIdentifier);

		String deviceClass = FMSDevice.getDeviceClass();
		json.put("deviceUserInterfaceIdiom", deviceClass);

		json.put("appIdentifier", appIdentifier);
		json.put("appName", appName);
		json.put("appMarketingVersion", appMarketingVersion);
		json.put("appBuildNumber", appBuildNumber);

		String date = FMSDate.iso8601StringFromDate(new Date());
		json.put("date", date);

		json.put("telemetryEntries", entries);

		// Formatted as text such as "{1080, 1920}", width first, not as a JSON array.
		String screenResolution = "{" + dm.widthPixels + ", " + dm.heightPixels + "}";
		json.put("screenResolution", screenResolution);

		float screenDensity = dm.density;
		json.put("screenDensity", screenDensity);

		// App-supplied extra data is nested as its own object under customAppData.
		JSONObject custom = mca.getAdditionalTelemetryInformation();

		json.put("customAppData", custom);

		String jsonStr = json.toString();
		Log.d("json:", jsonStr);
		return jsonStr;
	}
}
