/*
 * Sends the current search terms to the Dyna AI endpoint as a streaming POST and turns the
 * server-sent events into controller state, notifications and analytics, alongside three small UI
 * steps. Action 0 does the network work and blocks on the call, reading one event at a time from
 * the body until a completion event, an empty event, a cancel or an error; along the way it posts
 * actions 2 and 3 back through views to adjust the UI. Actions 1, 2 and the default branch only
 * touch views. Every branch works on fields of the shared controller, and action 0 appends each
 * finished answer to its items list, which the next query sends back as history.
 */
package com.zalnolin.dmx;

import com.syvirex.dmp.DMPAmplitudeAnalytics;
import com.syvirex.dmp.DMPApplication;
import com.zalnolin.fmslib.FMSNotificationCenter;
import com.zalnolin.fmslib.FMSNotification;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvirex.dmp.R;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSThread;
import com.zalnolin.fmslib.ui.FMSEditText;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

/**
 * One Runnable type covers several jobs; the action code given at construction picks the branch of
 * run, so instances can be posted to views with the branch fixed in advance.
 */
public final class DMXDynaAISearchResultsControllerLambda7 implements Runnable {
    /**
     * Branch selector: 0 runs the query, 1 clears and disables the input, 2 hides the search bar
     * and changes the new-conversation button's layout rules, and any other value re-enables the
     * input.
     */
    public final int action;
    public final DMXDynaAISearchResultsController controller;

    public DMXDynaAISearchResultsControllerLambda7(DMXDynaAISearchResultsController controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                DMXDynaAISearchResultsController controller = this.controller;
                // The new item carries the typed terms as both query and question so listeners of
                // the question notification can show it before any reply arrives.
                DMXDynaAIConversationItem item = new DMXDynaAIConversationItem();
                String searchTerms = controller.searchTerms;
                item.query = searchTerms;
                item.question = searchTerms;
                controller.dynaAIQuestion = searchTerms;
                FMSNotificationCenter notificationCenter = FMSNotificationCenter.getInstance();
                notificationCenter.postNotification(new FMSNotification("DYNA_AI_QUESTION_UPDATED", (Object) item, null));
                // Marks streaming before the request is built; only the completion event below
                // sets it back to false.
                controller.isStreaming = true;
                FMSLog.i("Sending Dyna AI query for " + controller.searchTerms);
                DMXDynaAISearchRequest.Criteria criteria = new DMXDynaAISearchRequest.Criteria();
                criteria.query = controller.searchTerms;
                // One history entry per earlier item, in list order; with two prior items the
                // array has length 2 and conversationId and messageId end up taken from the
                // second, the most recent. With no prior items the loop does not run and
                // currentItem stays the new item.
                criteria.history = new DMXDynaAISearchRequest.Criteria.History[controller.items.size()];
                int i = 0;
                DMXDynaAIConversationItem currentItem = item;
                while (i < controller.items.size()) {
                    currentItem = (DMXDynaAIConversationItem) controller.items.get(i);
                    DMXDynaAISearchRequest.Criteria.History history = new DMXDynaAISearchRequest.Criteria.History();
                    history.response = currentItem.answer;
                    history.question = currentItem.question;
                    history.query = currentItem.query;
                    criteria.history[i] = history;
                    criteria.conversationId = currentItem.conversationId;
                    criteria.messageId = currentItem.messageId;
                    i++;
                }
                HashMap params = new HashMap();
                params.put("search_term", controller.searchTerms);
                // currentItem here is the last history item, or the new item when there is no
                // history, so the analytics ids match the ids carried in criteria.
                params.put("conversation_id", currentItem.conversationId);
                params.put("previous_message_id", currentItem.messageId);
                DMPAmplitudeAnalytics.logEvent("RAG Search - initiated", params);
                controller.searchRequest = new DMXDynaAISearchRequest(criteria);
                Gson gson = new Gson();
                String json = gson.toJson(controller.searchRequest);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
                Request.Builder builder = new Request.Builder();
                DMPApplication application = DMPApplication.getInstance();
                // The endpoint comes from a string resource and always gets posterSize=small
                // appended as a query parameter.
                String url = Uri.parse(application.getString(R.string.dmx_dyna_ai_endpoint)).buildUpon().appendQueryParameter("posterSize", "small").build().toString();
                builder.method("POST", requestBody);
                builder.url(url);
                builder.addHeader("Connection", "keep-alive");
                builder.addHeader("Accept-Charset", "utf-8");
                builder.addHeader("Cache-Control", "no-cache");
                builder.addHeader("X-Accel-Buffering-Type", "no");
                Request request = builder.build();
                // execute() blocks until the response arrives, so this branch has to run off the
                // main thread; the cancellation check below only works when that thread is an
                // FMSThread.
                OkHttpClient client = application.newDynaAIHttpClient();
                try {
                    FMSLog.v("Sending query");
                    Response response = client.newCall(request).execute();
                    try {
                        FMSLog.v("Got a response");
                        if (response.isSuccessful()) {
                            FMSLog.v("Response was successful");
                            ResponseBody body = response.body();
                            if (body != null) {
                                try {
                                    InputStream stream = new BufferedInputStream(body.source().inputStream());
                                    // Resets the streamed answer, final answer and question
                                    // together under the controller lock before the first event is
                                    // read, so text from an earlier query does not carry over.
                                    synchronized (controller) {
                                        controller.isStreaming = true;
                                        controller.hasDynaAIResults = true;
                                        controller.dynaAIStreamedAnswer = "";
                                        controller.dynaAIQuestion = "";
                                        controller.dynaAIAnswer = "";
                                    }
                                    while (true) {
                                        Thread currentThread = Thread.currentThread();
                                        // Cancellation is checked only between events; a read
                                        // waiting for the next byte is not interrupted by this
                                        // check.
                                        if ((currentThread instanceof FMSThread) && ((FMSThread) currentThread).isCancelled()) {
                                            FMSLog.v("Quitting the dynaAIThread because it was cancelled.");
                                            break;
                                        }
                                        // Read one event, which ends with a blank line ("\n\n")
                                        String line;
                                        // Bytes are read one at a time into the controller's
                                        // shared buffer, up to 1048576 of them, stopping at end of
                                        // stream or at two consecutive newlines.
                                        int length = 0;
                                        byte[] buf = controller.buf;
                                        try {
                                            while (length < 1048576) {
                                                int read = stream.read();
                                                if (read == -1) {
                                                    buf[length] = 0;
                                                    break;
                                                }
                                                buf[length] = (byte) read;
                                                if (length >= 1 && buf[length - 1] == 10 && buf[length] == 10) {
                                                    buf[length - 1] = 0;
                                                    buf[length] = 0;
                                                    break;
                                                }
                                                length++;
                                            }
                                            // When the event ends in "\n\n", length points at the
                                            // second newline, so the string takes bytes 0 to
                                            // length-2 and drops both newlines; for "data:{}\n\n"
                                            // length is 8 and the string is the 7 bytes "data:{}".
                                            // With nothing read before end of stream the count is
                                            // -1, the constructor throws, and the catch below
                                            // turns that into an empty line.
                                            line = new String(buf, 0, length - 1, StandardCharsets.UTF_8);
                                        } catch (Exception e) {
                                            FMSLog.log("lineFromInputStream failed", 1, e);
                                            line = "";
                                        }
                                        // An empty event, including one produced by a read failure
                                        // or an immediate end of stream, ends the loop.
                                        if (line.isEmpty()) {
                                            FMSLog.e("empty line — quitting.");
                                            break;
                                        }
                                        // Only the first "data:" is removed, leaving the JSON body
                                        // of the event; a body that fails to parse is logged and
                                        // skipped rather than ending the stream.
                                        String payload = line.replaceFirst("data:", "");
                                        try {
                                            currentItem = ((DMXDynaAISearchResponse) gson.fromJson(payload, DMXDynaAISearchResponse.class)).item;
                                        } catch (Exception e) {
                                            FMSLog.log("Exception parsing response: " + payload, 1, e);
                                            continue;
                                        }
                                        // A response without an item is ignored. Completion is
                                        // checked first; otherwise at most one of answerStream,
                                        // answer or question is applied per event, in that order
                                        // of priority.
                                        if (currentItem != null) {
                                            // The completion event is the only response added to
                                            // items, so it becomes history for the next query, and
                                            // it stops streaming before the answer is checked.
                                            if (currentItem.streamComplete) {
                                                controller.isStreaming = false;
                                                controller.items.add(currentItem);
                                                FMSLog.e("RAG streaming complete");
                                                FMSLog.e(payload);
                                                HashMap telemetryParams = new HashMap();
                                                telemetryParams.put("answer_not_found", currentItem.telemetryData.answerNotFound);
                                                telemetryParams.put("result_set_id", currentItem.telemetryData.pageToken);
                                                telemetryParams.put("search_term", currentItem.telemetryData.searchTerm);
                                                telemetryParams.put("question", currentItem.telemetryData.question);
                                                telemetryParams.put("user_intent_category", currentItem.telemetryData.userIntentCategory);
                                                telemetryParams.put("total_duration", currentItem.telemetryData.totalTimeInMs);
                                                telemetryParams.put("search_duration", currentItem.telemetryData.searchTimeInMs);
                                                telemetryParams.put("rag_response_duration", currentItem.telemetryData.ragResponseTimeInMs);
                                                telemetryParams.put("page_token", currentItem.telemetryData.pageToken);
                                                telemetryParams.put("conversation_id", currentItem.telemetryData.conversationId);
                                                telemetryParams.put("message_id", currentItem.telemetryData.messageId);
                                                telemetryParams.put("error", currentItem.telemetryData.error);
                                                telemetryParams.put("disclaimer", currentItem.telemetryData.disclaimer);
                                                telemetryParams.put("concept_count", currentItem.telemetryData.conceptCount);
                                                telemetryParams.put("image_count", currentItem.telemetryData.imageCount);
                                                telemetryParams.put("algorithm_count", currentItem.telemetryData.algorithmCount);
                                                telemetryParams.put("video_count", currentItem.telemetryData.videoCount);
                                                if (!currentItem.answerFound) {
                                                    // A size of 1 means the item just added is the first
                                                    // of the conversation; only then is action 2 posted
                                                    // to hide the search bar.
                                                    if (controller.items.size() == 1) {
                                                        controller.dynaAIsearchBar.post(new DMXDynaAISearchResultsControllerLambda7(controller, 2));
                                                    }
                                                    // When no answer was found the loop ends here
                                                    // without setting the streamed answer or posting
                                                    // completion; only the error notification and error
                                                    // event go out.
                                                    controller.dynaAIError = new DMXDynaAISearchResponse.Error(3);
                                                    FMSNotificationCenter.getInstance().postNotification(new FMSNotification("DYNA_AI_ERROR_OCCURRED", (Object) currentItem, null));
                                                    DMPAmplitudeAnalytics.logEvent("RAG Search - error", telemetryParams);
                                                    break;
                                                }
                                                controller.dynaAIStreamedAnswer = currentItem.answer;
                                                DMPAmplitudeAnalytics.logEvent("RAG Search Result - viewed", telemetryParams);
                                                // With follow-ups enabled, action 3 reaches the
                                                // default branch and re-enables the input; otherwise
                                                // the input's enabled state is left alone and its
                                                // hint shows the follow-up message instead.
                                                if (currentItem.followupQuestions.enabled) {
                                                    controller.editText.post(new DMXDynaAISearchResultsControllerLambda7(controller, 3));
                                                } else {
                                                    // Copied to a local that is never reassigned so the
                                                    // lambda can capture it, since currentItem keeps
                                                    // changing.
                                                    DMXDynaAIConversationItem completedItem = currentItem;
                                                    controller.editText.post(() -> controller.editText.setHint(completedItem.followupQuestions.message));
                                                }
                                                // Uses the notification center fetched at the start
                                                // of the branch; the break ends reading even if more
                                                // bytes follow.
                                                notificationCenter.postNotification(new FMSNotification("DYNA_AI_STREAM_COMPLETED", (Object) currentItem, null));
                                                break;
                                            }
                                            if (currentItem.answerStream != null) {
                                                // A lone " " chunk is dropped while nothing has been
                                                // streamed yet, so the answer does not begin with a
                                                // space; once text exists, " " is appended like any
                                                // other chunk.
                                                if (!controller.dynaAIStreamedAnswer.isEmpty() || !currentItem.answerStream.equals(" ")) {
                                                    synchronized (controller) {
                                                        controller.dynaAIStreamedAnswer += currentItem.answerStream;
                                                    }
                                                    notificationCenter.postNotification(new FMSNotification("DYNA_AI_ANSWER_STREAM_UPDATED", (Object) currentItem, null));
                                                }
                                            } else if (!TextUtils.isEmpty(currentItem.answer) && !currentItem.answer.equals(controller.dynaAIAnswer)) {
                                                synchronized (controller) {
                                                    // A full answer that differs from the last one
                                                    // replaces both the final and the streamed text, so
                                                    // later chunks append after it.
                                                    controller.dynaAIStreamedAnswer = controller.dynaAIAnswer = currentItem.answer;
                                                }
                                                FMSLog.i("answer: " + currentItem.answer);
                                                notificationCenter.postNotification(new FMSNotification("DYNA_AI_ANSWER_UPDATED", (Object) currentItem, null));
                                            } else if (!TextUtils.isEmpty(currentItem.question) && !currentItem.question.equals(controller.dynaAIQuestion)) {
                                                synchronized (controller) {
                                                    // A changed question from the server replaces the
                                                    // one shown; a repeat of the same text posts
                                                    // nothing.
                                                    controller.dynaAIQuestion = currentItem.question;
                                                }
                                                FMSLog.i("question: " + controller.dynaAIQuestion);
                                                notificationCenter.postNotification(new FMSNotification("DYNA_AI_QUESTION_UPDATED", (Object) currentItem, null));
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    // Closes the body and rethrows, keeping any close failure as a
                                    // suppressed exception, the same shape try-with-resources
                                    // produces; the normal path closes it after the try.
                                    try {
                                        body.close();
                                    } catch (Throwable suppressed) {
                                        e.addSuppressed(suppressed);
                                    }
                                    throw e;
                                }
                                body.close();
                            }
                        } else {
                            // A status outside the success range records the code and message on
                            // the error and notifies listeners with a new item holding a fixed
                            // apology text instead of the server's body.
                            DMXDynaAISearchResponse.Error error = new DMXDynaAISearchResponse.Error(1);
                            controller.dynaAIError = error;
                            error.errorCode = response.code();
                            error.errorString = response.message();
                            DMXDynaAIConversationItem errorItem = new DMXDynaAIConversationItem();
                            errorItem.answer = "We had technical difficulties generating an AI response. Please try again.";
                            controller.isStreaming = true;
                            FMSNotificationCenter.getInstance().postNotification(new FMSNotification("DYNA_AI_ERROR_OCCURRED", (Object) errorItem, null));
                            FMSLog.i("RAG response was unsuccessful. Response code is: " + response.code());
                            // Makes the apology item the one passed to listeners if a later
                            // exception reaches the outer handler.
                            currentItem = errorItem;
                        }
                    } catch (Throwable e) {
                        // Closes the response body on any failure inside, then rethrows to the
                        // outer handler.
                        try {
                            response.body().close();
                        } catch (Throwable suppressed) {
                            e.addSuppressed(suppressed);
                        }
                        throw e;
                    }
                    response.body().close();
                } catch (Exception e) {
                    // Exceptions from the call, the stream setup or closing end here; listeners
                    // receive whichever item currentItem held last, such as the request item, the
                    // last history item, the apology item or the last parsed response.
                    FMSLog.log("Exception while searching", 1, e);
                    controller.dynaAIError = new DMXDynaAISearchResponse.Error(999);
                    FMSNotificationCenter.getInstance().postNotification(new FMSNotification("DYNA_AI_ERROR_OCCURRED", currentItem, null));
                }
                return;
            }
            case 1: {
                DMXDynaAISearchResultsController controller = this.controller;
                // Hides the send button, empties the input and disables it; the default branch is
                // what enables it again.
                controller.sendButton.setVisibility(View.GONE);
                FMSEditText editText = controller.editText;
                editText.setText("");
                editText.setEnabled(false);
                return;
            }
            case 2: {
                DMXDynaAISearchResultsController controller = this.controller;
                // INVISIBLE keeps the bar's space in the layout, unlike GONE.
                controller.dynaAIsearchBar.setVisibility(View.INVISIBLE);
                // The rule change applies only when the button's parameters are RelativeLayout
                // ones; the bar is hidden either way.
                ViewGroup.LayoutParams layoutParams = controller.newConversationButton.getLayoutParams();
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) layoutParams;
                    relativeParams.removeRule(9);
                    relativeParams.addRule(14, -1);
                    return;
                }
                return;
            }
            default: {
                // Reached for action 3 and any other unlisted code; re-enables the input and gives
                // it focus.
                View editText = this.controller.editText;
                editText.setEnabled(true);
                editText.requestFocus();
                return;
            }
        }
    }
}
