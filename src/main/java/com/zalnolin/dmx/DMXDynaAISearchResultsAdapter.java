/*
 * Builds and refreshes the rows of a Dyna AI answer list, one row per answer counted by the search
 * results controller. The constructor subscribes four handlers to the shared notification center,
 * and those handlers drive the question, stream, completion and error update methods against the
 * row held in streamingItem. getView inflates and binds a row: the question header, the answer
 * taken from the stored item or from the controller's live stream, and then
 * getCompletionInformation for algorithms, images, videos, numbered references, recommendations,
 * notes, rating and disclaimer. Controller state is read under the controller's monitor, and a
 * progress thread cycles status text until the first streamed text arrives.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSDevice;
import com.syvirex.dmp.data.DMPImageDocument;
import com.syvirex.dmp.utils.DMPStorageHelper;
import com.syvirex.dmp.data.DMPDocumentId;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.DMPApplication;
import com.syvirex.dmp.data.DMPSQLiteDatabaseManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSThread;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * List adapter whose row count and row data come from searchResultsController; the adapter itself
 * keeps only the streaming row, the progress thread and the last rendered stream text.
 */
public final class DMXDynaAISearchResultsAdapter extends BaseAdapter {
    /**
     * Handles returned by the notification center when the constructor registers; they are kept
     * here so the registrations stay reachable from the adapter.
     */
    public FMSNotificationCenter.Observer dynaAIAnswerStreamObserver;
    public FMSNotificationCenter.Observer dynaAIErrorObserver;
    public FMSNotificationCenter.Observer dynaAIQuestionObserver;
    public FMSNotificationCenter.Observer dynaAIStreamCompleteObserver;
    /**
     * Thread started by handleDynaAIQuestionUpdated when progress messages are requested; the
     * question, stream and getView paths cancel it, and showProgressMessages polls its cancelled
     * state to stop.
     */
    public FMSThread progressMessageThread;
    /**
     * Row for the last answer while the controller is streaming, set in getView so stream updates
     * can be drawn into the row already on screen.
     */
    public DMXDynaAISearchResultListItem streamingItem;
    public final DMXDynaAISearchResultsController searchResultsController;
    public final DMPApplication application = DMPApplication.getInstance();
    public final DMPMainActivity activity;
    /**
     * Text most recently drawn by handleDynaAIAnswerStreamUpdated; it starts empty, so the first
     * non-empty streamed text always counts as new.
     */
    public String lastStreamedAnswer = "";

    /**
     * Sends one analytics event for a clicked reference, combining the conversation's telemetry
     * timings, counts and ids with the clicked title and record value.
     */
    public static void _$$Nest$smlogReferenceClickedEvent(DMXDynaAIConversationItem conversationItem, String recordAn, String title) {
        // Raw map, so the String, number and id values from telemetryData can sit side by side;
        // null values are passed on as they are.
        HashMap map = new HashMap();
        map.put("search_term", conversationItem.telemetryData.searchTerm);
        map.put("question", conversationItem.telemetryData.question);
        map.put("total_duration", conversationItem.telemetryData.totalTimeInMs);
        map.put("search_duration", conversationItem.telemetryData.searchTimeInMs);
        map.put("rag_response_duration", conversationItem.telemetryData.ragResponseTimeInMs);
        map.put("user_intent_category", conversationItem.telemetryData.userIntentCategory);
        map.put("result_set_id", conversationItem.telemetryData.pageToken);
        map.put("conversation_id", conversationItem.telemetryData.conversationId);
        map.put("message_id", conversationItem.telemetryData.messageId);
        map.put("title", title);
        map.put("record_an", recordAn);
        map.put("concept_count", conversationItem.telemetryData.conceptCount);
        map.put("image_count", conversationItem.telemetryData.imageCount);
        map.put("algorithm_count", conversationItem.telemetryData.algorithmCount);
        map.put("video_count", conversationItem.telemetryData.videoCount);
        // The event name is a fixed string, so every reference click across all conversations is
        // reported under one event.
        DMPAmplitudeAnalytics.logEvent("RAG Search Result - reference_clicked", map);
    }

    /**
     * Registers four handlers, one per update kind, each given this adapter, the controller and a
     * distinct index from 0 to 3. Registration happens on construction, so updates can arrive
     * before any row exists, and the handle for each subscription is stored in its field.
     */
    public DMXDynaAISearchResultsAdapter(DMPMainActivity activity, DMXDynaAISearchResultsController searchResultsController) {
        this.activity = activity;
        this.searchResultsController = searchResultsController;
        this.dynaAIAnswerStreamObserver = FMSNotificationCenter.getInstance().addObserver("DYNA_AI_ANSWER_STREAM_UPDATED", new DMXDynaAISearchNotificationHandler(this, searchResultsController, 0));
        this.dynaAIQuestionObserver = FMSNotificationCenter.getInstance().addObserver("DYNA_AI_QUESTION_UPDATED", new DMXDynaAISearchNotificationHandler(this, searchResultsController, 1));
        this.dynaAIStreamCompleteObserver = FMSNotificationCenter.getInstance().addObserver("DYNA_AI_STREAM_COMPLETED", new DMXDynaAISearchNotificationHandler(this, searchResultsController, 2));
        this.dynaAIErrorObserver = FMSNotificationCenter.getInstance().addObserver("DYNA_AI_ERROR_OCCURRED", new DMXDynaAISearchNotificationHandler(this, searchResultsController, 3));
    }

    /**
     * Fills the parts of a row that follow the answer text. Each section starts hidden in the
     * layout and is made visible only when it gets content. A null conversation item leaves the
     * row untouched. Reference, recommendation, workplace skill, note, rating and disclaimer
     * handling all sit inside the references check, so an item without references shows none of
     * them.
     */
    public final void getCompletionInformation(DMXDynaAISearchResultListItem listItem, DMXDynaAIConversationItem conversationItem) {
        DMPMainActivity activity = this.activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (conversationItem != null) {
            int questionIndex = 0;
            // Each recommended question becomes its own inflated row in order; a null or empty
            // array leaves both the title and the container hidden.
            if (conversationItem.recommendedQuestions != null && conversationItem.recommendedQuestions.length > 0) {
                View relatedQuestionsTitleView = listItem.getRelatedQuestionsTitleView();
                LinearLayout relatedQuestionsView = listItem.getRelatedQuestionsView();
                while (questionIndex < conversationItem.recommendedQuestions.length) {
                    LinearLayout questionLayout = (LinearLayout) inflater.inflate(R.layout.dmx_dyna_ai_related_question, relatedQuestionsView, false);
                    String question = conversationItem.recommendedQuestions[questionIndex];
                    ((FMSTextView) questionLayout.findViewById(R.id.textView)).setText(question);
                    relatedQuestionsView.addView(questionLayout);
                    // The click listener gets the question text itself, so each row acts on its
                    // own question.
                    questionLayout.setOnClickListener(new DMXHomeFeedListAdapter$$ExternalSyntheticLambda3(question, 1));
                    questionIndex++;
                }
                relatedQuestionsTitleView.setVisibility(View.VISIBLE);
                relatedQuestionsView.setVisibility(View.VISIBLE);
            }
            // Algorithms, images and videos are independent; a missing list for any one of them
            // skips only that section.
            DMXDynaAIConversationItem.Media media = conversationItem.media;
            if (media != null) {
                if (media.algorithms != null && media.algorithms.results != null) {
                    ViewGroup algorithmsLinearLayout = listItem.getAlgorithmsLinearLayout();
                    View algorithmsTitleView = listItem.getAlgorithmsTitleView();
                    for (DMXDynaAIConversationItem.Media.Result algorithmResult : media.algorithms.results) {
                        String algorithmId = algorithmResult.id;
                        // Use the first installed content set that knows this document id
                        Iterator contentIdIterator = DMPApplication.getInstance().getContentIds().iterator();
                        // Resolution tries every installed content id in the order getContentIds
                        // returns and keeps the first whose packed id is non-zero. For example,
                        // with content ids A and B where only B knows the id, the result is B's
                        // document id; with neither, it stays null.
                        DMPDocumentId algorithmDocumentId = null;
                        while (contentIdIterator.hasNext()) {
                            DMPDocumentId candidateId = new DMPDocumentId((String) contentIdIterator.next(), algorithmId);
                            if (candidateId.getPackedId() != 0) {
                                algorithmDocumentId = candidateId;
                                break;
                            }
                        }
                        // Unresolved ids are logged and skipped, so the algorithms title becomes
                        // visible only once at least one algorithm resolves.
                        if (algorithmDocumentId != null) {
                            // Rows are inflated with the list item as layout parent but not
                            // attached, so their layout params fit, and they are then added to the
                            // algorithms container.
                            LinearLayout algorithmLayout = (LinearLayout) inflater.inflate(R.layout.dmx_dyna_ai_search_result_list_item_algorithm, listItem, false);
                            DMPImageDocument algorithmDocument = new DMPImageDocument(algorithmDocumentId, activity);
                            algorithmDocument.fillFullArticleViewData(DMPSQLiteDatabaseManager.getInstanceForContentId(algorithmDocumentId.getContentId()));
                            String thumbnailFilename = algorithmDocument.getThumbnailFilename();
                            FMSLog.i("Algorithm: " + algorithmDocument.getTitle() + " / " + thumbnailFilename);
                            // The thumbnail path is the reader data path plus a thumbnail folder
                            // and the file name from the document's data; decodeFile returns null
                            // for a missing file, which leaves the image view empty.
                            Bitmap thumbnail = BitmapFactory.decodeFile(DMPStorageHelper.getvReaderDataPath() + "/thumbnail/" + thumbnailFilename);
                            ImageView imageView = (ImageView) algorithmLayout.findViewById(R.id.imageView);
                            FMSTextView textView = (FMSTextView) algorithmLayout.findViewById(R.id.textView);
                            imageView.setImageBitmap(thumbnail);
                            textView.setText(algorithmDocument.getTitle());
                            // Opens the full document from its resolved id and title, with every
                            // other argument null or false.
                            algorithmLayout.setOnClickListener(v -> activity.openDocumentWithAnchorTitleAndSearchTerm(algorithmDocument.getDocumentId(), null, algorithmDocument.getTitle(), null, false, null));
                            algorithmsLinearLayout.addView(algorithmLayout);
                            algorithmsTitleView.setVisibility(View.VISIBLE);
                        } else {
                            FMSLog.e("Missing Algorithm: " + algorithmId);
                        }
                    }
                }
                // Usable width in dp after subtracting 70 for the row's margins, shared by the
                // image and video grids below.
                float widthDp = activity.getWidthDp() - 70.0f;
                DMXDynaAIConversationItem.Media.Item images = media.images;
                if (!(images == null || images.results == null)) {
                    GridLayout imagesGridLayout = listItem.getImagesGridLayout();
                    View imagesTitleView = listItem.getImagesTitleView();
                    // Columns are the truncated number of 110 dp cells that fit. For a 400 dp
                    // screen, (400 − 70) / 110 = 3 columns.
                    int imageColumns = (int) (widthDp / 110.0f);
                    imagesGridLayout.setColumnCount(imageColumns);
                    ArrayList imageDocumentIds = new ArrayList();
                    // Three rows of images stay visible at first; with 3 columns that is 9 images,
                    // and the rest are added but hidden.
                    int maxVisibleImages = imageColumns * 3;
                    for (DMXDynaAIConversationItem.Media.Result imageResult : media.images.results) {
                        String imageId = imageResult.id;
                        // Use the first installed content set that knows this document id
                        Iterator contentIdIterator = DMPApplication.getInstance().getContentIds().iterator();
                        DMPDocumentId imageDocumentId = null;
                        while (contentIdIterator.hasNext()) {
                            DMPDocumentId candidateId = new DMPDocumentId((String) contentIdIterator.next(), imageId);
                            if (candidateId.getPackedId() != 0) {
                                imageDocumentId = candidateId;
                                break;
                            }
                        }
                        if (imageDocumentId != null) {
                            ImageView imageView = (ImageView) inflater.inflate(R.layout.dmx_dyna_ai_search_result_list_item_image, listItem, false);
                            DMPImageDocument imageDocument = new DMPImageDocument(imageDocumentId, activity);
                            // Every resolved image id goes into one list, and that same list
                            // instance is handed to each image's click listener.
                            imageDocumentIds.add(imageDocumentId);
                            imageDocument.fillFullArticleViewData(DMPSQLiteDatabaseManager.getInstanceForContentId(imageDocumentId.getContentId()));
                            String thumbnailFilename = imageDocument.getThumbnailFilename();
                            FMSLog.i("Image: " + imageDocument.getTitle() + " / " + thumbnailFilename);
                            imageView.setImageBitmap(BitmapFactory.decodeFile(DMPStorageHelper.getvReaderDataPath() + "/thumbnail/" + thumbnailFilename));
                            // Each listener gets the full id list and its own id, so a tap can
                            // start at the tapped image within all results.
                            imageView.setOnClickListener(new DMXDynaAISearchImageClickListener(this, imageDocumentIds, imageDocumentId, 0));
                            imageView.setContentDescription(imageResult.alt);
                            // The visibility test uses the child count before this add, so
                            // children with index maxVisibleImages or higher are hidden. With 9
                            // visible and 12 images, images 10 to 12 are GONE.
                            if (imagesGridLayout.getChildCount() >= maxVisibleImages) {
                                imageView.setVisibility(View.GONE);
                            }
                            imagesGridLayout.addView(imageView);
                            imagesTitleView.setVisibility(View.VISIBLE);
                        } else {
                            FMSLog.e("Missing Image: " + imageId);
                        }
                    }
                    FMSTextView imagesExpandTextView = (FMSTextView) listItem.findViewById(R.id.imagesExpandTextView);
                    // Only resolved images count here; ids logged as missing do not add to the
                    // total shown on the expand link.
                    int imageCount = imageDocumentIds.size();
                    // The expand link appears when the count is at or above the visible limit and
                    // shows the total, such as "Show All Images (12)"; its listener receives the
                    // grid and the limit so it can reveal the hidden children.
                    if (imageCount >= maxVisibleImages) {
                        imagesExpandTextView.setVisibility(View.VISIBLE);
                        imagesExpandTextView.setText("Show All Images (" + imageCount + ")");
                        imagesExpandTextView.setOnClickListener(new DMXDynaAISearchResultsClickListener(imagesGridLayout, maxVisibleImages, imagesExpandTextView, 0));
                    } else {
                        imagesExpandTextView.setVisibility(View.GONE);
                    }
                }
                DMXDynaAIConversationItem.Media.Item videos = media.videos;
                if (videos != null && videos.results != null) {
                    GridLayout videosGridLayout = listItem.getVideosGridLayout();
                    View videosTitleView = listItem.getVideosTitleView();
                    // Video cells are 160 dp wide. For a 400 dp screen, 330 / 160 truncates to 2
                    // columns, and with two rows 4 videos are visible.
                    int videoColumns = (int) (widthDp / 160.0f);
                    videosGridLayout.setColumnCount(videoColumns);
                    ArrayList videoDocumentIds = new ArrayList();
                    // videoIndex counts every video, since no video is skipped, and ends as the
                    // total used by the expand link.
                    int maxVisibleVideos = videoColumns * 2;
                    int videoIndex = 0;
                    for (DMXDynaAIConversationItem.Media.Result videoResult : videos.results) {
                        String videoId = videoResult.id;
                        // Videos are not looked up in installed content; each id is made under the
                        // default content id and then given this video's position as id and a
                        // fixed type.
                        DMPDocumentId videoDocumentId = new DMPDocumentId(this.application.getDefaultContentId(), videoId);
                        int nextVideoIndex = videoIndex + 1;
                        // The position in results becomes the document id, so the first video is 0
                        // and the second 1, matching the order of videoDocumentIds.
                        videoDocumentId.setId(videoIndex);
                        videoDocumentId.setType(64);
                        videoDocumentIds.add(videoDocumentId);
                        DMXVideoDocument videoDocument = DMXVideoDocument.videoDocumentForDocumentId(videoDocumentId);
                        // The poster is cached under the cache directory as the video id plus
                        // ".poster", so a later bind of the same video finds the file and skips
                        // the download.
                        File posterFile = new File(FMSFile.fileForCaches(), videoId.concat(".poster"));
                        videoDocument.poster = posterFile.getAbsolutePath();
                        DMXDynaAIConversationItem.Media.Result.Link[] links = videoResult.links;
                        int linkCount = links.length;
                        String externalHref = null;
                        int linkIndex = 0;
                        // Scans the links for the first one whose rel is "external"; if none
                        // matches, src stays null.
                        while (true) {
                            if (linkIndex >= linkCount) {
                                break;
                            }
                            DMXDynaAIConversationItem.Media.Result.Link link = links[linkIndex];
                            if (link.rel.equals("external")) {
                                externalHref = link.href;
                                break;
                            }
                            linkIndex++;
                        }
                        videoDocument.src = externalHref;
                        videoDocument.setTitle(videoResult.title);
                        videoDocument.description = videoResult.description;
                        videoDocument.copyright = videoResult.copyright;
                        LinearLayout videoLayout = (LinearLayout) inflater.inflate(R.layout.dmx_dyna_ai_search_result_list_item_video, listItem, false);
                        ImageView posterImageView = (ImageView) videoLayout.findViewById(R.id.imageView);
                        ((FMSTextView) videoLayout.findViewById(R.id.textView)).setText(videoResult.title);
                        videoLayout.setOnClickListener(new DMXDynaAISearchImageClickListener(this, videoDocumentIds, videoDocumentId, 1));
                        // Same rule as for images, using the child count before the add: with 4
                        // visible, the fifth and later videos are hidden.
                        if (videosGridLayout.getChildCount() >= maxVisibleVideos) {
                            videoLayout.setVisibility(View.GONE);
                        }
                        videosGridLayout.addView(videoLayout);
                        videosTitleView.setVisibility(View.VISIBLE);
                        // A cached poster is decoded at once; otherwise a download is queued for
                        // each link with rel "poster", all writing to the same cache file, and the
                        // download handler gets the image view and file to show the poster once it
                        // arrives.
                        if (posterFile.exists()) {
                            posterImageView.setImageBitmap(BitmapFactory.decodeFile(posterFile.getAbsolutePath()));
                        } else {
                            for (DMXDynaAIConversationItem.Media.Result.Link posterLink : videoResult.links) {
                                if (posterLink.rel.equals("poster")) {
                                    FMSDownloadManager.sharedDownloadManager().addDownloads(Collections.singletonList(new FMSDownloadManager.FMSDownload(Uri.parse(posterLink.href), Uri.fromFile(posterFile), 4, null, new DMXDynaAISearchPosterDownloadHandler(posterImageView, posterFile))));
                                }
                            }
                        }
                        videoIndex = nextVideoIndex;
                    }
                    FMSTextView videosExpandTextView = (FMSTextView) listItem.findViewById(R.id.videosExpandTextView);
                    // videoIndex now equals the number of videos, so the link reads, for example,
                    // "Show All Videos (6)" when 6 videos exceed a limit of 4.
                    if (videoIndex >= maxVisibleVideos) {
                        videosExpandTextView.setVisibility(View.VISIBLE);
                        videosExpandTextView.setText("Show All Videos (" + videoIndex + ")");
                        videosExpandTextView.setOnClickListener(new DMXDynaAISearchResultsClickListener(videosGridLayout, maxVisibleVideos, videosExpandTextView, 1));
                    } else {
                        videosExpandTextView.setVisibility(View.GONE);
                    }
                }
            }
            // hasNotes collects note flags from references, recommended content and workplace
            // skills; any true value adds the note disclaimer.
            if (conversationItem.references != null) {
                boolean hasNotes = false;
                FMSTextView referencesTitleView = listItem.getReferencesTitleView();
                String referencesTitle = conversationItem.references.title;
                // An empty or null title leaves the text from the layout.
                if (!TextUtils.isEmpty(referencesTitle)) {
                    referencesTitleView.setText(referencesTitle);
                }
                // An empty results array keeps the references section hidden and leaves hasNotes
                // at false from this source.
                if (conversationItem.references.results.length > 0) {
                    referencesTitleView.setVisibility(View.VISIBLE);
                    hasNotes = conversationItem.references.hasNotes;
                    SpannableStringBuilder referencesBuilder = new SpannableStringBuilder();
                    // refNumber runs on across all documents and their sections, so numbering does
                    // not restart for each document.
                    int refNumber = 1;
                    int resultIndex = 0;
                    while (resultIndex < conversationItem.references.results.length) {
                        DMXDynaAIConversationItem.References.Result reference = conversationItem.references.results[resultIndex];
                        DMXDynaAIConversationItem.References.Result.Metadata metadata = reference.metadata;
                        String documentTitle = metadata.title;
                        String documentId = metadata.id;
                        referencesBuilder.append((CharSequence) documentTitle, (Object) new StyleSpan(1), 0);
                        // A placeholder object character carries the note icon drawn after the
                        // bold document title.
                        if (reference.hasNote) {
                            referencesBuilder.append("\ufffc", (Object) new ImageSpan(this.application, (int) R.drawable.dha_dyna_ai_workplace_note, 0), 0);
                        }
                        referencesBuilder.append((CharSequence) "\n");
                        DMXDynaAIConversationItem.References.Result.Section[] sections = reference.sections;
                        int sectionCount = sections.length;
                        int sectionIndex = 0;
                        while (sectionIndex < sectionCount) {
                            DMXDynaAIConversationItem.References.Result.Section section = sections[sectionIndex];
                            String breadcrumb = section.breadcrumb;
                            String anchor = section.anchor;
                            String sectionTitle = section.title;
                            // A section's refIndex replaces the running number, and later sections
                            // without one continue from it. With sections 1, 2 and then refIndex
                            // 7, the numbers are 1, 2, 7, and a following section gets 8.
                            Integer refIndex = section.refIndex;
                            if (refIndex != null) {
                                refNumber = refIndex.intValue();
                            }
                            int sectionStart = referencesBuilder.length();
                            // Numbers below 10 get two leading spaces so "  9. " lines up with
                            // "10. ".
                            if (refNumber < 10) {
                                referencesBuilder.append((CharSequence) "  ");
                            }
                            // The next number is taken before the append so it follows the number
                            // shown, whether that came from the count or from refIndex.
                            int nextRefNumber = refNumber + 1;
                            referencesBuilder.append((CharSequence) (refNumber + ". "));
                            if (!TextUtils.isEmpty(breadcrumb)) {
                                referencesBuilder.append((CharSequence) breadcrumb).append((CharSequence) " ");
                            }
                            // Only the section title is the clickable link; it carries the
                            // document id, title, anchor and conversation item.
                            referencesBuilder.append((CharSequence) sectionTitle, (Object) new DMXDynaAISearchLinkSpan(this, documentId, conversationItem, documentTitle, anchor), 0);
                            referencesBuilder.append((CharSequence) "\n\n");
                            // The margin covers this section from its number through the blank
                            // line: the first line starts at 0 and wrapped lines indent by 24 dp.
                            // Flag 33 keeps the span from stretching over text appended later.
                            referencesBuilder.setSpan(new LeadingMarginSpan.Standard(0, FMSDevice.dpToPx(activity, 24.0f)), sectionStart, referencesBuilder.length(), 33);
                            sectionIndex++;
                            refNumber = nextRefNumber;
                        }
                        resultIndex++;
                    }
                    FMSTextView referencesView = listItem.getReferencesView();
                    referencesView.setVisibility(View.VISIBLE);
                    referencesView.setText(referencesBuilder);
                    referencesView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                // Recommended content needs a non-empty results array; a null array field would
                // fail here because only the container is checked for null.
                if (conversationItem.recommendedContent != null && conversationItem.recommendedContent.results.length > 0) {
                    SpannableStringBuilder recommendedContentBuilder = new SpannableStringBuilder();
                    // The block's own flag is OR-ed in, and a single entry with a note also sets
                    // it below.
                    hasNotes |= conversationItem.recommendedContent.hasNotes;
                    for (int contentIndex = 0; contentIndex < conversationItem.recommendedContent.results.length; contentIndex++) {
                        DMXDynaAIConversationItem.RecommendedContent.Result content = conversationItem.recommendedContent.results[contentIndex];
                        String contentId = content.id;
                        String contentTitle = content.title;
                        recommendedContentBuilder.append((CharSequence) contentTitle, (Object) new DMXHomeFeedListAdapter$3(this, contentId, conversationItem, contentTitle, 1), 0);
                        if (content.hasNote) {
                            recommendedContentBuilder.append("\ufffc", (Object) new ImageSpan(activity, (int) R.drawable.dha_dyna_ai_workplace_note, 0), 0);
                            hasNotes = true;
                        }
                        // Entries are separated by blank lines, with none after the last.
                        if (contentIndex < conversationItem.recommendedContent.results.length - 1) {
                            recommendedContentBuilder.append((CharSequence) "\n\n");
                        }
                    }
                    listItem.getRecommendedContentTitleView().setVisibility(View.VISIBLE);
                    FMSTextView recommendedContentView = listItem.getRecommendedContentView();
                    recommendedContentView.setVisibility(View.VISIBLE);
                    recommendedContentView.setText(recommendedContentBuilder);
                    recommendedContentView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                // This section is shown whenever the container exists, with the fixed explanation
                // line first, even if its results array is empty.
                if (conversationItem.workplaceSkills != null) {
                    hasNotes |= conversationItem.workplaceSkills.hasNotes;
                    SpannableStringBuilder workplaceSkillsBuilder = new SpannableStringBuilder();
                    // Each skill title is a link carrying the skill id, the conversation item and
                    // the title, separated by blank lines as with recommended content.
                    workplaceSkillsBuilder.append((CharSequence) "One or more related 'Your Workplace Skills' exist and are not included in this Dyna AI response\n");
                    for (int skillIndex = 0; skillIndex < conversationItem.workplaceSkills.results.length; skillIndex++) {
                        DMXDynaAIConversationItem.WorkplaceSkills.Result skill = conversationItem.workplaceSkills.results[skillIndex];
                        workplaceSkillsBuilder.append((CharSequence) skill.title, (Object) new DMXHomeFeedListAdapter$3(this, skill.id, conversationItem, skill.title, 2), 0);
                        if (skillIndex < conversationItem.workplaceSkills.results.length - 1) {
                            workplaceSkillsBuilder.append((CharSequence) "\n\n");
                        }
                    }
                    listItem.getWorkplaceSkillsTitleView().setVisibility(View.VISIBLE);
                    FMSTextView workplaceSkillsView = listItem.getWorkplaceSkillsView();
                    workplaceSkillsView.setVisibility(View.VISIBLE);
                    workplaceSkillsView.setText(workplaceSkillsBuilder);
                    workplaceSkillsView.setMovementMethod(LinkMovementMethod.getInstance());
                }
                // The disclaimer shows the note icon and then an italic sentence.
                if (hasNotes) {
                    SpannableStringBuilder noteDisclaimerBuilder = new SpannableStringBuilder();
                    noteDisclaimerBuilder.append("\ufffc", (Object) new ImageSpan(activity, (int) R.drawable.dha_dyna_ai_workplace_note, 1), 0);
                    noteDisclaimerBuilder.append((CharSequence) "A note from your workplace is included that should be reviewed. (Notes are not included in the Dyna AI response)", (Object) new StyleSpan(2), 0);
                    listItem.getNoteDisclaimerView().setVisibility(View.VISIBLE);
                    listItem.getNoteDisclaimerView().setText(noteDisclaimerBuilder);
                }
                // The rating listener gets the conversation item so a rating is tied to this
                // answer.
                RatingBar ratingView = listItem.getRatingView();
                ratingView.setOnRatingBarChangeListener(new DMXDynaAISearchRatingChangeListener(conversationItem));
                ratingView.setVisibility(View.VISIBLE);
                listItem.getRatingCaptionView().setVisibility(View.VISIBLE);
                FMSTextView disclaimerView = listItem.getDisclaimerView();
                // Only the first row shows the educational disclaimer with its expand link; the
                // return skips the hide below, and every other row hides the view.
                if (listItem.getPosition() == 0) {
                    SpannableStringBuilder disclaimerBuilder = new SpannableStringBuilder("Dyna AI responses are for educational purposes only and should not be solely relied upon for medical practice. ");
                    disclaimerBuilder.append((CharSequence) "Show full disclaimer", (Object) new DMXHomeFeedListAdapter$1(this, disclaimerView, 1), 17);
                    disclaimerView.setText(disclaimerBuilder);
                    disclaimerView.setMovementMethod(LinkMovementMethod.getInstance());
                    disclaimerView.setVisibility(View.VISIBLE);
                    return;
                }
                disclaimerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row count comes from the controller, which can exceed the size of its items list; getView
     * handles positions past the list.
     */
    @Override
    public final int getCount() {
        return this.searchResultsController.getAnswerCount();
    }

    /**
     * Rows are looked up by position in getView, so no item object or stable id is exposed.
     */
    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    /**
     * A new row is inflated on every call and the recycled view is ignored. If the controller has
     * neither results nor an error, null is returned. Otherwise the row's child views are bound,
     * then the question, answer or error and the completion sections are filled.
     */
    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        DMXDynaAIConversationItem conversationItem;
        DMXDynaAISearchResultsController controller = this.searchResultsController;
        boolean hasContent = false;
        // Flag and error are read under the controller's lock, the same monitor used for the
        // streamed answer and the error below.
        synchronized (controller) {
            if (controller.hasDynaAIResults || controller.dynaAIError != null) {
                hasContent = true;
            }
        }
        if (hasContent) {
            // Every child view is looked up once here and stored on the row, so the getters used
            // by the update methods read these references.
            DMXDynaAISearchResultListItem listItem = (DMXDynaAISearchResultListItem) this.activity.getLayoutInflater().inflate(R.layout.dmx_dyna_ai_search_result_list_item, viewGroup, false);
            listItem.position = position;
            listItem.queryView = (FMSTextView) listItem.findViewById(R.id.queryView);
            listItem.questionView = (FMSTextView) listItem.findViewById(R.id.questionView);
            listItem.reRunButton = (ImageView) listItem.findViewById(R.id.reRunButton);
            listItem.answerView = (FMSTextView) listItem.findViewById(R.id.answerView);
            listItem.progressLayout = (LinearLayout) listItem.findViewById(R.id.progressLayout);
            listItem.progressIndicator = (ProgressBar) listItem.findViewById(R.id.progressIndicator);
            listItem.progressTextView = (FMSTextView) listItem.findViewById(R.id.progressTextView);
            listItem.referencesTitleView = (FMSTextView) listItem.findViewById(R.id.referencesTitleView);
            listItem.referencesView = (FMSTextView) listItem.findViewById(R.id.referencesView);
            listItem.relatedQuestionsTitleView = (FMSTextView) listItem.findViewById(R.id.relatedQuestionsTitleView);
            listItem.relatedQuestionsView = (LinearLayout) listItem.findViewById(R.id.relatedQuestionsView);
            listItem.recommendedContentTitleView = (FMSTextView) listItem.findViewById(R.id.recommendedContentTitleView);
            listItem.recommendedContentView = (FMSTextView) listItem.findViewById(R.id.recommendedContentView);
            listItem.workplaceSkillsTitleView = (FMSTextView) listItem.findViewById(R.id.workplaceSkillsTitleView);
            listItem.workplaceSkillsView = (FMSTextView) listItem.findViewById(R.id.workplaceSkillsView);
            listItem.noteDisclaimerView = (FMSTextView) listItem.findViewById(R.id.noteDisclaimerView);
            listItem.ratingView = (RatingBar) listItem.findViewById(R.id.ratingView);
            listItem.ratingCaptionView = (FMSTextView) listItem.findViewById(R.id.ratingCaptionView);
            listItem.disclaimerView = (FMSTextView) listItem.findViewById(R.id.disclaimerView);
            listItem.containerView = (RelativeLayout) listItem.findViewById(R.id.containerView);
            listItem.bannerView = (FMSTextView) listItem.findViewById(R.id.bannerView);
            listItem.bannerViewContainer = (LinearLayout) listItem.findViewById(R.id.bannerViewContainer);
            listItem.algorithmsTitleView = (FMSTextView) listItem.findViewById(R.id.algorithmsTitleView);
            listItem.algorithmsLinearLayout = (LinearLayout) listItem.findViewById(R.id.algorithmsLinearLayout);
            listItem.imagesTitleView = (FMSTextView) listItem.findViewById(R.id.imagesTitleView);
            listItem.imagesGridLayout = (GridLayout) listItem.findViewById(R.id.imagesGridLayout);
            listItem.videosTitleView = (FMSTextView) listItem.findViewById(R.id.videosTitleView);
            listItem.videosGridLayout = (GridLayout) listItem.findViewById(R.id.videosGridLayout);
            listItem.bottomPadding = listItem.findViewById(R.id.bottomPadding);
            // A position past the end of items gives a null item, leaving only the bottom padding
            // set.
            ArrayList items = this.searchResultsController.items;
            if (position < items.size()) {
                conversationItem = (DMXDynaAIConversationItem) items.get(position);
            } else {
                conversationItem = null;
            }
            DMXDynaAISearchResultsController streamController = this.searchResultsController;
            // Only the last row while streaming counts as the streaming row, and it becomes the
            // target of later stream updates.
            boolean isStreamingItem = streamController.isStreaming && position == streamController.getAnswerCount() - 1;
            if (isStreamingItem) {
                this.streamingItem = listItem;
            }
            if (conversationItem != null) {
                boolean hasError = false;
                // The error is checked only for the streaming row; completed rows always draw
                // their stored content.
                if (isStreamingItem) {
                    synchronized (streamController) {
                        hasError = streamController.dynaAIError != null;
                    }
                }
                if (hasError) {
                    handleDynaAIError(listItem);
                } else {
                    // Called without progress messages; it still cancels any running progress
                    // thread, so rebinding any row stops the status cycle.
                    handleDynaAIQuestionUpdated(listItem, conversationItem, false);
                    String answer = conversationItem.answer;
                    // The live row shows the controller's streamed text instead of the stored
                    // answer, which may not be filled yet.
                    if (isStreamingItem) {
                        synchronized (streamController) {
                            answer = streamController.dynaAIStreamedAnswer;
                        }
                    }
                    // The answer is HTML and is parsed before display; an empty answer leaves the
                    // view hidden.
                    if (!TextUtils.isEmpty(answer)) {
                        FMSTextView answerView = listItem.getAnswerView();
                        answerView.setText(Html.fromHtml(answer));
                        answerView.setVisibility(View.VISIBLE);
                    }
                    // Completion sections are built for the streaming row too; any missing parts
                    // of the item simply leave those sections hidden.
                    getCompletionInformation(listItem, conversationItem);
                }
            }
            View bottomPadding = listItem.getBottomPadding();
            // Only the last row shows the bottom spacer.
            if (position == this.searchResultsController.getAnswerCount() - 1) {
                bottomPadding.setVisibility(View.VISIBLE);
            } else {
                bottomPadding.setVisibility(View.GONE);
            }
            return listItem;
        }
        return null;
    }

    /**
     * Redraws the streaming row from the controller's current streamed text; a null row is
     * ignored.
     */
    public final void handleDynaAIAnswerStreamUpdated(DMXDynaAISearchResultListItem listItem) {
        String streamedAnswer;
        if (listItem != null) {
            DMXDynaAISearchResultsController controller = this.searchResultsController;
            synchronized (controller) {
                streamedAnswer = controller.dynaAIStreamedAnswer;
            }
            // An empty or unchanged text returns early, so repeated notifications with the same
            // text do not reparse the HTML.
            if (!TextUtils.isEmpty(streamedAnswer) && !streamedAnswer.equals(this.lastStreamedAnswer)) {
                // The first real text hides the progress layout and cancels the status thread, so
                // the two never show together.
                listItem.getProgressLayout().setVisibility(View.GONE);
                FMSThread progressThread = this.progressMessageThread;
                if (progressThread != null) {
                    progressThread.cancel();
                }
                // Remembered before drawing, so the next call compares against this text.
                this.lastStreamedAnswer = streamedAnswer;
                FMSTextView answerView = listItem.getAnswerView();
                answerView.setText(Html.fromHtml(streamedAnswer));
                answerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the row's content with a banner; the error is read under the controller's lock.
     */
    public final void handleDynaAIError(DMXDynaAISearchResultListItem listItem) {
        DMXDynaAISearchResponse.Error error;
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
        DMXDynaAISearchResultsController controller = this.searchResultsController;
        synchronized (controller) {
            error = controller.dynaAIError;
        }
        // A null error gives the generic retry message.
        if (error == null) {
            messageBuilder.append((CharSequence) "We had technical difficulties generating an AI response. Please try again.");
        } else {
            // Type 0 gives the offline message, 3 the could-not-answer message, 4 the login
            // message, and any other value the generic retry message.
            int errorType = error.errorType;
            if (errorType == 0) {
                messageBuilder.append((CharSequence) "Dyna AI cannot answer while you\u2019re offline.");
            } else if (errorType == 3) {
                messageBuilder.append((CharSequence) "Dyna AI couldn't answer this question.");
            } else if (errorType != 4) {
                messageBuilder.append((CharSequence) "We had technical difficulties generating an AI response. Please try again.");
            } else {
                messageBuilder.append((CharSequence) "Dyna AI couldn't answer due to an authentication problem. Please log in to try again.");
            }
        }
        // Shows the banner and hides the main container, so the question and answer are not
        // visible with the error.
        listItem.getBannerView().setText(messageBuilder);
        listItem.getBannerViewContainer().setVisibility(View.VISIBLE);
        listItem.getContainerView().setVisibility(View.GONE);
    }

    /**
     * Fills the question header and optionally starts the status cycle for a new question.
     */
    public final void handleDynaAIQuestionUpdated(DMXDynaAISearchResultListItem listItem, DMXDynaAIConversationItem conversationItem, boolean showProgressMessages) {
        // The item is used before the row check, so it must be non-null even when the row is null.
        String question = conversationItem.question;
        if (listItem != null) {
            // Any earlier thread is cancelled first, so at most one thread started here is cycling
            // messages.
            FMSThread previousThread = this.progressMessageThread;
            if (previousThread != null) {
                previousThread.cancel();
            }
            // The new thread is stored in the field before it starts, so showProgressMessages sees
            // this thread when it checks for cancellation.
            if (showProgressMessages) {
                FMSThread progressThread = new FMSThread(() -> showProgressMessages(listItem));
                this.progressMessageThread = progressThread;
                progressThread.start();
            }
            // Question and query are each shown only when non-empty; otherwise their views keep
            // their layout visibility.
            if (!TextUtils.isEmpty(question)) {
                FMSTextView questionView = listItem.getQuestionView();
                questionView.setText(question);
                questionView.setVisibility(View.VISIBLE);
            }
            // Only the first row offers re-run; other rows use INVISIBLE rather than GONE, so the
            // header keeps the same space.
            ImageView reRunButton = listItem.getReRunButton();
            if (listItem.getPosition() == 0) {
                reRunButton.setVisibility(View.VISIBLE);
                reRunButton.setOnClickListener(new DMXClickListener(listItem, 3));
            } else {
                reRunButton.setVisibility(View.INVISIBLE);
            }
            String query = conversationItem.query;
            if (!TextUtils.isEmpty(query)) {
                FMSTextView queryView = listItem.getQueryView();
                queryView.setText(query);
                queryView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Cycles the progress messages, each with zero to three trailing dots, until the answer streams in
    public final void showProgressMessages(DMXDynaAISearchResultListItem listItem) {
        // The views are read once and passed into each posted update.
        LinearLayout progressLayout = listItem.getProgressLayout();
        FMSTextView progressTextView = listItem.getProgressTextView();
        // Four messages, the second naming the app from its string resource.
        String[] messages = {"Analyzing your question",
                "Identifying relevant " + activity.getResources().getString(R.string.app_name) + " source content",
                "Preparing and synthesizing relevant information", "Applying advanced Dyna AI reasoning"};
        // Each message gets 12 steps of 500 ms, six seconds, and the full run lasts 24 seconds
        // before the last text stays in place.
        for (String message : messages) {
            for (int i = 0; i < 12; i++) {
                StringBuilder text = new StringBuilder(message);
                // i % 4 gives 0, 1, 2, 3 dots and repeats, so each message shows three full dot
                // cycles.
                for (int dots = 0; dots < i % 4; dots++) {
                    text.append(".");
                }
                // View.post hands the update to the view's UI thread, so this loop can sleep
                // between updates without touching views directly; each step posts its own
                // builder.
                progressTextView.post(() -> {
                    progressLayout.setVisibility(View.VISIBLE);
                    progressTextView.setText(text.toString());
                });
                // An interrupt during the sleep ends the loop at once.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                // Cancellation is checked after each sleep, so a cancel takes effect within about
                // 500 ms, though one text update may already have been posted.
                if (progressMessageThread.isCancelled()) {
                    return;
                }
            }
        }
    }
}
