package com.alnolia.EEAKA;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Runs the stand-in event server (stubs/server) for the test JVM, from the first test that needs it
 * until the JVM ends, and reads what it logged.
 */
final class EventServerProcess {
    static final File LOG = new File("target/event-server.log");
    private static Process process;

    static synchronized void start() throws Exception {
        if (process != null) {
            return;
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/EventServer.java")
                .redirectErrorStream(true).redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300 && process.isAlive() && !log().contains("listening"); i++) {
            Thread.sleep(100);
        }
        if (!log().contains("listening")) {
            throw new IllegalStateException("the event server did not start: " + log());
        }
    }

    static String log() throws IOException {
        return LOG.exists() ? new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Whether the server logged a request to endpoint holding value, answered with status. */
    static boolean logged(String endpoint, String value, String status) {
        try {
            for (String line : log().split("\n")) {
                if (line.startsWith(endpoint + " {") && line.contains(value) && line.contains("-> {\"status\":\"" + status + "\"")) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper, where the server's replies arrive, until condition holds or 10 s pass. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Starts the app as a phone's launcher does when its icon labelled with the app's name is tapped. */
    static Activity launchApp() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : packageManager.queryIntentActivities(launch, 0)) {
            if (entry.loadLabel(packageManager).toString().equals(app.getString(R.string.app_name))) {
                launch.setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch)
                        .setup().get();
            }
        }
        throw new IllegalStateException("no launcher entry labelled " + app.getString(R.string.app_name));
    }
}
