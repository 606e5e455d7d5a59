/*
 * Lets the user register for an event under a role chosen from a spinner. The event id is typed
 * in, or comes as the extra "external_confid" sent back by the scan screen. The spinner starts on
 * the role last stored in SharedData. On the first creation after SharedData.appHasJustOpened is
 * set, the install is registered, an empty field gets the reply's last conf id, and a push id is
 * then acquired and registered, each step starting only from the previous one's onSuccess.
 */
package com.alnolia.EEAKA;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

/*
        * The event screen: registers the install once per process, and registers for the event
        * typed in, or scanned with QRCodes, under the chosen role.
*/
public class Notifications extends Activity {
    EditText eventIdField;
    Spinner roleSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        eventIdField = (EditText) findViewById(R.id.eventId);
        roleSpinner = (Spinner) findViewById(R.id.role);

        // getPosition gives -1 when the stored role is not one of the spinner's entries, for
        // instance before any registration, and the default selection is kept then.
        int rolePosition = ((ArrayAdapter<CharSequence>) roleSpinner.getAdapter()).getPosition(SharedData.getRegisteredRole());
        if (rolePosition >= 0) {
            roleSpinner.setSelection(rolePosition);
        }
        // QRCodes hands over the conf id of an approved URL
        if (getIntent().getStringExtra("external_confid") != null) {
            eventIdField.setText(getIntent().getStringExtra("external_confid"));
        }

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerForEvent();
            }
        });
        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Notifications.this, QRCodes.class));
            }
        });

        // The flag is cleared before the request, so recreating this screen, for example on
        // rotation, does not register the install a second time in the same process.
        if (SharedData.appHasJustOpened) {
            SharedData.appHasJustOpened = false;
            ServerCom.registerAppInstance(new ServerCallback() {
                @Override
                public void onSuccess(final String response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only an empty field is filled, so an id the user typed or a scan
                            // passed in is kept.
                            if (eventIdField.getText().toString().isEmpty()) {
                                eventIdField.setText(ServerCom.extractLastConfid(response));
                            }
                        }
                    });
                    // the server takes a push id only for an install it knows
                    ServerCom.acquireRegid(new ServerCallback() {
                        @Override
                        public void onSuccess(String regid) {
                            ServerCom.registerForPush();
                        }

                        @Override
                        public void onError(String message) {
                        }
                    });
                }

                // Failures at either step show nothing, and the chain runs again only once
                // appHasJustOpened is set again.
                @Override
                public void onError(String message) {
                }
            });
        }
    }

    /**
     * The role is read before the request, so changing the spinner while waiting does not change
     * what is stored. On success the role is saved, the push id and install are associated and
     * WebActivity opens. On error the server's message is shown as a long toast.
     */
    private void registerForEvent() {
        final String role = roleSpinner.getSelectedItem().toString();
        // trim drops surrounding spaces, so " devcon26 " is sent as "devcon26".
        ServerCom.registerForEvent(eventIdField.getText().toString().trim(), role, new ServerCallback() {
            @Override
            public void onSuccess(String response) {
                // The role is saved only on success, so a failed attempt keeps the role from the
                // last successful one preselected.
                SharedData.setRegisteredRole(role);
                ServerCom.associateRegid();
                ServerCom.associateInstance();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(Notifications.this, WebActivity.class));
                    }
                });
            }

            @Override
            public void onError(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Notifications.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
