package com.alnolia.EEAKA;

import static com.alnolia.EEAKA.EventServerProcess.idleUntil;
import static com.alnolia.EEAKA.EventServerProcess.launchApp;
import static com.alnolia.EEAKA.EventServerProcess.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() throws Exception {
        EventServerProcess.start();
        SharedData.appHasJustOpened = false;
    }

    private static EditText eventIdField(Activity screen) {
        return (EditText) screen.findViewById(R.id.eventId);
    }

    @Test
    public void startRegistersTheInstallAndFillsInItsLastEvent() throws Exception {
        ServerCom.registerForEvent("SUMMIT27", "Attendee", new ServerCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(String message) {
            }
        });
        assertTrue(idleUntil(() -> SharedData.getConfid().equals("summit-2027")));

        SharedData.appHasJustOpened = true;
        Activity screen = launchApp();
        String uuid = SharedData.getUUID();

        assertTrue(screen instanceof Notifications);
        assertTrue(idleUntil(() -> eventIdField(screen).getText().toString().equals("summit-2027")));
        assertTrue(idleUntil(() -> logged("register_instance", uuid, "OK") && logged("register", uuid, "OK")));
    }

    @Test
    public void registeringAKnownEventStoresItsUrlAndOpensTheEventPage() throws Exception {
        Activity screen = launchApp();
        eventIdField(screen).setText("devcon26");
        ((Spinner) screen.findViewById(R.id.role)).setSelection(1);
        screen.findViewById(R.id.register).performClick();

        assertTrue(idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals(WebActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("devcon-2026", SharedData.getConfid());
        // the role registered with preselects the list next time
        Activity again = Robolectric.buildActivity(Notifications.class).setup().get();
        assertEquals("Speaker", ((Spinner) again.findViewById(R.id.role)).getSelectedItem().toString());
    }

    @Test
    public void anEmptyOrUnknownEventIdShowsTheMessageAndOpensNothing() throws Exception {
        Activity screen = launchApp();
        screen.findViewById(R.id.register).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid Event ID."));

        eventIdField(screen).setText("NO-SUCH-EVENT");
        screen.findViewById(R.id.register).performClick();
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 2));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid Event ID."));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", SharedData.getConfid());
    }

    private static QRCodes scanScreen() throws Exception {
        Activity screen = launchApp();
        screen.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(QRCodes.class, scan).setup().get();
    }

    @Test
    public void aScannedApprovedUrlFillsTheEventIdField() throws Exception {
        QRCodes scanner = scanScreen();
        scanner.handleResult(new Result("https://www.host-one.example/app/devcon-2026", null, null, BarcodeFormat.QR_CODE));

        Intent opened = shadowOf(scanner).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Notifications.class, opened).setup().get();
        assertEquals("devcon-2026", eventIdField(screen).getText().toString());
    }

    @Test
    public void anyOtherScannedTextOpensNothing() throws Exception {
        QRCodes scanner = scanScreen();
        scanner.handleResult(new Result("https://www.elsewhere.example/app/devcon-2026", null, null, BarcodeFormat.QR_CODE));
        scanner.handleResult(new Result("devcon-2026", null, null, BarcodeFormat.QR_CODE));
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }
}
