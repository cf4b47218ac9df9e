/*
 * Checks that FMSNotificationCenter delivers a post only to observers of its name, and stops once
 * the handle returned by addObserver is removed.
 */
package com.zalnolin.fmslib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FMSNotificationCenterTest {

    @Test
    public void deliversByNameUntilTheObserverIsRemoved() {
        FMSNotificationCenter center = FMSNotificationCenter.getInstance();
        List<Object> received = new ArrayList<>();
        Object observer = center.addObserver("test.a", notification -> received.add(notification.getObject()));

        center.postNotification(new FMSNotification("test.a", "first", null));
        center.postNotification(new FMSNotification("test.b", "other name", null));
        center.removeObserver(observer);
        center.postNotification(new FMSNotification("test.a", "after removal", null));

        // This is asserted straight after posting, with no looper idle, so delivery is expected to
        // happen inside postNotification.
        assertEquals(List.of("first"), received);
    }
}
