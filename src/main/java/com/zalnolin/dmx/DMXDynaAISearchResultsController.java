/*
 * Runs the conversational search screen inside a search-result fragment. The constructor collapses
 * repeated spaces in the incoming search terms, copies any earlier conversation items, wires the
 * views and listeners, and registers two notification observers. Typing shows the send button.
 * Sending captures the text, locks the input and calls startDynaAISearch, which checks
 * connectivity and token expiry before starting a background thread. Failures are not returned;
 * they are stored in dynaAIError and announced with a notification. onGlobalLayout installs
 * window-inset listeners that pad the layout.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.zalnolin.fmslib.FMSDevice;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.FMSNotification;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.syvirex.dmp.DMPJWT;
import com.syvirex.dmp.data.fragments.userSettings.DMPUserSettings;
import com.zalnolin.fmslib.FMSTextChangedListener;
import com.zalnolin.fmslib.FMSThread;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSNavigationController;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * As a global layout listener, onGlobalLayout runs on each layout pass, so the inset listeners are
 * reinstalled every time.
 */
public final class DMXDynaAISearchResultsController implements ViewTreeObserver.OnGlobalLayoutListener {

    public final DMPMainActivity activity;
    public final ListView listView;
    public final View bottomGradient;

    public final LinearLayout dynaAIsearchBar;
    public final FMSEditText editText;
    public final RelativeLayout searchResultDynaAIRelativeLayout;
    public final ImageView newConversationButton, sendButton;
    public final RelativeLayout searchResultRelativeLayout;
    public final RelativeLayout searchBar;

    /**
     * While isStreaming is true, getAnswerCount counts one extra answer. hasDynaAIResults becomes
     * true only when the user setting allows it and earlier items were passed in.
     */
    public boolean isStreaming, hasDynaAIResults;
    /**
     * Set from the normalized argument, from the first item's query, or from the edit text when
     * the user sends.
     */
    public String searchTerms;
    //DynaAI
    public FMSThread dynaAIThread;
    public DMXDynaAISearchRequest searchRequest;
    public String dynaAIQuestion;
    public String dynaAIAnswer;
    public String dynaAIStreamedAnswer;
    public DMXDynaAISearchResponse.Error dynaAIError;
    public ArrayList<DMXDynaAIConversationItem> items;
    public final byte[] buf = new byte[1024*1024];
    public DMXDynaAISearchResultsAdapter adapter;
    public FMSNotificationCenter.Observer dynaAIRecommendedQuestionObserver;
    public FMSNotificationCenter.Observer dynaAIReRunObserver;

    /**
     * The items list is copied, so later changes to the caller's list do not reach this
     * controller.
     */
    public DMXDynaAISearchResultsController(DMPSearchResultFragment fragment, View fragmentView, ArrayList<DMXDynaAIConversationItem> items) {
        this.hasDynaAIResults = false;
        this.activity = (DMPMainActivity) fragment.getActivity();
        this.searchTerms = null;
        Bundle arguments = fragment.getArguments();
        if (arguments != null) {
            if (arguments.containsKey("searchTerms")) {
                // 連続するスペースを1つにまとめる
                String tmpSearchTerms = arguments.getString("searchTerms");
                // Only spaces act as delimiters, and empty tokens are skipped. For example, "  foo
                // bar " builds "foo bar " and trims to "foo bar". Tabs and other whitespace are
                // kept as they are.
                StringTokenizer st = new StringTokenizer(tmpSearchTerms, " ");
                String tmp = "";
                while (st.hasMoreElements()) {
                    tmp += st.nextToken() + " ";
                }
                this.searchTerms = tmp.trim();
            }

            if (items != null) {
                this.items = new ArrayList<>(items);
                // This branch runs only when no searchTerms argument exists and earlier items do.
                // The first item's query then becomes the search terms and is written back into
                // the arguments bundle, so a later read of the arguments finds it. The view is
                // also logged as an analytics event with the query, id and creation time.
                if (this.searchTerms == null && !this.items.isEmpty()) {
                    DMXDynaAIConversationItem item = this.items.get(0);
                    this.searchTerms = item.query;
                    arguments.putString("searchTerms", this.searchTerms);
                    HashMap map = new HashMap<>();
                    map.put("search_term", item.query);
                    map.put("id", item.conversationId);
                    map.put("created_at", item.createdAt);
                    DMPAmplitudeAnalytics.logEvent("RAG Conversation - viewed", map);
                }
            } else {
                this.items = new ArrayList<>();
            }
        }

        FMSNavigationController navigationController = fragment.getNavigationController();
        searchResultDynaAIRelativeLayout = fragmentView.findViewById(R.id.searchResultDynaAIRelativeLayout);
        searchResultRelativeLayout = fragmentView.findViewById(R.id.searchResultRelativeLayout);
        listView = fragmentView.findViewById(R.id.searchResultDynaAIListView);
        editText = fragmentView.findViewById(R.id.searchResultDynaAIEditText);
        dynaAIsearchBar = fragmentView.findViewById(R.id.dynaAISearchBar);
        searchBar = fragmentView.findViewById(R.id.searchBar);
        newConversationButton = fragmentView.findViewById(R.id.newConversationButton);
        sendButton = fragmentView.findViewById(R.id.sendButton);
        // Order matters here. The text is read before it is cleared, and the input is disabled so
        // no second question can be typed while the search starts.
        sendButton.setOnClickListener((v)->{
            this.searchTerms = editText.getText().toString();
            sendButton.setVisibility(View.GONE);
            editText.setText("");
            editText.setEnabled(false);
            FMSDevice.hideVirtualKeyboard(v);
            startDynaAISearch();
        });
        // The send button is visible only while the text is non-empty, so clearing the text also
        // hides it.
        editText.addTextChangedListener((FMSTextChangedListener) text -> sendButton.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE));
        // The input starts enabled only when a conversation already exists.
        if (!this.items.isEmpty()) {
            editText.setEnabled(true);
        } else {
            editText.setEnabled(false);
        }
        // Tapping the top search bar pops this fragment off the navigation stack.
        searchBar.setOnClickListener(v->{
            fragment.getNavigationController().popFragment(false);
        });
        bottomGradient = fragmentView.findViewById(R.id.bottomGradient);
        adapter = new DMXDynaAISearchResultsAdapter(activity, this);
        listView.setAdapter(adapter);

        ImageView scrollToBottomButton = fragmentView.findViewById(R.id.scrollToBottomButton);
        // The target position is the stored item count plus one while streaming. For example, 3
        // items with a stream in progress scroll to position 4.
        scrollToBottomButton.setOnClickListener(v-> {
            // 下へスクロールボタンで会話表示を最下部に移動する
            listView.smoothScrollToPosition(adapter.searchResultsController.getAnswerCount());
        });
        listView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // 最下部までスクロールしていなければ下へスクロールボタンを表示する
            boolean bottomHasEntered = !v.canScrollVertically(1);
            if (!bottomHasEntered) {
                scrollToBottomButton.setVisibility(View.VISIBLE);
            } else {
                scrollToBottomButton.setVisibility(View.GONE);
            }

        });

        FMSNotificationCenter notificationCenter = FMSNotificationCenter.getInstance();

        // Mode 0 gives the handler this controller. Mode 1, for the rerun notification, gives it
        // the navigation controller instead. The returned observers are kept in fields.
        this.dynaAIRecommendedQuestionObserver = notificationCenter.addObserver("MCArticleSearchResultsAdapter.dynaAIRecommendedQuestionTappedNotification",
                new DMXDynaAISearchResultsHandler(this, 0));

        this.dynaAIReRunObserver = notificationCenter.addObserver("DYNA_AI_RERUN_BUTTON_TAPPED",
                new DMXDynaAISearchResultsHandler(navigationController, 1));

        if (DMPUserSettings.getInstance().useDynaAI() == true) {
            if (!this.items.isEmpty()) {
                this.hasDynaAIResults = true;
            }
        }
    }
    /**
     * Example: 2 stored items with isStreaming true gives 3.
     */
    public final int getAnswerCount() {
        int count = this.items.size();
        if (this.isStreaming) {
            count += 1;
        }
        return count;
    }

    @Override
    public final void onGlobalLayout() {
        // Each of the three listeners consumes the system window insets so they are not passed
        // further down. The root and dimension listeners then set padding, and the dimension
        // listener adds 40 on the left and 33 on the right.
        OnApplyWindowInsetsListener rootViewListener = (v, insets) -> {
            insets = insets.consumeSystemWindowInsets();
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        };
        OnApplyWindowInsetsListener returnListener =(v, insets) -> {
            insets = insets.consumeSystemWindowInsets();
            return insets;
        };
        OnApplyWindowInsetsListener diminesionListener =(v, insets) -> {
            insets = insets.consumeSystemWindowInsets();
            v.setPadding(insets.getSystemWindowInsetLeft() +40, insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight() + 33, insets.getSystemWindowInsetBottom());
            return insets;
        };
        ViewCompat.setOnApplyWindowInsetsListener(searchResultDynaAIRelativeLayout, rootViewListener);
        ViewCompat.setOnApplyWindowInsetsListener(dynaAIsearchBar, diminesionListener);
        ViewCompat.setOnApplyWindowInsetsListener(searchBar, returnListener);
        // The bottom gradient uses the same listener as the root layout.
        ViewCompat.setOnApplyWindowInsetsListener(bottomGradient, rootViewListener);

    }

    /**
     * The search thread starts only if the device is online and the access token is valid and
     * unexpired. On each failure, dynaAIError is set, DYNA_AI_ERROR_OCCURRED is posted with no
     * payload, and the method returns without starting a thread. The offline case uses code 0, and
     * both token cases use 4.
     */
    public final void startDynaAISearch() {
        if (!FMSUtils.isOnline()) {
            this.dynaAIError = new DMXDynaAISearchResponse.Error(0);
            FMSNotificationCenter notificationCenter = FMSNotificationCenter.getInstance();
            notificationCenter.postNotification(new FMSNotification("DYNA_AI_ERROR_OCCURRED", null, null));
            return;
        }
        String accessToken = DMPAccountHelper.getInstance().getAuth0AccessToken();
        DMPJWT dmpjwt = new DMPJWT(accessToken);
        if (dmpjwt.isValidToken()) {
            Date currentDate = new Date();
            // The token counts as expired once the current time is after its expiry date.
            if (currentDate.after(dmpjwt.getExpiresAt())) {
                this.dynaAIError = new DMXDynaAISearchResponse.Error(4);
                FMSNotificationCenter notificationCenter = FMSNotificationCenter.getInstance();
                notificationCenter.postNotification(new FMSNotification("DYNA_AI_ERROR_OCCURRED", null, null));
                return;
            }
        } else {
            this.dynaAIError = new DMXDynaAISearchResponse.Error(4);
            FMSNotificationCenter notificationCenter = FMSNotificationCenter.getInstance();
            notificationCenter.postNotification(new FMSNotification("DYNA_AI_ERROR_OCCURRED", null, null));
            return;
        }
        // Each call creates and starts a new thread and overwrites the dynaAIThread reference. An
        // earlier thread is not stopped here.
        this.dynaAIThread = new FMSThread(new DMXDynaAISearchResultsControllerLambda7(this, 0));
        this.dynaAIThread.start();
    }
}
