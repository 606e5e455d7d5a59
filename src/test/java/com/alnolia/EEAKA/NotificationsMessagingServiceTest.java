/*
 * Robolectric tests for the service that turns push data messages into notifications, and for the
 * settings screen whose preferences steer it. deliver looks up the service the app declares for
 * the messaging event action and starts it with the message's pairs as extras, so the manifest
 * entry is exercised too. The tests cover the posted title, text, channel and tap intent, the
 * default title, the settings keys and defaults, turning notifications off, and showing only every
 * third message.
 */
package com.alnolia.EEAKA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsMessagingServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Delivers a data message as the push host does: its MESSAGING_EVENT intent to the service that takes it. */
    private void deliver(String... pairs) throws Exception {
        // setPackage limits the lookup to this app's own services.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // resolveService returns null when no service declares the action, and the test then fails
        // with a NullPointerException.
        String service = app.getPackageManager().resolveService(message, 0).serviceInfo.name;
        // pairs holds keys and values alternately: ("title", "Keynote") becomes the extra
        // title=Keynote. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            message.putExtra(pairs[i], pairs[i + 1]);
        }
        // Each call builds a fresh service instance, so the every-third count tested below has to
        // be kept outside the instance.
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), message).create().startCommand(0, 1);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensItsQuestion() throws Exception {
        deliver("title", "Keynote", "message", "Starts in 5 minutes", "qid", "17", "eventid", "DEVCON26");

        Notification shown = posted().get(0);
        assertEquals("Keynote", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts in 5 minutes", shown.extras.getString(Notification.EXTRA_TEXT));
        // The channel id must be the one EEAKAApplication creates, and that channel must exist in
        // the notification manager.
        assertEquals(app.getString(R.string.notif_channel), shown.getChannelId());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(shown.getChannelId()));
        // getSavedIntent returns the intent the PendingIntent was made from.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("17", tap.getStringExtra("qid"));

        // The second message must not overwrite the first one's PendingIntent extras, so qid stays
        // 17 after a message with qid 18.
        deliver("title", "Lunch", "message", "Served at noon", "qid", "18", "eventid", "DEVCON26");
        assertEquals("17", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("qid"));
    }

    @Test
    public void aMessageWithoutTitleIsANewQuestion() throws Exception {
        // The message carries no title at all.
        deliver("message", "Why?");
        assertEquals("New Question", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theSettingsScreenHoldsTheServicesKeysWithItsDefaults() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each key the service reads must exist on the screen, or findPreference returns null and
        // the assertion names the missing key.
        for (String key : new String[]{"notifications_new_message", "netnotif", "sync_frequency",
                "notifications_new_message_vibrate", "notifications_new_message_sound", "notifications_new_message_ringtone"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        assertTrue(((CheckBoxPreference) settings.findPreference("notifications_new_message")).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference("netnotif")).isChecked());
        assertEquals("1", ((ListPreference) settings.findPreference("sync_frequency")).getValue());
        assertFalse(((CheckBoxPreference) settings.findPreference("notifications_new_message_vibrate")).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference("notifications_new_message_sound")).isChecked());
        // Building the screen stores each default, so the ringtone default can be read straight
        // from the default shared preferences.
        assertEquals("content://settings/system/notification_sound",
                PreferenceManager.getDefaultSharedPreferences(app).getString("notifications_new_message_ringtone", ""));
    }

    @Test
    public void withNewMessageNotificationsOffNothingIsPosted() throws Exception {
        // The screen is built only to reach the preference. setChecked persists false, which the
        // service reads on the next message.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("notifications_new_message")).setChecked(false);
        deliver("title", "Keynote", "message", "Starts in 5 minutes");
        assertEquals(0, posted().size());
    }

    @Test
    public void withOneInThreeOnlyEveryThirdMessageIsShown() throws Exception {
        // setValue persists "3", the one-in-three setting.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference("sync_frequency")).setValue("3");
        // With seven messages and one in three, messages 3 and 6 are shown: two notifications,
        // matching "Message [36]".
        for (int i = 1; i <= 7; i++) {
            deliver("title", "Message " + i);
        }
        assertEquals(2, posted().size());
        for (Notification shown : posted()) {
            assertTrue(shown.extras.getString(Notification.EXTRA_TITLE).matches("Message [36]"));
        }
    }
}
