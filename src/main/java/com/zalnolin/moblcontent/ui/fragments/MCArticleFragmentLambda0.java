/*
 * Carries out one of the article fragment's deferred UI actions, picked by the actionId fixed at
 * construction, against the MCArticleFragment it holds. Several cases chain into each other: 0 and
 * 8 post a fresh instance with id 4 or 3 after 100 ms, and case 4 is where the finished page gets
 * its navigation, its section request and its scroll or anchor target. The cases read and write
 * shared fragment state such as isPageFinished, timer, nestedList, scrollY, urlToLoadWhenFinished
 * and sectionSelectedNotificationObserver, so the notification handlers and these runnables see
 * the same values. Any id outside 0 to 12 falls to the share action.
 */
package com.zalnolin.moblcontent.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;

import androidx.core.view.MenuHostHelper;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertAction$FMSAlertActionStyle;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSAlertController$FMSAlertControllerStyle;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.moblcontent.utils.MCTimer;

import java.util.ArrayList;

// Runnable actions of MCArticleFragment, selected by actionId.
public final class MCArticleFragmentLambda0 implements Runnable {
    /**
     * Set once in the constructor and used only to pick the switch case, so the same instance
     * always runs the same action.
     */
    public final int actionId;
    public final MCArticleFragment fragment;

    public MCArticleFragmentLambda0(MCArticleFragment fragment, int actionId) {
        this.actionId = actionId;
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.actionId) {
            case 0: {
                MCArticleFragment fragment = this.fragment;
                // new Handler() binds to the calling thread's looper, so the page-finished work of
                // case 4 runs 100 ms later on that thread rather than inline.
                new Handler().postDelayed(new MCArticleFragmentLambda0(fragment, 4), 100L);
                return;
            }
            case 1: {
                MCArticleFragment fragment = this.fragment;
                // Cases 1, 11, 12 and the default all close the more menu and bring the toolbar
                // back before doing their own work.
                fragment.moreView.setVisibility(View.GONE);
                fragment.getNavigationController().setToolbarHidden(false);
                return;
            }
            case 2: {
                // Hides the navigation bar, toolbar and title together; case 9 shows all three
                // again.
                MCArticleFragment fragment = this.fragment;
                FMSNavigationController navigationController = fragment.getNavigationController();
                navigationController.setNavigationBarHidden(true);
                navigationController.setToolbarHidden(true);
                fragment.titleLayout.setVisibility(View.GONE);
                return;
            }
            case 3: {
                MCArticleFragment fragment = this.fragment;
                // Hands the page's getSections() result to the JavaScript bridge object; case 8
                // schedules this call 100 ms after it is posted.
                fragment.mWebview.loadUrl("javascript: JavaScriptInterface.getSections( getSections() );");
                return;
            }
            case 4: {
                MCArticleFragment fragment = this.fragment;
                // Set first, so the urlToLoadWhenFinished check further down sees the page as
                // finished.
                fragment.isPageFinished = true;
                fragment.mWebview.evaluateJavascript("initNavigation(true);", null);
                ArrayList nestedList = fragment.nestedList;
                // Sections are requested only when none have been parsed yet; a null or empty
                // nestedList starts a fresh MCTimer(20.0) before the request, as case 5 does.
                if (nestedList == null || nestedList.isEmpty()) {
                    fragment.timer = new MCTimer(20.0d);
                    MCTimer timer = fragment.timer;
                    timer.start();
                    fragment.mWebview.loadUrl("javascript: JavaScriptInterface.getSections( getSections() );");
                }
                // The landing spot is chosen in order: a saved scrollY wins, then a pending
                // urlToLoadWhenFinished, then the anchorName argument, then the javascriptToCall
                // argument; only the first one present is used.
                Integer num = fragment.scrollY;
                if (num != null) {
                    int intValue = num.intValue();
                    FMSWebView webView = fragment.mWebview;
                    webView.setScrollY(intValue);
                } else {
                    String str = fragment.urlToLoadWhenFinished;
                    // A url stored by the section-selected handler while the page was still
                    // loading is loaded here; isPageFinished is already true, so the check passes.
                    if (str != null) {
                        fragment.urlToLoadWhenFinished = str;
                        if (fragment.isPageFinished) {
                            fragment.mWebview.loadUrl(str);
                        }
                    } else {
                        Bundle bundle = fragment.getArguments();
                        if (bundle != null) {
                            String anchorName = bundle.getString("anchorName");
                            if (anchorName != null) {
                                // An anchor without a leading hash gets one, so both "intro" and
                                // "#intro" produce scrollToDiv('#intro',0,0);.
                                fragment.mWebview.evaluateJavascript("scrollToDiv('" + (!anchorName.startsWith("#") ? "#".concat(anchorName) : anchorName) + "',0,0);", null);
                            } else {
                                String javascriptToCall = bundle.getString("javascriptToCall");
                                if (javascriptToCall != null) {
                                    fragment.mWebview.evaluateJavascript(javascriptToCall, null);
                                }
                            }
                        }
                    }
                }
                // Reached on every path of case 4, so the activity indicator is hidden whichever
                // landing target was used.
                fragment.activityIndicator.hide();
                return;
            }
            case 5: {
                MCArticleFragment fragment = this.fragment;
                // Unlike case 4, this always starts a new timer and requests sections, without
                // checking nestedList.
                fragment.timer = new MCTimer(20.0d);
                MCTimer timer = fragment.timer;
                timer.start();
                fragment.mWebview.loadUrl("javascript: JavaScriptInterface.getSections( getSections() );");
                return;
            }
            case 6: {
                MCArticleFragment fragment = this.fragment;
                try {
                    // Any exception from reading the search text or from logging is caught and
                    // logged at level 1, so run() does not throw from this case.
                    fragment.logFindOnPageInitiatedEvent(fragment.searchBarEditText.getText().toString());
                    return;
                } catch (Exception e) {
                    FMSLog.log("Exception while trying to log a find-on-page event.", 1, e);
                    return;
                }
            }
            case 7: {
                MCArticleFragment fragment = this.fragment;
                fragment.loadContent();
                return;
            }
            case 8: {
                MCArticleFragment fragment = this.fragment;
                new Handler().postDelayed(new MCArticleFragmentLambda0(fragment, 3), 100L);
                return;
            }
            case 9: {
                MCArticleFragment fragment = this.fragment;
                FMSNavigationController navigationController = fragment.getNavigationController();
                navigationController.setNavigationBarHidden(false);
                navigationController.setToolbarHidden(false);
                fragment.titleLayout.setVisibility(View.VISIBLE);
                return;
            }
            case 10: {
                MCArticleFragment fragment = this.fragment;
                // The previous observer is removed first so at most one section-selected observer
                // is registered; the new handler (id 1) removes itself once it fires.
                MenuHostHelper.getInstance().removeObserver(fragment.sectionSelectedNotificationObserver);
                fragment.sectionSelectedNotificationObserver = null;
                fragment.sectionSelectedNotificationObserver = MenuHostHelper.getInstance().addObserver("MCDocumentIndexFragment.sectionSelectedNotification", new MCArticleFragmentNotificationHandler(fragment, 1));
                MCDocumentIndexFragment indexFragment = new MCDocumentIndexFragment();
                Bundle arguments = new Bundle();
                arguments.putString("MCDocumentIndexFragment.title", fragment.document.title);
                // The index screen receives the document title, the sections JSON and the
                // document's moblId through its arguments.
                arguments.putString("MCDocumentIndexFragment.sectionsJSON", fragment.sectionsJson);
                arguments.putString("MCDocumentIndexFragment.documentId", fragment.document.documentId.moblId());
                indexFragment.setArguments(arguments);
                fragment.present(indexFragment, true);
                // After presenting, the page is asked for its visible section; the callback
                // highlights and expands that entry in the index list.
                fragment.mWebview.evaluateJavascript("GetVisibleSectionID()", new MCArticleFragmentSectionValueCallback(fragment, indexFragment));
                return;
            }
            case 11: {
                MCArticleFragment fragment = this.fragment;
                fragment.moreView.setVisibility(View.GONE);
                fragment.getNavigationController().setToolbarHidden(false);
                fragment.mWebview.evaluateJavascript("showAboutThisTopic();", null);
                return;
            }
            case 12: {
                MCArticleFragment fragment = this.fragment;
                fragment.moreView.setVisibility(View.GONE);
                fragment.getNavigationController().setToolbarHidden(false);
                FMSAlertController alertController = new FMSAlertController(fragment.activity, R.string.dmp_topic_feedback_alert_title, R.string.dmp_topic_feedback_alert_message, FMSAlertController$FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
                // Yes and No each run an MCArticleFragmentLambda4 for this fragment, with ids 1
                // and 2.
                FMSAlertAction yesAction = new FMSAlertAction(R.string.fms_yes, FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleDefault, new MCArticleFragmentLambda4(fragment, 1));
                alertController.actions.add(yesAction);
                FMSAlertAction noAction = new FMSAlertAction(R.string.fms_no, FMSAlertAction$FMSAlertActionStyle.FMSAlertActionStyleDefault, new MCArticleFragmentLambda4(fragment, 2));
                alertController.actions.add(noAction);
                alertController.show();
                return;
            }
            default: {
                MCArticleFragment fragment = this.fragment;
                fragment.moreView.setVisibility(View.GONE);
                fragment.getNavigationController().setToolbarHidden(false);
                // The share link is the format string filled with the document's moblId; the
                // subject and both bodies use the document title, the bodies taking the url first.
                String url = String.format(fragment.getString(R.string.dmp_share_topic_url_format), fragment.document.documentId.moblId());
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                String subject = String.format(fragment.getString(R.string.dmp_share_topic_subject_format), fragment.document.title);
                String plainBody = String.format(fragment.getString(R.string.dmp_share_topic_body_format_plain), url, fragment.document.title);
                String htmlBody = String.format(fragment.getString(R.string.dmp_share_topic_body_format_html), url, fragment.document.title);
                intent.putExtra("android.intent.extra.SUBJECT", subject);
                intent.putExtra("android.intent.extra.TEXT", plainBody);
                // Html.fromHtml(...).toString() drops the markup, so the HTML_TEXT extra carries
                // only the text of the HTML body.
                String htmlText = Html.fromHtml(htmlBody).toString();
                intent.putExtra("android.intent.extra.HTML_TEXT", htmlText);
                // The chooser has an empty title and offers apps that accept a text/plain SEND
                // intent.
                Intent chooser = Intent.createChooser(intent, "");
                fragment.startActivity(chooser);
                return;
            }
        }
    }
}
