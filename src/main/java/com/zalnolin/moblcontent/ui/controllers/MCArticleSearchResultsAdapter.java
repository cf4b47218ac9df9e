/*
 * Backs the article search results list. Row 0 is a fixed population item, the rows after it show
 * documents from the articles list, and an extra trailing row shows a progress bar while more
 * results can be paged in. Data comes from the public articles and searchResponse fields; getCount
 * reports only the header while searchResponse is null. Each document row is filled either from
 * the matching item in the paged API responses (when medsApiArticleState is set) or from stored
 * JSON section paths, and gets click listeners that log events and open the document or its
 * sections. Binding the trailing row starts another article-only fetch on the search results
 * controller.
 */
package com.zalnolin.moblcontent.ui.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvirex.dmp.R;
import com.zalnolin.dmx.DMPMedsApiSearchResponse;
import com.zalnolin.dmx.DMXDynaAIHistoryView$1;
import com.zalnolin.dmx.DMXDynaAISearchResultsAdapter$6;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.moblcontent.MCApplication;
import com.zalnolin.moblcontent.data.MCArticleDocument;
import com.zalnolin.moblcontent.data.MCCalculatorDocument;
import com.zalnolin.moblcontent.data.MCDocument;
import com.zalnolin.moblcontent.data.MCDocumentId;
import com.zalnolin.moblcontent.data.MCFullSearchResultItem;
import com.zalnolin.moblcontent.data.MCImageDocument;
import com.zalnolin.moblcontent.ui.MCMainActivity;
import com.zalnolin.moblcontent.ui.controls.MCArticleSearchResultListItem;
import com.zalnolin.moblcontent.ui.controls.MCPopulationSearchResultListItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MCArticleSearchResultsAdapter extends BaseAdapter {
     public final MCApplication application;
     public final MCMainActivity activity;
     public final MCSearchResultsController searchResultsController;
     public final FMSNavigationController navigationController;
     
     
     /**
      * Documents shown from row 1 onward. getView indexes this list with the position shifted past
      * the header and casts each element to MCDocument.
      */
     public ArrayList articles;
     /**
      * When null, getCount reports only the header row, so getView never reaches the code that
      * dereferences it.
      */
     public MCFullSearchResultItem searchResponse;
     
     public MCArticleSearchResultsAdapter(MCMainActivity activity, FMSNavigationController navigationController, MCSearchResultsController searchResultsController) {
          
          this.application = MCApplication.getInstance();
          this.activity = activity;
          this.navigationController = navigationController;
          this.searchResultsController = searchResultsController;         
     }
     
     public final int getCount() {
          
          MCFullSearchResultItem searchResponse = this.searchResponse;
          
          int count = 0;

          if (searchResponse != null) {
          
               // While more API pages remain, the count is capped by the server's totalItems. With
               // 20 articleItems and totalItems 57 it is min(21, 57) = 21: twenty documents plus
               // one slot for the loading row. Otherwise it is articles.size(), with no loading
               // row.
               if (searchResponse.medsApiArticleState != null && MCFullSearchResultItem.hasMoreResultsForResponses(searchResponse.medsApiArticleSearchResponses)) {
                    
                    count = Math.min(searchResponse.articleItems.size() + 1 , searchResponse.medsApiArticleState.metadata.totalItems);
               }
               else {
                    
                    count = articles.size();
               }
          }
          
          
          // The header row at position 0 is always counted, even when there is no search response.
          count += 1;
          
          return count;
     }
     
     /**
      * Rows are built directly from articles inside getView, so no item object is exposed here.
      */
     public final Object getItem(int position) {
          return null;
     }

     public final long getItemId(int position) {
          return 0;
     }
     
     public final View getView(int position, View convertView, final ViewGroup parent) {
		
          // The header row is inflated anew on every call rather than reusing convertView, and its
          // inner layout gets a listener built with variant 14.
          if (position == 0) {
               
               
               MCPopulationSearchResultListItem view = (MCPopulationSearchResultListItem) activity.getLayoutInflater().inflate(R.layout.dmx_population_search_result_list_item, parent, false);
               
               
               view.imageView = (ImageView) view.findViewById(R.id.imageView);
               view.textView = (FMSTextView) view.findViewById(R.id.textView);
     
     
               LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
               linearLayout.setOnClickListener(new DMXDynaAIHistoryView$1(view, 14));
     
     
               view.update();
               
               return view;
          }
          
          
          
          // Shifts past the header so that position indexes articles; for example, list position 3
          // becomes articles index 2.
          position -= 1;
          
         	MCArticleSearchResultListItem view = null;
          // Only article row views are reused. A recycled header view fails the instanceof check,
          // so a fresh row is inflated instead.
          if (convertView instanceof MCArticleSearchResultListItem) {
      
          	view = (MCArticleSearchResultListItem) convertView;
          }
          else {
          
          	LayoutInflater inflater = LayoutInflater.from(activity);

          	if (inflater != null) {
          	
          		view = (MCArticleSearchResultListItem) inflater.inflate(R.layout.dmp_article_search_result_list_item, parent, false);

				view.sectionsButton = (ImageView) view.findViewById(R.id.sectionsButton);
				view.progressBar = (ProgressBar) view.findViewById(R.id.progress);
				view.title = (FMSTextView) view.findViewById(R.id.title);
				view.type = (FMSTextView) view.findViewById(R.id.type);
				view.description = (FMSTextView) view.findViewById(R.id.description);
				view.sections = (LinearLayout) view.findViewById(R.id.sections);
			}
         }		

          
          // This is reached only when LayoutInflater.from returned null.
          if (view == null) {

	          return null;
          }
   	
          
          // After the shift, an index below size is a document and an index equal to size is the
          // loading row, which shows only the progress bar; with 20 articles, index 20 shows the
          // spinner. Every child's visibility is reset here because a recycled view may come from
          // either kind of row, or may have had its type, description or sections button hidden.
          int size = articles.size();
          boolean reachedEndItem = (position >= size);
          
          int v = (reachedEndItem) ? View.GONE : View.VISIBLE;
          int v2 = (position == size) ? View.VISIBLE : View.GONE;
          
          view.progressBar.setVisibility(v2);
          view.title.setVisibility(v);
          view.type.setVisibility(v);
          view.description.setVisibility(v);
          view.sections.setVisibility(v);
          view.sectionsButton.setVisibility(v);
          
          
          if (reachedEndItem) {
          
	          // More results are requested when the trailing row is bound, so displaying the
	          // spinner is what triggers fetching the next page.
	          if (MCFullSearchResultItem.hasMoreResultsForResponses(searchResponse.medsApiArticleSearchResponses)) {
	          
		          MCSearchResultsController controller = searchResultsController;
		          
		          // The status check and the task swap happen under the controller's lock. A new
		          // fetch starts only once the current task has FINISHED, so binding the trailing
		          // row again while a fetch is pending or running does not start a second one.
		          synchronized(controller) {
		          	
		          	if (controller.searchFullAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			     			
			     			// An AsyncTask can execute only once, so a new task is built from the
			     			// finished one and limited to articles through onlyFetchArticles.
			     			controller.searchFullAsyncTask = new MCFullSearchAsyncTask(controller.searchFullAsyncTask);
			     			controller.searchFullAsyncTask.onlyFetchArticles = true;
			     			
			     			controller.searchFullAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[0]);
		     			}
		     		}
	     		}
	     		
	     		
	     		return view;
          }
          
          
          
         	// Chooses where type, description and sections come from: the API responses when
         	// medsApiArticleState is set, otherwise the local document fields and the
         	// searchTableSections JSON.
         	boolean isMedsApiResponse = (searchResponse.medsApiArticleState != null);
     		
          TextView titleView = view.getTitle();

          final MCDocument document = (MCDocument) articles.get(position);
          final MCDocumentId documentId = document.documentId;
          String documentTitle = document.title;
          
          final String finalDocumentTitle = documentTitle;
          final String searchTerm = searchResponse.searchTerm;
          
          
          titleView.setText(documentTitle);
          
          
          
          // Each row gets its own map, shared by its row listener, sections button listener and
          // section spans. position here is the 0-based articles index, not the list position.
          final HashMap amplitudeParams = new HashMap();
          amplitudeParams.put("search_term", searchTerm);
          amplitudeParams.put("position", position);
          amplitudeParams.put("title", finalDocumentTitle);
          
           if (isMedsApiResponse) {
          
               DMPMedsApiSearchResponse aState = searchResponse.medsApiArticleState;
               if (aState != null) {
          
                    amplitudeParams.put("result_set_id", aState.metadata.pageToken);
               }
          }
          
          
          // Variant 0 logs with the title affordance and opens the document.
          view.setOnClickListener(new MCArticleSearchResultsAdapter$1(this, amplitudeParams, documentId, finalDocumentTitle, searchTerm, 0));
          
          String type = "";
          String description = "";
          
          
          Resources res = application.getResources();
          // Converts the sections dimension from pixels back to dp and rounds up; for example, 40
          // px at density 2.625 gives 15.24 and then 16. setTextSize(float) interprets this number
          // as scaled pixels.
          float dp = (float) (res.getDimensionPixelSize(R.dimen.dmp_search_result_sections) / res.getDisplayMetrics().density);
          dp = (float) Math.ceil(dp);
          
          ImageView sectionsButton = view.getSectionsButton();
          
          boolean isArticleDocument = document instanceof MCArticleDocument;
          
          // Only article documents get the key sections button; other documents hide it, and the
          // visibility reset above shows it again when the view is recycled.
          if (isArticleDocument) {
          
               sectionsButton.setOnClickListener(new MCArticleSearchResultsAdapter$1(this, documentId, amplitudeParams, finalDocumentTitle/*String*/, searchTerm/*String*/));
          }
          else {
          
               sectionsButton.setVisibility(View.GONE);
          }
          
          
          LinearLayout sections = view.getSections();
          // Cleared because a recycled row still holds the section lines of the document it showed
          // before.
          sections.removeAllViews();


          int color = activity.getColor(R.color.fmsSecondaryTextColor);
          


          if (isMedsApiResponse) {
               
               
               if (searchResponse.medsApiArticleState != null) {
               
                    
                    DMPMedsApiSearchResponse.Item apiItem = null;
                    String moblId = documentId.moblId();


                    // Scans every loaded response page for the item whose id equals this
                    // document's moblId. The inner break stops at the first match, and the outer
                    // check stops scanning further pages. Without a match, type, description and
                    // sections stay empty here, and only the article fallbacks further down apply.
                    for (Object responseObject : searchResponse.medsApiArticleSearchResponses) {
               
                         DMPMedsApiSearchResponse response = (DMPMedsApiSearchResponse) responseObject;
                         
                         for (DMPMedsApiSearchResponse.Item candidate : response.items) {
                    
                              if (candidate.id.equals(moblId)) {
                         
                                   apiItem = candidate;
                                   break;
                              }
                         }
                         
                         if (apiItem != null) {
                         
                              break;
                         }
                         
                         
                    }
                    
                    
                    if (apiItem != null) {
                    
                         // For articles, the document's own topicTypeLabel takes precedence, and
                         // the API's pubType id is used only when that label is empty.
                         if (isArticleDocument == true) {
                              
                              MCArticleDocument aDocument = (MCArticleDocument) document;
                              type = aDocument.topicTypeLabel;
                         }
                         
                         if (TextUtils.isEmpty(type)) {
                              
                              type = apiItem.pubType.id;
                         }
                         
                         description = apiItem.description;
                         
                         // pub_type is added to the shared map, so later click events from this
                         // row carry it too.
                         amplitudeParams.put("pub_type", apiItem.pubType.id);
                         
                         DMPMedsApiSearchResponse.Section[] chapters = apiItem.sections;
                         
                         if (chapters != null) {
                         
                              for (DMPMedsApiSearchResponse.Section chapter : chapters) {
                              
                                   
                                   SpannableStringBuilder ssb = new SpannableStringBuilder();
                                   
                                   
                                   // Every path element except the last becomes breadcrumb text
                                   // followed by an arrow in the secondary colour, and em tags and
                                   // a trailing '<' are stripped. For path [A, B, C] the prefix is
                                   // "A → B → ", and this branch then appends chapter.title, not
                                   // C.
                                   for (int i = 0 ; i < chapter.path.length - 1 ; i += 1) {
                                   
                                        String element = chapter.path[i];
                                        
                                        element = element.replaceAll("</?em>", "");
                                        element = element.replaceFirst("<$", "");
                                        
                                        
                                        ssb.append(element);
                                        
                                        ForegroundColorSpan fcs = new ForegroundColorSpan(color);
                                        ssb.append(" \u2192 ", fcs, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                   }
                                   
                                   
                                   String title = chapter.title;

                                   title = title.replaceAll("</?em>", "");
                                   title = title.replaceFirst("<$", "");
                                   


                                   // The greedy match removes everything up to the last '#'; for
                                   // example, "topic.html#sec-3" becomes "sec-3".
                                   final String name = chapter.anchor.replaceFirst(".*#", "");
                                   final String searchTerm2 = searchTerm;

                                   // The section title becomes a clickable span built with variant
                                   // 1, the variant used for API-sourced sections.
                                   DMXDynaAISearchResultsAdapter$6 cs = new DMXDynaAISearchResultsAdapter$6(this, amplitudeParams/*HashMap*/, name/*String*/, documentId, searchTerm2/*String*/ , 1);
                                   ssb.append(title, cs, 0);
                                   final String str = ssb.toString();
                                   


                                   Context context = activity;
                                   FMSTextView chapterView = new FMSTextView(context, null);

                                   chapterView.setTextSize(dp);

                                   int color2 = activity.getResources().getColor(R.color.fmsTextColor);
                                   chapterView.setTextColor(color2);

                                   chapterView.setText(ssb);

                                   LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                                   // Only API section lines get a 5 dp bottom margin; the local
                                   // branch keeps the default layout params.
                                   lp.bottomMargin = FMSDate.dpToPx(sections.getContext(), 5);

                                   chapterView.setLayoutParams(lp);

                                   // LinkMovementMethod is what lets the clickable span receive
                                   // taps inside the TextView.
                                   chapterView.setMovementMethod(LinkMovementMethod.getInstance());

                                   // A line is added only when it has text. A section with a
                                   // single-element path and an empty title is skipped.
                                   if (str.isEmpty() != true) {
                                   
                                        sections.addView(chapterView);
                                   }
                                   
                                   
                              }
                         }
          
                    }
               }
          }
          else {
               
               // Any parse or lookup failure is logged and swallowed. The row still renders with
               // whatever type, description and section lines were set before the error.
               try {
               
                    if (isArticleDocument) {
                    
                         MCArticleDocument aDocument = (MCArticleDocument) document;
          
                         type = aDocument.topicTypeLabel.trim();
                         description = aDocument.topicLeaderText;
                    }
                    else if (document instanceof MCImageDocument) {
                    
                         type = "IMAGE";
                    }
                    else if (document instanceof MCCalculatorDocument) {
                    
                         type = "CALCULATOR";
                    }
                    
                    if (description != null && description.equals("TODO")) {
                    
                         description = "";
                    }
                  
                    // Only the low 24 bits of packedId key the section table; for example,
                    // 0x05012345 gives 0x012345.
                    int majorContentIdPlusScopeId = document.documentId.packedId & 0xFFFFFF;
                    
                    String json = (String) searchResponse.searchTableSections.get(majorContentIdPlusScopeId);
                            
                    if (json != null) {
                              
                         // Expected shape is an array of objects, each with a path array and an
                         // anchor string. The last path element is the section title and the
                         // others form the breadcrumb.
                         JSONArray sections2 = new JSONArray(json);
                         for (int i = 0 ; i < sections2.length() ; i++) {
                         
                              SpannableStringBuilder ssb;
                              JSONArray path;
                         
                              JSONObject chapter = sections2.getJSONObject(i);
                         
                              path = chapter.getJSONArray("path");
                              
                              ssb = new SpannableStringBuilder();
                              for (int j = 0 ; j < path.length() - 1 ; j++) {
                              
                                   String element = path.getString(j);
          
                                   element = element.replaceAll("</?em>", "");
                                   element = element.replaceFirst("<$", "");
          
                                   ssb.append(element);
                                   
                                   ForegroundColorSpan fcs = new ForegroundColorSpan(color);
                                   ssb.append(" \u2192 ", fcs, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                              }

                              String title = path.getString(path.length() - 1);

                              title = title.replaceAll("</?em>", "");
                              title = title.replaceFirst("<$", "");

                              final String name = chapter.getString("anchor").replaceFirst(".*#", "");
                              final String searchTerm2 = searchTerm;
                              
                              // Variant 2 of the span is used for sections read from the local
                              // table.
                              DMXDynaAISearchResultsAdapter$6 cs = new DMXDynaAISearchResultsAdapter$6(this, amplitudeParams, name, documentId, searchTerm2/*String*/, 2);
                              ssb.append(title, cs, 0);
          
                              Context context = activity;
                              FMSTextView chapterView = new FMSTextView(context, null);
          
                              chapterView.setTextSize(dp);
                              chapterView.setTextColor(activity.getResources().getColor(R.color.fmsTextColor));
                              
                              chapterView.setText(ssb);
                              
                              chapterView.setMovementMethod(LinkMovementMethod.getInstance());
          
                              if (ssb.toString().isEmpty() != true) {
                              
                                   sections.addView(chapterView);
                              }
                         }
                    }
               }
               catch (Exception ex) {

                    FMSLog.log("Error rendering path", 1, ex);
               }
               
          }
          
          
          // Fallbacks for article documents, used when the API branch found no matching item or
          // left these fields empty.
          if (isArticleDocument) {

          	MCArticleDocument aDocument = (MCArticleDocument) document;
 
          	if (TextUtils.isEmpty(type) == true) {

          		type = aDocument.topicTypeLabel.trim();
          	}

          	if (TextUtils.isEmpty(description) == true) {

          		description = aDocument.topicLeaderText;
          	}
          }

          
          
          // Checked again because the fallback or the API item may have supplied the placeholder.
          if ((description != null) && description.equals("TODO"))
          
               description = "";
          
          
          
         	FMSTextView percentageTextView = view.getType();
			
			
          // An empty type hides its view. The reset at the top of getView makes it visible again
          // on the next bind.
          if (TextUtils.isEmpty(type)) {
          
               percentageTextView.setVisibility(View.GONE);
          }
          else {
          
               percentageTextView.setText(type);
          }
          
         	FMSTextView descriptionTextView = view.getDescription();

          // The description view follows the same rule: hidden when empty, otherwise filled with
          // the text.
          if (TextUtils.isEmpty(description)) {
          
               descriptionTextView.setVisibility(View.GONE);
          }
          else {
          
               descriptionTextView.setText(description);
          }

          return view;
     }
}
