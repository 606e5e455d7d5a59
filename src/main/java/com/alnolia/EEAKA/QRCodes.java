package com.alnolia.EEAKA;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.zxing.Result;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/*
        * Scans a QR code and checks whether it holds an approved event URL of the form <host>/app/<confid>.
*/
public class QRCodes extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        //ask for the camera permission on Android 6.0 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs while the permission request in onCreate is still pending.
        mScannerView.startCamera();          // Start camera, again each time the scanner returns
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    /*
        If the user denies the access to the camera the QR code scanner will not work,
       that is why the user must accept the permission to continue successfully
    */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantedResults[]) {
        super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The camera was first started before access was granted, so the activity is recreated
            // and starts it again with access. On denial the activity stays without a working camera.
            recreate();         //if the permissions were accepted, re-create the activity to access the camera
        }

    }

    @Override
    public void handleResult(Result rawResult) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String urlWeWant;

        String [] validURLs = new String[4];
        validURLs[0] = "http://www.host-one.example/app/";
        validURLs[1] = "https://www.host-one.example/app/";
        validURLs[2] = "http://www.host-two.example/app/";
        validURLs[3] = "https://www.host-two.example/app/";

        //Only a long enough text can hold an approved URL followed by a conf id
        if (rawResult.getText().length() > 30) {
            // ".example/app/" is 13 characters, so the cut keeps everything up to and including
            // "/app/". If the marker is absent, indexOf gives -1 and the prefix is the first 12
            // characters, which never equals a listed URL.
            urlWeWant = rawResult.getText().substring(0, rawResult.getText().indexOf(".example/app/") + 13);             //get only our expected url without the conf id

        } else {
            urlWeWant = "";
        }

        // Only an exact match, including the scheme and the trailing slash, opens Notifications.
        // Any other scan is ignored, and the scanner takes the next code.
        if (Arrays.asList(validURLs).contains(urlWeWant)) {
            String confid = rawResult.getText().substring(rawResult.getText().indexOf(".example/app/") + 13);         //get our conf id, something like the event id
            System.out.println(confid);
            System.out.println(urlWeWant);

            Intent i = new Intent(getBaseContext(), Notifications.class);               //create the intent to go to our notifications activity
            i.putExtra("external_confid", confid);
            // If Notifications is already in the task, the activities above it are closed.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);                                                        //send the intent
        } else {
            mScannerView.resumeCameraPreview(this);
        }
    }
}
