/*
 * An activity with two buttons that start and stop a Bluetooth Low Energy scan, and it parses
 * every advertisement it receives for Eddystone frames. onCreate gets the adapter and wires the
 * buttons. onResume asks the user to switch Bluetooth on and closes the activity if the device
 * lacks BLE. onDestroy stops the scan. Results arrive on mLeScanCallback, which splits each raw
 * scan record into advertising structures and logs the URL carried by any Eddystone-URL frame.
 */
package com.alnolia.EEAKA;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;

import java.util.List;

public class BluetoothScan extends Activity {
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Request code sent with the enable-Bluetooth prompt in onResume. onActivityResult compares
     * against the same value, so the two must stay equal for a declined prompt to close the
     * activity.
     */
    private int REQUEST_ENABLE_BT = 1;
    private String TAG = "Yolo";
    Button mStartScanButton;
    Button mStopScanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_scan);

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is kept for the whole activity. onResume and onDestroy test it for null
        // before using it.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mStartScanButton = (Button) findViewById(R.id.startB);
        mStopScanButton = (Button) findViewById(R.id.stopB);

        // Both buttons act on the single mLeScanCallback object, so a stop always matches the scan
        // that a start registered.
        mStartScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        mStopScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopScan();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // A declined prompt closes the activity in onActivityResult, so it does not come back.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Closes the activity when BLE is not supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "No Ble support!", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        // Results for other request codes, and an accepted prompt, go to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan left running would keep calling back into this activity.
        if (mBluetoothAdapter != null) {
            stopScan();
        }
    }

    /**
     * Registers mLeScanCallback with the adapter. Scan results keep arriving on it until stopScan
     * passes the same object.
     */
    private void startScan() {
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * The adapter identifies the scan to stop by its callback, which is why this must be the same
     * mLeScanCallback instance that startScan used.
     */
    private void stopScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * The callback is created as a field initialiser. It therefore exists before onCreate runs and
     * before any button can be clicked.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
           // Splits the raw advertisement bytes into AD structures. The library returns typed
           // subclasses such as EddystoneUID for frames it recognises.
           List<ADStructure> structures = ADPayloadParser.getInstance().parse(scanRecord);
            // Only the three Eddystone types are matched, and any other structure in the record is
            // passed over.
            for(ADStructure eachStructure: structures){
                if (eachStructure instanceof EddystoneUID) {
                    EddystoneUID eddystoneUID = (EddystoneUID) eachStructure;
                    eddystoneUID.getNamespaceId();
                    eddystoneUID.getInstanceId();
                    eddystoneUID.getBeaconId();
                } else if (eachStructure instanceof EddystoneURL) {
                    EddystoneURL eddystoneURL = (EddystoneURL) eachStructure;
                    // Eddystone-URL frames are the only ones whose content reaches the log.
                    Log.d(TAG, "URL = " + eddystoneURL.getURL());
                } else if (eachStructure instanceof EddystoneTLM) {
                    EddystoneTLM eddystoneTLM = (EddystoneTLM) eachStructure;
                }
            }

        }
    };
}
