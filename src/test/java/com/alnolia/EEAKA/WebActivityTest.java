/*
 * Tests which URL WebActivity's WebView loads from the stored confid and an optional qid extra,
 * and what follows when page script hands the app an auth token through the EEAKA interface. The
 * token tests assert by waiting on the server log, so they depend on its replies.
 */
package com.alnolia.EEAKA;

import static com.alnolia.EEAKA.EventServerProcess.idleUntil;
import static com.alnolia.EEAKA.EventServerProcess.launchApp;
import static com.alnolia.EEAKA.EventServerProcess.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Before
    public void setUp() throws Exception {
        EventServerProcess.start();
        SharedData.appHasJustOpened = false;
    }

    /**
     * setup() runs the activity through create, start and resume; the WebView is assumed to be the
     * first child of the content frame, so the cast fails if anything else is placed there.
     */
    private static WebView webView(Intent intent) {
        Activity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void loadsTheEventPageAtTheQuestionGiven() {
        // With confid devcon-2026 the URL is the base plus that id; an empty qid adds nothing,
        // while qid 17 adds the fragment #q17.
        SharedData.setConfid("devcon-2026");
        assertEquals("https://www.events-app.example/app/devcon-2026", shadowOf(webView(null)).getLastLoadedUrl());
        assertEquals("https://www.events-app.example/app/devcon-2026",
                shadowOf(webView(new Intent().putExtra("qid", ""))).getLastLoadedUrl());
        assertEquals("https://www.events-app.example/app/devcon-2026#q17",
                shadowOf(webView(new Intent().putExtra("qid", "17"))).getLastLoadedUrl());
    }

    @Test
    public void theTokenFromTheSignedInPageIsAssociatedWithThePushIdAndTheInstall() throws Exception {
        SharedData.appHasJustOpened = true;
        Activity screen = launchApp();
        String uuid = SharedData.getUUID();
        assertTrue(idleUntil(() -> logged("register", uuid, "OK")));
        ((EditText) screen.findViewById(R.id.eventId)).setText("MOBILEWEEK");
        screen.findViewById(R.id.register).performClick();
        assertTrue(idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));

        WebView page = webView(shadowOf(screen).getNextStartedActivity());
        // The URL comes from the server's event list, not the typed text: register_event matches
        // MOBILEWEEK against IDs and URLs ignoring case and answers with the stored URL.
        assertEquals("https://www.events-app.example/app/mobile-week", shadowOf(page).getLastLoadedUrl());
        ((WebActivity) shadowOf(page).getJavascriptInterface("EEAKA")).setAuthToken("token-" + uuid);

        // associate is checked by push regid and associate_instance by install UUID, so both must
        // be logged OK.
        assertTrue(idleUntil(() -> logged("associate", SharedData.getRegid(), "OK")
                && logged("associate_instance", uuid, "OK")));
        assertEquals("token-" + uuid, SharedData.getAuthToken());
    }

    @Test
    public void aRefusedAssociationClearsTheToken() throws Exception {
        // This regid was never sent through register, so the server's associate check against
        // known regids answers ERROR; the app must then empty the stored token.
        SharedData.setRegid("never-registered");
        SharedData.setConfid("devcon-2026");
        WebView page = webView(null);
        ((WebActivity) shadowOf(page).getJavascriptInterface("EEAKA")).setAuthToken("some-token");
        assertTrue(idleUntil(() -> logged("associate", "never-registered", "ERROR")));
        assertTrue(idleUntil(() -> SharedData.getAuthToken().isEmpty()));
    }
}
