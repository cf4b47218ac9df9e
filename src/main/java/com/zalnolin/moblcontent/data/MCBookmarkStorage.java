/*
 * Keeps the user's bookmark list and a queue of pending add and remove actions, stores both as
 * JSON strings in two preference entries, and syncs them with a remote bookmarks endpoint.
 * getInstance builds the single instance on first use: it loads the stored bookmarks, fills in
 * missing content and mobl ids, drops any whose document has no title, loads the action queue and
 * then calls uploadActions. Each add or delete changes the in-memory list, queues an action, saves
 * and uploads. uploadActions sends each queued action on a background thread, removes the ones the
 * server accepted, saves, and then downloadBookmarks replaces the local list with the server's
 * list.
 */
package com.zalnolin.moblcontent.data;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.core.view.MenuHostHelper;
import androidx.work.impl.WorkerWrapper$Builder;

import com.amplitude.api.DeviceInfo;
import com.auth0.android.Auth0;
import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.moblcontent.MCApplication;
import com.google.firebase.messaging.Store;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kotlin.UnsignedKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request$Builder;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.RealResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MCBookmarkStorage {
	/**
	 * Shared with background threads; getInstance and downloadBookmarks replace the whole list
	 * rather than editing it.
	 */
	public ArrayList bookmarks;
	public MenuHostHelper bookmarkPref;
	public MenuHostHelper actionsPref;
	public ArrayList actions;
	public Auth0 accountHelper;
	public static MCBookmarkStorage instance;

	/**
	 * The lock only guards reading the reference; callers get the live list, so their changes are
	 * the stored state.
	 */
	public final ArrayList getBookmarks() {
		synchronized (this) {
			return bookmarks;
		}
	}

	public final ArrayList getActions() {
		synchronized (this) {
			return actions;
		}
	}

	/**
	 * Builds the instance lazily; all loading below runs only on the call that finds instance
	 * null.
	 */
	public static MCBookmarkStorage getInstance() {
		if (instance == null) {
			MCBookmarkStorage storage = new MCBookmarkStorage();
			Store store = Store.getInstance();
			String bookmarkKey = MCApplication.getInstance().getString(R.string.mc_bookmark_preferences_key);
			storage.bookmarkPref = new MenuHostHelper(store.store, bookmarkKey, "", 23);
			storage.actionsPref = new MenuHostHelper(Store.getInstance().store, "BookmarkActions", "", 23);
			storage.accountHelper = Auth0.getInstance();
			ArrayList bookmarks = new ArrayList();
			MCBookmark[] baseBookmarks = null;

			try {
				Gson gson = new Gson();
				String storageValue = storage.bookmarkPref.get_2();
				if (storageValue != null) {
					// A null or empty parse result leaves the bookmark list empty.
					baseBookmarks = (MCBookmark[]) gson.fromJson(MCBookmark[].class, storageValue);
					if (baseBookmarks != null && baseBookmarks.length > 0) {
						ArrayList storedBookmarks = new ArrayList(Arrays.asList(baseBookmarks));
						String defaultContent = MCApplication.getInstance().getDefaultContentId();

						for (Iterator bookmarkIter = storedBookmarks.iterator(); bookmarkIter.hasNext(); ) {
							MCBookmark bookmark = (MCBookmark) bookmarkIter.next();
							// Entries without a content id are given the application's default
							// content.
							if (bookmark.contentId == null) {
								bookmark.contentId  = defaultContent;
							}

							String moblId = bookmark.getMoblId();
							int doc_id = bookmark.mDocumentId;
							// The mobl id is looked up by document id in that content's document
							// table and stays null if no row matches.
							if (moblId == null) {
								MCSQLiteDatabaseManager db = MCSQLiteDatabaseManager.getInstanceForContentId(bookmark.contentId);
								// The lower 24 bits of the packed id hold the document id
								Cursor cursor = db.executeRequest("select syvirex_id from document where document_id =  " + (doc_id & 16777215));
								if (cursor != null) {
									if (cursor.moveToFirst()) {
										moblId = cursor.getString(0);
									}

									cursor.close();
								}

								bookmark.moblId = moblId;
							}

							// Only bookmarks whose type maps to a document class and whose title
							// is non-empty after filling are kept; the rest drop out of memory and
							// out of storage at the next save.
							MCDocument doc = MCDocument.documentForDocumentId(new MCDocumentId(bookmark.contentId, doc_id));
							if (doc != null) {
								doc.fillSearchData();
								if (!TextUtils.isEmpty(doc.title)) {
									bookmarks.add(bookmark);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Keep the stored bookmarks when they can't be filled out
				if (baseBookmarks != null) {
					// This replaces any partly built list with every parsed entry, including ones
					// the loop would have dropped.
					bookmarks = new ArrayList(Arrays.asList(baseBookmarks));
				}
			}
			synchronized (storage) {
				storage.bookmarks = bookmarks;
			}

			ArrayList actions = new ArrayList();

			try {
				Gson gson = new Gson();
				String storageValue = storage.actionsPref.get_2();
				// A missing or empty value, or a parse error swallowed below, leaves the queue
				// empty.
				if (!TextUtils.isEmpty(storageValue)) {
					MCBookmarkStorage$DMPBookmarkAction[] bookmarkActions = (MCBookmarkStorage$DMPBookmarkAction[]) gson.fromJson(MCBookmarkStorage$DMPBookmarkAction[].class, storageValue);
					if (bookmarkActions != null && bookmarkActions.length > 0) {
						actions = new ArrayList(Arrays.asList(bookmarkActions));
					}
				}
			} catch (Exception e) {
			}
			synchronized (storage) {
				storage.actions = actions;
			}

			// Sends actions left queued from an earlier run, or only refreshes from the server
			// when the queue is empty.
			storage.uploadActions();

			instance = storage;
		}
		return instance;
	}

	/**
	 * There is no duplicate check: adding the same bookmark twice stores it twice and queues two
	 * adds, each with notification type 0 (FOLLOW_NO_EMAILS).
	 */
	public final void addToBookmarks(MCBookmark bookmark) {
		getBookmarks().add(bookmark);
		getActions().add(new MCBookmarkStorage$DMPBookmarkAction(bookmark, 0));
		saveToSharedMemory();
		uploadActions();
	}

	/**
	 * Scans the whole list and keeps the index of the last entry matching both content id and
	 * document id, so only one entry is removed. For example, with [A(c1,5), B(c1,7), C(c1,5)],
	 * deleting (c1,5) ends with i = 2 and removes C while A stays. A removal action is queued even
	 * when nothing matched.
	 */
	public final void deleteFromBookmarks(MCBookmark bookmark) {
		ArrayList bookmarks = getBookmarks();
		int i = -1;
		int ii = 0;

		while(true) {
			int size = bookmarks.size();
			if (ii >= size) {
				if (i != -1) {
					bookmarks.remove(i);
				}
				getActions().add(new MCBookmarkStorage$DMPBookmarkAction(bookmark));
				saveToSharedMemory();
				uploadActions();
				break;
			}

			MCBookmark other = (MCBookmark) bookmarks.get(ii);
			if (other.contentId.equals(bookmark.contentId) && other.mDocumentId == bookmark.mDocumentId) {
				i = ii;
			}

			++ii;
		}
	}

	/**
	 * Reads the field without the lock and returns each bookmark's packed id (type in the top
	 * byte) as an Integer in list order, or an empty list when bookmarks is null.
	 */
	public final ArrayList getAllDocumentIds() {
		ArrayList documentIds = new ArrayList();
		ArrayList bookmarks = this.bookmarks;
		if (bookmarks != null) {
			Iterator bookmarkIter = bookmarks.iterator();

			while(bookmarkIter.hasNext()) {
				MCBookmark bookmark = (MCBookmark) bookmarkIter.next();
				documentIds.add(bookmark.mDocumentId);
			}
		}

		return documentIds;
	}

	/**
	 * When the flag read through WorkerWrapper$Builder is true, nothing runs: no upload and no
	 * download.
	 */
	public final void uploadActions() {
		// ONLY FOR AUTH0
		if (!((DeviceInfo) WorkerWrapper$Builder.getInstance().mSchedulers).get()) {
			MCApplication application = MCApplication.getInstance();

			// With an empty queue, no PUA account or no connection, uploading is skipped and
			// downloadBookmarks runs directly; it repeats the account and connection check.
			if (getActions().isEmpty() || !this.accountHelper.isAuth0PUAAccount() || !FMSUtils.isOnline()) {
				downloadBookmarks();
				return;
			}

			Thread thread = new Thread(() -> {
				OkHttpClient client = application.sharedHttpClient();
				// Iterates a copy so accepted actions can be removed from the live queue during
				// the loop; failed or thrown requests stay queued for a later call.
				ArrayList pendingActions = new ArrayList(this.getActions());
					Iterator iterator = pendingActions.iterator();

					while (iterator.hasNext()) {
						MCBookmarkStorage$DMPBookmarkAction action = (MCBookmarkStorage$DMPBookmarkAction) iterator.next();
						if (action == null) {
							continue;
						}
						Request$Builder builder = new Request$Builder();
						// Action 0 POSTs the id and subscription type; any other value sends a
						// DELETE whose body holds only the id.
						if (action.action == 0) {
							try {
								JSONObject data = new JSONObject();
								// The mobl id is sent in lower case; a null mobl id throws here,
								// the exception is caught, and the action stays queued.
								data.put("id", action.bookmark.getMoblId().toLowerCase());
								data.put("subscriptionType", action.notificationTypeToString());
								builder.url(application.getString(R.string.syvirex_bookmarks_url));
								MediaType mediaType = UnsignedKt.parse("application/json; charset=utf-8");
								String json = data.toString();

								RequestBody requestBody = RequestBody.create(json, mediaType);
								builder.method("POST", requestBody);
								Response response = client.newCall(builder.build()).execute();
								if (response.isSuccessful()) {
									// The action class has no equals, so this removes by identity,
									// which works because the copy holds the same objects.
									getActions().remove(action);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								JSONObject data = new JSONObject();
								data.put("id", action.bookmark.getMoblId().toLowerCase());
								builder.url(application.getString(R.string.syvirex_bookmarks_url));
								MediaType mediaType = UnsignedKt.parse("application/json; charset=utf-8");
								String json = data.toString();

								RequestBody requestBody = RequestBody.create(json, mediaType);
								builder.method("DELETE", requestBody);
								Response response = client.newCall(builder.build()).execute();
								if (response.isSuccessful()) {
									getActions().remove(action);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				// Stores the reduced queue, then refreshes the list from the server.
				saveToSharedMemory();
				downloadBookmarks();
			});
			thread.start();
		}
	}

	/**
	 * Serializes bookmarks, then actions, through Gson tree writers and stores each as a JSON
	 * array string. A result that is not an array leaves that preference unchanged, and an
	 * exception on the bookmarks stops the actions from being saved.
	 */
	public final void saveToSharedMemory() {
		Gson gson = new Gson();
		ArrayList bookmarks = getBookmarks();
		Type bookmarkType = new TypeToken<List<MCBookmark>>() {}.getType();
		JsonTreeWriter bookmarkWriter = new JsonTreeWriter();
		gson.toJson(bookmarks, bookmarkType, bookmarkWriter);
		ArrayList stack = bookmarkWriter.stack;
		// A non-empty writer stack means serialization stopped inside an open array or object.
		if (!stack.isEmpty()) {
			throw new IllegalStateException("Expected one JSON element but was " + stack);
		} else {
			JsonElement product = bookmarkWriter.product;
			if (product instanceof JsonArray) {
				product = product.getAsJsonArray();
				this.bookmarkPref.set(product.toString());
			}
			Gson gson2 = new Gson();
			ArrayList actions = getActions();
			Type actionType = new TypeToken<List<MCBookmarkStorage$DMPBookmarkAction>>() {}.getType();
			JsonTreeWriter actionWriter = new JsonTreeWriter();
			gson2.toJson(actions, actionType, actionWriter);
			stack = actionWriter.stack;

			if (!stack.isEmpty()) {
				throw new IllegalStateException("Expected one JSON element but was " + stack);
			} else {
				product = actionWriter.product;
				if (product instanceof JsonArray) {
					product = product.getAsJsonArray();
					this.actionsPref.set(product.toString());
				}
			}
		}
	}

	/**
	 * Fetches the server's bookmark items on a background thread. Only on a successful response
	 * does it replace the whole local list and save; any exception leaves the local list as it
	 * was, and the action queue is never touched.
	 */
	public final void downloadBookmarks() {
		// ONLY FOR AUTH0
		if (!((DeviceInfo) WorkerWrapper$Builder.getInstance().mSchedulers).get()) {
			MCApplication application = MCApplication.getInstance();
			if  (this.accountHelper.isAuth0PUAAccount() && FMSUtils.isOnline()) {
				Thread thread = new Thread(() -> {
					try {
						Request$Builder builder = new Request$Builder();
						OkHttpClient client = application.sharedHttpClient();
						builder.url(application.getString(R.string.syvirex_bookmarks_url));
						builder.get();
						Response response = client.newCall(builder.build()).execute();
						RealResponseBody responseBody = response.body;
						String body;
						try {
							// The body is read fully and closed on both paths; a read error closes
							// it and is rethrown to the outer catch.
							body = responseBody.string();
						} catch (Throwable t) {
							if (responseBody != null) try {
								responseBody.close();
							} catch (Throwable t2) {
								t.addSuppressed(t2);
							}
							throw t;
						}
						responseBody.close();

						if (response.isSuccessful()) {
							Date date = FMSDate.distantPast();

							JSONArray list = new JSONObject(body).getJSONArray("items");
							ArrayList documents = new ArrayList();

							// Walks the items from last to first, so the last item gets the
							// distant-past date and each earlier one is ten minutes newer. With
							// three items, the third, second and first get base, base+10 min and
							// base+20 min.
							for (int index = list.length() - 1; index >= 0; --index) {
								JSONObject it = list.getJSONObject(index);
								try {
									String id = it.getString("id");
									// Only the text after the last colon is kept, e.g. "a:b:X1"
									// becomes "X1".
									if (id.contains(":")) {
										String[] parts = id.split(":");
										id = parts[parts.length - 1];
									}
									String upperId = id.toUpperCase();
									Iterator iterator = application.getContentIds().iterator();

									// Use the first content that knows this document
									MCDocumentId documentId = null;
									while (iterator.hasNext()) {
										MCDocumentId candidate = new MCDocumentId((String) iterator.next(), upperId);

										// packedId() looks the id up in that content's database; 0
										// means no matching row.
										if (candidate.packedId() != 0) {
											documentId = candidate;
											break;
										}
									}
									// Items that none of the application's content ids know are
									// skipped.
									if (documentId == null) {
										continue;
									}

									String title = RequestBody.getTitleForDocument(documentId);
									MCBookmark bookmark = new MCBookmark(documentId, title, date);
									// Each following bookmark is dated ten minutes later
									date = new Date(date.getTime() + 600000L);

									// Any earlier entry equal to this bookmark is removed first,
									// so the new one lands at the end.
									documents.remove(bookmark);
									documents.add(bookmark);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							synchronized (this) {
								// Swaps in the whole list under the lock so readers see either the
								// old list or the new one.
								bookmarks = documents;
							}
							saveToSharedMemory();
						}
					} catch (Exception ignored) {}
				});
				thread.start();
			}
		}
	}
}
