/*
 * Sends the app's updates request through DMPProtocol to the rule's server and checks which
 * listener method gets the answer. A content that the server reports as failed must reach
 * updatesDidFail with its message, and a served one must reach updatesWasSuccessful.
 */
package com.zalnolin.fmslib.net.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syvirex.dmp.DMPUpdatesResponseListener;
import com.syvirex.dmp.net.DMPProtocol;
import com.syvirex.dmp.net.request.DMPUpdateRequest;
import com.syvirex.dmp.net.response.DMPUpdatesResponse;
import com.syvirex.dmp.updates.model.DMPEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import stubs.server.ContentServerRule;

@RunWith(RobolectricTestRunner.class)
public class FMSWebserviceEnvelopeTest {

    // the app's server_host points at the replacement server's port
    @Rule
    public final ContentServerRule server = new ContentServerRule();

    @Test
    public void aFailedAnswerArrivesAsAnErrorAndASuccessfulOneAsSuccess() throws Exception {
        // the "broken" content answers success:false (stubs/server-data/server.json)
        AtomicReference<Object>[] broken = sendUpdates("broken");
        // The message text comes from the server's failure answer and is compared exactly.
        assertEquals("Content broken is not available", broken[1].get());
        assertNull(broken[0].get());

        AtomicReference<Object>[] dmp = sendUpdates("dmp");
        assertNotNull(dmp[0].get());
        assertNull(dmp[1].get());
    }

    /** Sends the app's updates request for a content; [0] = success answer, [1] = failure message. */
    @SuppressWarnings("unchecked")
    private static AtomicReference<Object>[] sendUpdates(String contentId) throws InterruptedException {
        // Slot 0 takes a success response and slot 1 a failure message; Java cannot create a
        // generic array directly, hence the raw array and the unchecked warning suppressed above.
        AtomicReference<Object>[] result = new AtomicReference[]{new AtomicReference<>(), new AtomicReference<>()};
        FMSWebserviceCommonRequestPayload payload = new FMSWebserviceCommonRequestPayload(new DMPEnvironment(contentId));
        payload.request = new DMPUpdateRequest(new String[0]);
        DMPProtocol.sendUpdatesRequest(payload, new DMPUpdatesResponseListener() {
            @Override
            public void updatesWasSuccessful(DMPUpdatesResponse response) {
                result[0].set(response);
            }

            @Override
            public void updatesDidFail(String message) {
                result[1].set(message);
            }
        });
        // Waits at most about 5 seconds (100 rounds of 50 ms) and idles Robolectric's main looper
        // each round so that work posted to it runs. It stops early once either slot is filled,
        // and it returns both slots even if neither was.
        for (int i = 0; i < 100 && result[0].get() == null && result[1].get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result;
    }
}
