/*
 * Robolectric tests for CustomNotifForOldVersions, a service that shows a message card laid out
 * from a push message's extras. card builds the service and delivers one start command carrying
 * those extras. touch sends a down and an up event to the card's layout: a movement counts as a
 * swipe, a still touch as a tap. The tests check the card's labels and settings button, and that a
 * swipe or a ringing call stops the service without opening anything. They also check that a
 * restart with a null intent stops itself, that its "text effect" threads end once destroyed, and
 * that a tap opens the event page in a browser.
 */
package com.alnolia.EEAKA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CustomNotifForOldVersionsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The card as NotificationsMessagingService starts it, with the message's extras. The main looper
     * is not run, so its label timer has not yet swapped the event id for its hint.
     */
    private CustomNotifForOldVersions card(String eventid) {
        Intent open = new Intent(app, CustomNotifForOldVersions.class).putExtra("eventid", eventid)
                .putExtra("message", "Starts in 5 minutes").putExtra("title", "Keynote").putExtra("qid", "17")
                .putExtra("goto", "").putExtra("time", "09:05 PM");
        CustomNotifForOldVersions card = Robolectric.buildService(CustomNotifForOldVersions.class, open).create().get();
        // buildService with create does not deliver the intent, so the start command is sent by
        // hand with start id 1.
        card.onStartCommand(open, 0, 1);
        return card;
    }

    private static void touch(CustomNotifForOldVersions card, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        // Both events share one timestamp, so the two gestures differ only in the distance between
        // the down and up points.
        card.notLay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        card.notLay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void theCardShowsTheMessageAndItsDotsOpenSettings() {
        CustomNotifForOldVersions card = card("DEVCONFERENCE26");
        assertEquals("Keynote", card.notifHeader.getText().toString());
        assertEquals("Starts in 5 minutes", card.notifText.getText().toString());
        // The time extra "09:05 PM" is shown lowercased, with two spaces on each side.
        assertEquals("  09:05 pm  ", card.time.getText().toString());
        // The 15-character "DEVCONFERENCE26" becomes its first nine characters plus "...", while
        // the 8-character "DEVCON26" is shown whole.
        assertEquals("DEVCONFER...", card.event_right.getText().toString());
        assertEquals("DEVCON26", card("DEVCON26").event_right.getText().toString());

        // An activity a service starts is recorded on the application's shadow, so the started
        // intent is read there.
        card.settings.performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSwipeOrARingingCallDismissesTheCard() {
        CustomNotifForOldVersions card = card("DEVCON26");
        // A move of 20 px in both x and y between down and up is taken as a swipe.
        touch(card, 0, 0, 20, 20);
        assertTrue(shadowOf(card).isStoppedBySelf());
        // Running a second of the main looper lets any delayed tap handling fire, and still no
        // activity may have started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        CustomNotifForOldVersions called = card("DEVCON26");
        // Setting the shadow's call state notifies registered listeners, so the card stops itself
        // only if it listens for call state.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(shadowOf(called).isStoppedBySelf());
    }

    /**
     * Collects live threads named "text effect", the name the card's label timers carry.
     */
    private static Set<Thread> labelTimers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("text effect")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void aStickyRestartStopsTheCardAndItsLabelTimersEndWithIt() throws Exception {
        // Timer threads left over from earlier tests are noted first, so only this test's threads
        // are checked.
        Set<Thread> earlier = labelTimers();
        CustomNotifForOldVersions card = card("DEVCON26");
        // A null intent is what the system passes when it restarts a sticky service. This start
        // goes to the running card with start id 2.
        card.onStartCommand(null, 0, 2);
        CustomNotifForOldVersions restarted = Robolectric.buildService(CustomNotifForOldVersions.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        card.onDestroy();
        restarted.onDestroy();
        Set<Thread> timers = labelTimers();
        timers.removeAll(earlier);
        for (Thread timer : timers) {
            // Each new timer gets five seconds to end after its service is destroyed.
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
    }

    @Test
    public void aTapOpensTheEventPageInTheBrowser() {
        // The expected link is the event page for DEVCON26, followed by "#q" and the qid extra 17.
        Uri eventLink = Uri.parse("https://www.events-app.example/app/DEVCON26#q17");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.BrowserActivity";
        // Only an intent with this action, link and "text/html" type resolves to the browser
        // entry, so the assertions below show the tap built such an intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(eventLink, "text/html"), browser);

        // The same down and up point makes this a tap.
        touch(card("DEVCON26"), 5, 5, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.example.browser.BrowserActivity", opened.getComponent().getClassName());
        assertEquals(eventLink, opened.getData());
    }
}
