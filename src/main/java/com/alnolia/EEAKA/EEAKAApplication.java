package com.alnolia.EEAKA;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/*
        * Sets up what every screen and service needs: the context behind SharedData and the
        * notification channel that NotificationsMessagingService posts to from API 26.
*/
public class EEAKAApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SharedData.context = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.notif_channel),
                    getString(R.string.notif_channel), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }
}
