/*
 * Receives Firebase data messages and turns them into system notifications, governed by user
 * preferences and a throttle counter stored in the default SharedPreferences. When a message is
 * let through, it fills in missing fields with defaults and saves the latest qid and goto. When
 * the screen is off or locked, it replaces any running CustomNotifForOldVersions card, and on
 * devices below Lollipop with no call in progress it starts a new one. It then posts a
 * notification whose tap opens WebActivity with the qid and goto. The counter is written back for
 * every message, whether or not it was shown.
 */
package com.alnolia.EEAKA;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class NotificationsMessagingService extends FirebaseMessagingService {


    public static final String TAG = "GCM Demo";
    TelephonyManager telephonyManager;
    private NotificationManager mNotificationManager;
    /**
     * Static, so it is shared by every instance in the process and starts again from 1 whenever
     * the process restarts. Each shown notification uses the current value and then increments it,
     * so the ids stay distinct.
     */
    public static int nextNotificationId=1;
    String cTime;
    Date today;
    /**
     * A 12-hour time with an AM/PM marker in the default locale, for example 09:05 PM. It is
     * passed to the overlay card as its time text.
     */
    DateFormat timeFormatter = new SimpleDateFormat("hh:mm aa");

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // getData holds the message's key-value data payload, which makeNotification reads by key.
        Map<String, String> map = message.getData();
        makeNotification(map);
    }

    private void makeNotification(Map<String, String> map) {

        String title = "";
        String qid = "";
        String message;
        String eventid;
        String goal = "";

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // "count" is the number of messages since the last notification shown. With sync_frequency
        // "3", messages one and two store counts 2 and 3. Message three passes the check, resets
        // the count to 0 and stores 1, so one message in three is shown. With "1", every message
        // is shown.
        int count = sharedPref.getInt("count",1);
        // All stored preferences are read only to be written to the debug log.
        Map<String,?> keys = sharedPref.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            Log.d("heeeeey map values",entry.getKey() + ": " +
                    entry.getValue().toString());
        }


        // Both notification switches count as on when they have never been set. The message is
        // shown only if both are on and the counter has reached the number stored as
        // sync_frequency.
        if (sharedPref.getBoolean("notifications_new_message",true) && sharedPref.getBoolean("netnotif",true) && (count >= Integer.parseInt(sharedPref.getString("sync_frequency", "1"))) ){

            today = new Date();
            cTime = timeFormatter.format(today);

            // Missing fields fall back to fixed defaults. qid and goto stay empty when absent.
            if (map.get("title") != null) {
                title = map.get("title");
            } else {
                title = "New Question";
            }

            if (map.get("eventid") != null) {
                eventid = map.get("eventid");
            } else {
                eventid = "unknown";
            }

            if (map.get("message") != null) {
                message = map.get("message");
            } else {
                message = "Message";
            }

            if (map.get("qid") != null) {
                qid = map.get("qid");
            }
            if (map.get("goto") != null) {
                goal = map.get("goto");
            }

            long[] pattern;
            // The pattern waits 1000 ms, vibrates for 1000 ms, then pauses for 1000 ms. {0} is
            // used when vibration is off.
            if (sharedPref.getBoolean("notifications_new_message_vibrate",false)){
                pattern = new long[]{1000,1000,1000};
            }
            else {
                pattern = new long[]{0};
            }
            Uri soundUri;
            if (sharedPref.getBoolean("notifications_new_message_sound",true)) {
                // Uses the ringtone the user stored, or the system's default notification sound
                // when none was saved.
                String stringUri = sharedPref.getString("notifications_new_message_ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
                soundUri = Uri.parse(stringUri);

            }
            else
            {
                soundUri =  Uri.parse("");
            }
            count=0;
            boolean isScreenOn;
            boolean isScreenLocked;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            isScreenLocked = km.inKeyguardRestrictedInputMode();
            isScreenOn = pm.isScreenOn();
            telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

            // The overlay path is taken only for a known event id and when the screen is off or
            // locked. For example, a screen that is on but locked still qualifies.
            if (!"unknown".equals(eventid))
                if (!(isScreenOn && !isScreenLocked)) {

                        // An existing card is stopped on every Android version, even on those
                        // where no new card is started afterwards.
                        if(CustomNotifForOldVersions.isInstanceCreated())
                        {
                            stopService(new Intent(getApplicationContext(),CustomNotifForOldVersions.class));
                        }

                       // The card is started only below Lollipop and only when no call is in
                       // progress.
                       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                            Intent open = new Intent(getApplicationContext(), CustomNotifForOldVersions.class);
                            open.putExtra("eventid", eventid);
                            open.putExtra("message", message);
                            open.putExtra("title", title);
                            open.putExtra("qid", qid);
                            open.putExtra("goto", goal);
                            open.putExtra("time", cTime);

                             startService(open);}
          }
                }
            // The latest qid and goto are kept in preferences as well as being placed in the
            // notification's intent.
            sharedPref.edit().putString("qid", qid).putString("goto", goal).apply();


            mNotificationManager = (NotificationManager)
                    this.getSystemService(Context.NOTIFICATION_SERVICE);


            // Extras tell WebActivity that it was opened from a notification and which question to
            // show.
            Intent intent = new Intent(getApplicationContext(), WebActivity.class);
            intent.putExtra("notification_pressed",true);
            intent.putExtra("qid", qid);
            intent.putExtra("goto", goal);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The notification id is the request code, so each listed notification keeps its own
            // PendingIntent and opens its own qid.
            PendingIntent contentIntent = PendingIntent.getActivity(this, nextNotificationId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder mBuilder =
                    new Notification.Builder(this).setAutoCancel(true)
                            .setSmallIcon(R.drawable.notifsmall)

                            .setContentTitle(title)
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText(message))
                            .setContentText(message).setSound(soundUri).setVibrate(pattern);

            // Public visibility shows the full content on the lock screen from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, the notification is posted to the channel named by the
                // notif_channel string resource.
                mBuilder.setChannelId(getString(R.string.notif_channel));
            }
            // The priority only applies below API 26.
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
            mBuilder.setContentIntent(contentIntent);


            // The same id serves as both the PendingIntent request code and the notification id,
            // and it is incremented only after posting.
            mNotificationManager.notify(nextNotificationId, mBuilder.build());

            nextNotificationId++;
            }

        // This runs for every message, shown or not. A shown message resets the count to 0, so 1 is
        // stored.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("count", count + 1);
        editor.apply();

        }
}
