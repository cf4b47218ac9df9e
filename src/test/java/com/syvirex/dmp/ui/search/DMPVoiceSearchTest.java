/*
 * Simulates a voice search from end to end under Robolectric. It registers a speech recognition
 * service and grants RECORD_AUDIO, then taps the microphone drawable at the right end of the empty
 * search field with synthetic touch events. It feeds a recognition result to the shadow recognizer
 * and checks three things: the recognizer was asked for English, the first alternative was put in
 * the field, and that alternative's search ran.
 */
package com.syvirex.dmp.ui.search;

import static com.syvirex.dmp.ui.search.DMPSearchScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;

import com.syvirex.dmp.ui.DMPAppTestRunner;
import com.syvirex.dmp.R;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.syvirex.dmp.ui.DMPTestLauncher;
import com.syvirex.dmp.ui.fragments.DMPSearchInputFragment;
import com.syvirex.dmp.ui.fragments.DMPSearchResultFragment;
import com.zalnolin.fmslib.ui.FMSEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import stubs.server.ContentServerRule;

@RunWith(DMPAppTestRunner.class)
public class DMPVoiceSearchTest {

    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void theMicrophoneSearchesForWhatTheSpeechRecognizerHeard() throws Exception {
        // a device with a speech recognition service, and the microphone permission granted
        Application app = RuntimeEnvironment.getApplication();
        ComponentName recognizerService = new ComponentName("com.example.speech", "com.example.speech.RecognizerService");
        // Both the service and an intent filter for RecognitionService.SERVICE_INTERFACE are
        // added, so a package-manager query for recognition services finds one.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizerService);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizerService, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        DMPMainActivity activity = DMPTestLauncher.launchInstalled(R.id.layoutFullInstall);
        DMPSearchInputFragment input = openSearch(activity);

        // tap the microphone at the end of the empty search field
        FMSEditText field = input.getView().findViewById(R.id.search_edittext);
        // The field is measured and laid out by hand at 300 by 60 pixels, because the tap position
        // below is computed from its size, padding and drawable bounds.
        field.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        field.layout(0, 0, 300, 60);
        // Index 2 of getCompoundDrawables is the right drawable; the order is left, top, right,
        // bottom.
        assertNotNull("the microphone", field.getCompoundDrawables()[2]);
        // x is the middle of the right drawable: with a right padding of 16 and a drawable 48
        // wide, x = 300 - 16 - 24 = 260.
        float x = 300 - field.getPaddingRight() - field.getCompoundDrawables()[2].getBounds().width() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and then UP at the same point and time form a tap; y 30 is the vertical middle of
        // the 60-pixel field.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 30, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 30, 0));
        DMPTestLauncher.waitUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, "the speech recognizer");

        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The intent the recognizer was started with must ask for English through EXTRA_LANGUAGE.
        assertEquals("en", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle heard = new Bundle();
        // Two alternatives in ranked order; the assertions below expect only the first, pneumonia,
        // to be used.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("pneumonia", "new Monja")));
        shadowOf(recognizer).triggerOnResults(heard);

        DMPTestLauncher.waitUntil(() -> topOfSearch(activity) instanceof DMPSearchResultFragment
                && topOfSearch(activity).getView().findViewById(R.id.progress).getVisibility() == View.GONE, "the results of the voice search");
        DMPSearchResultFragment results = (DMPSearchResultFragment) topOfSearch(activity);
        // The field holds the first alternative and not "new Monja".
        assertEquals("pneumonia", field.getText().toString());
        assertEquals(List.of("Community-Acquired Pneumonia in Adults"), titles(results));
    }
}
