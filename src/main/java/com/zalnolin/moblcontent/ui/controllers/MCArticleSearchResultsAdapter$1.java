/*
 * Handles taps on article search results, with classId choosing the behaviour. Variant 0, built by
 * the six-argument constructor, adds the title affordance and the document's moblId to the shared
 * parameter map, logs the topic click and opens the document on the adapter's activity. Variant 1,
 * built by the five-argument constructor, reads the article's key sections from the SQLite store
 * for its content id and logs with the toc affordance. It then presents a key sections fragment,
 * or opens the document directly when there are no sections. Any other classId behaves like
 * variant 0 but reaches the activity through an MCCalculatorSearchResultsAdapter.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import androidx.tracing.Trace;

import com.amplitude.api.DeviceInfo;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCSQLiteDatabaseManager;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.fragments.MCDocumentKeySectionsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * doClick, inherited from FMSDebouncingOnClickListener, receives each tap. Every field is final
 * and set in a constructor, and getView creates a new instance for each row and each sections
 * button it binds.
 */
public final class MCArticleSearchResultsAdapter$1 extends FMSDebouncingOnClickListener {
           /**
            * Chooses the branch in doClick: 0 opens the document, 1 shows its key sections, and
            * any other value opens it through a calculator adapter.
            */
           public final int classId;
                     /**
                      * Declared as BaseAdapter so both article and calculator adapters fit;
                      * doClick casts it according to classId, so an adapter of the wrong type for
                      * the chosen branch throws ClassCastException.
                      */
                     public final BaseAdapter adapter;
                     /**
                      * This is the same map instance that getView gives the row listener, the
                      * sections button listener and the section spans. Each click overwrites
                      * affordance and record_an before logging, so the latest click decides those
                      * values.
                      */
                     public final HashMap amplitudeParams;
                     public final MCDocumentId documentId;
                     public final String finalDocumentTitle;
                     public final String searchTerm;
      
      public MCArticleSearchResultsAdapter$1( BaseAdapter adapter, HashMap amplitudeParams, MCDocumentId documentId, String finalDocumentTitle, String searchTerm, int classId) {
           
           this.classId = classId;
                     this.adapter = adapter;
                     this.amplitudeParams = amplitudeParams;
                     this.documentId = documentId;
                     this.finalDocumentTitle = finalDocumentTitle;
                     this.searchTerm = searchTerm;
                }
     /**
      * Builds the key sections variant. classId is fixed to 1, so the adapter must be an
      * MCArticleSearchResultsAdapter to match the cast in doClick.
      */
     public MCArticleSearchResultsAdapter$1( MCArticleSearchResultsAdapter adapter, MCDocumentId documentId, HashMap amplitudeParams, String finalDocumentTitle, String searchTerm) {
           
           this.classId = 1;
                     this.adapter = adapter;
                     this.documentId = documentId;
                     this.amplitudeParams = amplitudeParams;
                     this.finalDocumentTitle = finalDocumentTitle;
                     this.searchTerm = searchTerm;
                }
     public final void doClick(View view) {
            switch (this.classId) {
               case 0:
                  {
                     HashMap params = this.amplitudeParams;
                                 // The key is overwritten on every click because the map is shared
                                 // with the row's other listeners.
                                 params.put("affordance", "title");
                                 MCDocumentId id = this.documentId;
                                 params.put("record_an", id.moblId());
                                 Trace.logEvent("Search Results - topic_clicked", params);
                                 MCArticleSearchResultsAdapter articleAdapter = (MCArticleSearchResultsAdapter)this.adapter;
                                 String searchTerm = this.searchTerm;
                                 // No anchor is passed, only the document title and the search
                                 // term.
                                 articleAdapter.activity.openDocumentWithAnchorTitleAndSearchTerm(id, (String)null, this.finalDocumentTitle, searchTerm);
                     return;
                  }
               case 1:
                  {
                     MCArticleSearchResultsAdapter articleAdapter = (MCArticleSearchResultsAdapter)this.adapter;
                                 MCMainActivity activity = articleAdapter.activity;
                                 // Shown before the query, which runs on this thread, and hidden
                                 // only after navigation has started at the end of this branch.
                                 DeviceInfo measurementSessionNotifier = new DeviceInfo((Activity)activity);
                                 measurementSessionNotifier.show();
                                 MCDocumentId documentId = this.documentId;
                                 String contentId = documentId.contentId;
                                 // The packed int serves as the article id in the query. The
                                 // content id picks which database manager instance runs it.
                                 int packedId = documentId.packedId();
                                 MCSQLiteDatabaseManager instanceForContentId = MCSQLiteDatabaseManager.getInstanceForContentId(contentId);
                                 LinkedHashMap keySections = new LinkedHashMap();
                                 StringBuilder query = new StringBuilder();
                                 // Joins each key section to its anchor row on article id and
                                 // anchor id and sorts by index_id. For example, packedId 1234
                                 // produces WHERE ak.article_id = 1234 followed by the join and
                                 // order clauses.
                                 String format = "SELECT ak.title, asa.anchor_name FROM article_key_section ak, article_section_anchor asa WHERE ak.article_id = ";
                                 query.append(format);
                                 query.append(packedId);
                                 query.append(" and asa.article_id = ak.article_id and asa.anchor_id = ak.anchor_id order by ak.index_id");
                                 Cursor cursor = instanceForContentId.executeRequest(query.toString());
                                 // A null cursor is treated like an empty result, so the code
                                 // falls through to opening the document directly.
                                 if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                       // moveToFirst has already returned true, so the loop reads
                                       // at least one row. The LinkedHashMap keeps index_id order;
                                       // a repeated title replaces its earlier anchor but keeps
                                       // its original position.
                                       do {
                                          String string = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                                                      int columnIndexOrThrow = cursor.getColumnIndexOrThrow("anchor_name");
                                                      keySections.put(string, cursor.getString(columnIndexOrThrow));
                                          cursor.moveToNext();
                                       } while(!cursor.isAfterLast());
                                    }

                                    cursor.close();
                                 }

                                 HashMap params = this.amplitudeParams;
                                 params.put("affordance", "toc");
                                 params.put("record_an", documentId.moblId());
                                 Trace.logEvent("Search Results - topic_clicked", params);
                                 String searchTerm = this.searchTerm;
                                 String title = this.finalDocumentTitle;
                                 // An empty map means the query returned no rows or a null cursor.
                                 // In that case the document is opened directly instead of showing
                                 // a sections list.
                                 if (!keySections.isEmpty()) {
                                    MCDocumentKeySectionsFragment fragment = new MCDocumentKeySectionsFragment();
                                             Bundle bundle = new Bundle();
                                             ArrayList strings = new ArrayList();
                                             // Each title is stored twice: once in the ordered
                                             // keys list and once as a bundle key mapped to its
                                             // anchor name. This lets the fragment rebuild the
                                             // title and anchor pairs in order.
                                             Iterator iterator = keySections.keySet().iterator();

                                    while(iterator.hasNext()) {
                                                String key = (String)iterator.next();
                                                strings.add(key);
                                                bundle.putString(key, (String)keySections.get(key));
                                             }

                                             bundle.putStringArrayList("keys", strings);
                                             // The fragment gets the packed int as documentId,
                                             // with contentId and moblId passed separately.
                                             bundle.putInt("documentId", documentId.packedId());
                                             bundle.putString("contentId", documentId.contentId);
                                             bundle.putString("moblId", documentId.moblId());
                                             bundle.putString("title", title);
                                             bundle.putString("searchTerm", searchTerm);
                                             fragment.setArguments(bundle);
                                             articleAdapter.navigationController.present(fragment, true);
                                 } else {
                                             activity.openDocumentWithAnchorTitleAndSearchTerm(documentId, (String)null, title, searchTerm);
                                 }

                                 measurementSessionNotifier.hide();
                                 return;
                  }
               default:
                  {
                     HashMap params = this.amplitudeParams;
                                 params.put("affordance", "title");
                                 MCDocumentId id = this.documentId;
                                 params.put("record_an", id.moblId());
                                 Trace.logEvent("Search Results - topic_clicked", params);
                                 // Same steps as case 0, except the adapter is cast to
                                 // MCCalculatorSearchResultsAdapter to reach its activity.
                                 MCCalculatorSearchResultsAdapter calculatorAdapter = (MCCalculatorSearchResultsAdapter)this.adapter;
                                 String searchTerm = this.searchTerm;
                                 calculatorAdapter.activity.openDocumentWithAnchorTitleAndSearchTerm(id, (String)null, this.finalDocumentTitle, searchTerm);
                  }
            }
         }
}
