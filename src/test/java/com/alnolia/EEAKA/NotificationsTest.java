/*
 * Robolectric tests for the event screen and the QR scanner, run against the event server that
 * EventServerProcess starts. Replies are checked through the server's log and SharedData. The
 * tests cover install registration at launch, registering a known, unknown or empty event id, and
 * scanning: an approved URL fills the event id, other text opens nothing, and the camera restarts
 * after pause and resume. scanScreen and showCode drive the scanner's camera by hand through
 * Robolectric's camera shadow.
 */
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
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Before
    public void setUp() throws Exception {
        EventServerProcess.start();
        // Clearing the flag keeps launchApp from registering the install in tests that do not
        // check it.
        SharedData.appHasJustOpened = false;
    }

    private static EditText eventIdField(Activity screen) {
        return (EditText) screen.findViewById(R.id.eventId);
    }

    @Test
    public void startRegistersTheInstallAndFillsInItsLastEvent() throws Exception {
        // An event is registered first, so the install-registration reply at launch can carry
        // summit-2027 as the last conf id.
        ServerCom.registerForEvent("SUMMIT27", "Attendee", new ServerCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(String message) {
            }
        });
        // SharedData holding summit-2027 shows that this first registration was answered.
        assertTrue(idleUntil(() -> SharedData.getConfid().equals("summit-2027")));

        SharedData.appHasJustOpened = true;
        Activity screen = launchApp();
        String uuid = SharedData.getUUID();

        assertTrue(screen instanceof Notifications);
        assertTrue(idleUntil(() -> eventIdField(screen).getText().toString().equals("summit-2027")));
        // logged matches endpoint + " {" at the start of a line, so "register" does not also match
        // register_instance lines.
        assertTrue(idleUntil(() -> logged("register_instance", uuid, "OK") && logged("register", uuid, "OK")));
    }

    @Test
    public void registeringAKnownEventStoresItsUrlAndOpensTheEventPage() throws Exception {
        Activity screen = launchApp();
        // The id devcon26 is stored as the conf id devcon-2026, as asserted below.
        eventIdField(screen).setText("devcon26");
        ((Spinner) screen.findViewById(R.id.role)).setSelection(1);
        screen.findViewById(R.id.register).performClick();

        // WebActivity is started from a server callback, so the looper runs until the start
        // appears.
        assertTrue(idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
        assertEquals(WebActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("devcon-2026", SharedData.getConfid());
        // the role registered with preselects the list next time
        Activity again = Robolectric.buildActivity(Notifications.class).setup().get();
        // Position 1 of the role list is "Speaker".
        assertEquals("Speaker", ((Spinner) again.findViewById(R.id.role)).getSelectedItem().toString());
    }

    @Test
    public void anEmptyOrUnknownEventIdShowsTheMessageAndOpensNothing() throws Exception {
        Activity screen = launchApp();
        screen.findViewById(R.id.register).performClick();
        // The toast is counted right after the click without running the looper, so an empty id is
        // rejected without waiting for a server reply.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid Event ID."));

        eventIdField(screen).setText("NO-SUCH-EVENT");
        screen.findViewById(R.id.register).performClick();
        // An unknown id is rejected by the server, so the second toast needs the looper to run.
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 2));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid Event ID."));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A rejected id leaves the stored conf id empty.
        assertEquals("", SharedData.getConfid());
    }

    private static ActivityController<QRCodes> scanScreen() throws Exception {
        Activity screen = launchApp();
        screen.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        // With CAMERA granted, the scanner opens the camera without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Orientation 90 makes the scanner treat the frame as turned a quarter, which the pixel
        // placement in showCode relies on.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<QRCodes> scanner = Robolectric.buildActivity(QRCodes.class, scan).setup();
        // The camera opens on its own thread and then lays out its preview, whose surface the screen makes.
        assertTrue(idleUntil(() -> scannerView(scanner.get()).getChildAt(0) instanceof CameraPreview));
        CameraPreview preview = (CameraPreview) scannerView(scanner.get()).getChildAt(0);
        // surfaceCreated is called directly so the preview goes on to start the camera preview.
        preview.surfaceCreated(preview.getHolder());
        return scanner;
    }

    private static ZXingScannerView scannerView(QRCodes scanner) {
        // The scanner view must be the only child of the content frame, that is, the screen's
        // content view.
        return (ZXingScannerView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Hands the scanner a camera frame with a QR code of text in its finder, as the camera does once its
     * preview shows. The camera's frame is turned a quarter for the portrait screen.
     */
    private static void showCode(ZXingScannerView view, String text) throws Exception {
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Height and width are swapped because the finder rectangle is measured in the portrait
        // view.
        Rect finder = view.getFramingRectInPreview(size.height, size.width);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, finder.width(), finder.height());
        // A YUV 4:2:0 preview frame holds width*height luminance bytes plus half as many for
        // colour, hence *3/2. A 640x480 size would give 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 0xff makes every luminance byte white, the background around the code.
        Arrays.fill(frame, (byte) 0xff);
        for (int row = 0; row < code.getHeight(); row++) {
            for (int column = 0; column < code.getWidth(); column++) {
                if (code.get(column, row)) {
                    // The portrait pixel (column, row) is turned back into the camera's landscape
                    // layout at x = finder.top + row and y = size.height - 1 - finder.left -
                    // column, stored at y*size.width + x. Dark modules become 0.
                    frame[finder.top + row + (size.height - 1 - finder.left - column) * size.width] = 0;
                }
            }
        }
        // The frame goes straight to the view's preview callback, and running the looper
        // afterwards handles any result posted to the main thread.
        view.onPreviewFrame(frame, camera);
        camera.release();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScannedApprovedUrlFillsTheEventIdField() throws Exception {
        QRCodes scanner = scanScreen().get();
        showCode(scannerView(scanner), "https://www.host-one.example/app/devcon-2026");

        // The intent back to Notifications is used to build that screen, so the extra is checked
        // end to end.
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Notifications.class, opened).setup().get();
        assertEquals("devcon-2026", eventIdField(screen).getText().toString());
    }

    @Test
    public void anyOtherScannedTextOpensNothingAndTheScannerTakesTheNextCode() throws Exception {
        QRCodes scanner = scanScreen().get();
        // A bare id that is not a URL, and then a URL on another host, must both open nothing. A
        // null here means no start happened after either.
        scanner.handleResult(new Result("devcon-2026", null, null, BarcodeFormat.QR_CODE));
        showCode(scannerView(scanner), "https://www.elsewhere.example/app/devcon-2026");
        assertNull(shadowOf(scanner).getNextStartedActivity());

        // After two rejections the scanner must still decode a new code, so scanning resumes after
        // each rejection. The path segment after /app/ becomes the extra.
        showCode(scannerView(scanner), "https://www.host-one.example/app/mobile-week");
        assertEquals("mobile-week", shadowOf(scanner).getNextStartedActivity().getStringExtra("external_confid"));
    }

    @Test
    public void theScannerStartsItsCameraAgainWhenItReturns() throws Exception {
        ActivityController<QRCodes> scanner = scanScreen();
        ZXingScannerView view = scannerView(scanner.get());
        View preview = view.getChildAt(0);
        // After pause and resume, a new CameraPreview child must replace the old one, which shows
        // the camera was opened again.
        scanner.pause().resume();
        assertTrue(idleUntil(() -> view.getChildAt(0) instanceof CameraPreview && view.getChildAt(0) != preview));
    }
}
