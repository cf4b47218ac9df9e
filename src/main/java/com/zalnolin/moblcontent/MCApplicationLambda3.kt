/*
 * Runs one blocking HTTP call on whatever thread executes it and, on a successful response,
 * rebuilds a set on the application and writes it as indented JSON to the user cache directory.
 * With classId 0 it collects article ids into categoryExclusions and saves articleExclusions.json;
 * with any other value it turns published items into MCCustomDocument entries in customDocuments
 * and saves customDocuments.json. The caller supplies the client and request, so this class only
 * interprets the response. An unsuccessful status leaves the existing set and cache file
 * untouched, and exceptions are printed and swallowed.
 */
package com.zalnolin.moblcontent

import com.zalnolin.fmslib.FMSDate
import com.zalnolin.fmslib.FMSLog
import com.zalnolin.moblcontent.data.MCCustomDocument
import com.zalnolin.moblcontent.data.MCDocumentId
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.HashSet

class MCApplicationLambda3(val application: MCApplication, val client: OkHttpClient, val request: Request, val classId: Int) : java.lang.Runnable {
    override fun run() {
        when (classId) {
            // Fetch the category exclusions and cache them
            0 -> {
                FMSLog.i("fetchCategoryExclusions.thread: starting");
                try {
                    // use closes the response even if parsing throws; the body is read before the
                    // status check, so it is consumed in both cases.
                    client.newCall(request).execute()
                        .use { response ->
                            val responseText = response.body.string()
                            if (response.isSuccessful) {
                                FMSLog.i("fetchCategoryExclusions.thread: response successful");
                                val json = JSONObject(responseText)
                                val items = json.getJSONArray("items")
                                // A fresh set replaces the old one, so ids missing from this
                                // response drop out; duplicate ids collapse, e.g. two items with
                                // article id "a1" store one entry.
                                application.categoryExclusions = HashSet()
                                for (i in 0 until items.length()) {
                                    val item = items.getJSONObject(i)
                                    val article = item.getJSONObject("article")
                                    val id = article.getString("id")
                                    application.categoryExclusions.add(id)
                                }
                                val jsonArray = JSONArray(application.categoryExclusions)
                                val cacheJson = JSONObject()
                                cacheJson.put("exclusions", jsonArray)
                                val jsonString: String = cacheJson.toString(2)
                                val cacheFile = File(application.userCacheDirectory, "articleExclusions.json")
                                // These checks only log; the file is written below whether or not
                                // it exists or is writable.
                                if (cacheFile.exists()) {
                                    FMSLog.i("fetchCategoryExclusions.thread: cacheFile exists");
                                    if (cacheFile.canWrite()) {
                                        FMSLog.i("fetchCategoryExclusions.thread: cacheFile is writeable");
                                    }
                                }
                                FMSDate.saveStringToFile(cacheFile, jsonString)
                            }
                        }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Fetch the published custom documents and cache them
            else -> {
                try {
                    client.newCall(request).execute()
                        .use { response ->
                            val responseText = response.body.string()
                            if (response.isSuccessful) {
                                val json = JSONObject(responseText)
                                val items = json.getJSONArray("items")
                                application.customDocuments = HashSet()
                                // All documents share the contentId read once before the loop.
                                val contentId = application.defaultContentId
                                for (i in 0 until items.length()) {
                                    val item = items.getJSONObject(i)
                                    // Only items with status exactly PUBLISHED become documents;
                                    // others are skipped.
                                    if (item.getString("status") == "PUBLISHED") {
                                        val id = item.getString("id")
                                        val title = item.getString("title")
                                        val links = item.getJSONArray("links")
                                        var href: String? = null
                                        // The first link whose rel is self supplies href; if none
                                        // matches, href stays null.
                                        for (j in 0 until links.length()) {
                                            val link = links.getJSONObject(j)
                                            if (link.getString("rel") == "self") {
                                                href = link.getString("href")
                                                break
                                            }
                                        }
                                        val lastUpdate = item.getJSONObject("lastUpdate")
                                        val timestamp = lastUpdate.getString("timestamp")
                                        val articleId = MCDocumentId(contentId, id)
                                        // id takes the index in the whole items array, so skipped
                                        // items leave gaps: published items at 0 and 2 with a
                                        // draft at 1 get ids 0 and 2.
                                        articleId.id = i
                                        articleId.type = 128
                                        val article = MCCustomDocument(articleId, title, href, timestamp)
                                        application.customDocuments.add(article)
                                    }
                                }
                                val jsonArray = JSONArray()
                                for (article in application.customDocuments) {
                                    val articleJson = article.toJSON()
                                    // Documents whose toJSON returns null are left out of the
                                    // cache but stay in customDocuments.
                                    if (articleJson != null) {
                                        jsonArray.put(articleJson)
                                    }
                                }
                                val cacheJson = JSONObject()
                                cacheJson.put("customDocuments", jsonArray)
                                val jsonString: String = cacheJson.toString(2)
                                val cacheFile = File(application.userCacheDirectory, "customDocuments.json")
                                // The cache file is written only after the whole loop succeeds.
                                FMSDate.saveStringToFile(cacheFile, jsonString)
                            }
                        }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
