/*
 * Starts the messaging service and feeds it tokens, checking that a non-empty token is saved as
 * fcmNumber in the shared prefs and that a later empty one leaves the saved value in place.
 */
package com.belderio.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The messaging token is kept in the prefs; an empty one is not. */
@RunWith(RobolectricTestRunner.class)
public class MyNotesMessagingServiceTest {
    @Test
    public void newTokenIsStoredAndAnEmptyOneIsNot() {
        MyNotesMessagingService service = Robolectric.buildService(MyNotesMessagingService.class).create().get();
        service.onNewToken("t");
        assertEquals("t", ICSOpenVPNApplication.prefs.getString("fcmNumber", null));
        // The earlier "t" must survive this empty token.
        service.onNewToken("");
        assertEquals("t", ICSOpenVPNApplication.prefs.getString("fcmNumber", null));
    }
}
