/*
 * Posts form-encoded requests to the event server to register this app instance, its push token
 * and an event, and to tie them to the stored auth token. Every request goes through one lazily
 * created Volley queue, and identifiers come from SharedData, except in associateRegidOld, which
 * reads a SharedPreferences passed in. Most senders first check that their required values are
 * non-empty and quietly send nothing if one is missing, while registerForEvent instead reports
 * through its callback. Replies are parsed as JSON with a "status" field; depending on the method,
 * a status other than OK clears the stored auth token, is passed to the caller's ServerCallback,
 * or is only printed.
 */
package com.alnolia.EEAKA;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
        * Sends the app's requests to the event server and handles their responses.
*/
public class ServerCom {

    // One queue, started on first use, sends every request, so no call leaves dispatcher threads behind.
    private static RequestQueue requestQueue;

    /**
     * Returns the shared queue, creating it on the first call; later calls reuse it, so every
     * request from this class is dispatched by the same worker threads.
     */
    private static RequestQueue requestQueue(Context context) {
        if (requestQueue == null) {
            // The application context is used so the static queue does not keep the calling
            // Activity alive after it is destroyed.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Associates the push registration id with the auth token and event id, reading all three from
     * the SharedPreferences given by the caller rather than from SharedData; a non-OK reply blanks
     * authToken in those same preferences.
     */
    public static void associateRegidOld(final SharedPreferences sharedPreferences, final Context context) {
        final String regid = sharedPreferences.getString("registration_id", "");
        final String authToken = sharedPreferences.getString("authToken", "");
        final String confID = sharedPreferences.getString("confid", "");
        // All three values default to empty when absent, so a missing key skips the request
        // entirely and no listener ever runs.
        if (!regid.isEmpty() && !authToken.isEmpty() && !confID.isEmpty()) {
            // post the params to the url from resources
            StringRequest sr = new StringRequest(Request.Method.POST,
                    context.getString(R.string.associate_url),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                System.out.println("associate Response: " + response);
                                // Volley delivers this listener on the main thread; a body that is
                                // not JSON or lacks "status" throws JSONException, which is only
                                // printed and leaves the stored token untouched.
                                JSONObject json = new JSONObject(response);
                                String status = json.getString("status");
                                System.out.println("associate Response: " + response + "Status: " + status);

                                // Any status except the exact string "OK" (case-sensitive, so "ok"
                                // counts as failure) empties the token, which makes the guard
                                // above skip later association attempts until a new token is
                                // stored.
                                if (!status.equals("OK")) {
                                    sharedPreferences.edit().putString("authToken", "").apply();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP errors are only printed, so the stored token
                            // survives a failed connection.
                            error.printStackTrace();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls this when building the POST body and sends the map
                    // form-encoded; the values captured when the method ran are sent, not the
                    // current preferences.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("regid", regid);
                    params.put("authToken", authToken);
                    params.put("confid", confID);
                    return params;
                }
            };

            // Get the RequestQueue.
            RequestQueue queue = requestQueue(context);
            queue.add(sr);
        }
    }

    /**
     * Same association as associateRegidOld, but all values and the context come from SharedData,
     * so SharedData.context must already be set.
     */
    public static void associateRegid() {
        final String regid = SharedData.getRegid();
        final String authToken  = SharedData.getAuthToken();
        final String confID = SharedData.getConfid();
        // For example, with regid and confid stored but authToken cleared by an earlier non-OK
        // reply, nothing is sent.
        if (!regid.isEmpty() && !authToken.isEmpty() && !confID.isEmpty()) {
            // post the params to the url from resources
            StringRequest sr = new StringRequest(Request.Method.POST,
                    SharedData.context.getString(R.string.associate_url),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                System.out.println("associate Response: " + response);
                                JSONObject json = new JSONObject(response);
                                String status = json.getString("status");
                                System.out.println("associate Response: " + response + "Status: " + status);

                                // Clearing the token through SharedData means associateInstance
                                // and any later associateRegid call also skip their requests,
                                // since both require a non-empty token.
                                if (!status.equals("OK")) {
                                    SharedData.setAuthToken("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("regid", regid);
                    params.put("authToken", authToken);
                    params.put("confid", confID);
                    return params;
                }
            };

            RequestQueue queue = requestQueue(SharedData.context);
            queue.add(sr);
        }
    }

    /**
     * Associates this app instance's uuid, rather than the push regid, with the auth token and
     * event id; appID is sent as well but, being a constant, is not checked.
     */
    public static void associateInstance() {
        final String uuid = SharedData.getUUID();
        final String authToken = SharedData.getAuthToken();
        final String confID = SharedData.getConfid();
        final String appID = SharedData.getAppID();
        System.out.println("-- Associate Instance params: " + uuid + confID);
        // getUUID generates and stores a uuid when none exists, so in practice authToken and
        // confid decide whether a request goes out.
        if (!uuid.isEmpty() && !authToken.isEmpty() && !confID.isEmpty()) {
            // post the params to the url from resources
            StringRequest sr = new StringRequest(Request.Method.POST,
                    SharedData.context.getString(R.string.associate_instance_url),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                System.out.println("associate Instance Response: " + response);
                                JSONObject json = new JSONObject(response);
                                String status = json.getString("status");
                                System.out.println("associate Instance Response: " + response + "Status: " + status);

                                // A rejected instance association clears the same token the regid
                                // association uses.
                                if (!status.equals("OK")) {
                                    SharedData.setAuthToken("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uuid", uuid);
                    params.put("appID", appID);
                    params.put("authToken", authToken);
                    params.put("confid", confID);
                    return params;
                }
            };

            RequestQueue queue = requestQueue(SharedData.context);
            queue.add(sr);
        }
    }

    /**
     * Registers this installation with its uuid, app id, device type and version code; the
     * callback receives the raw response body on OK.
     */
    public static void registerAppInstance(final ServerCallback callback) {
        final String uuid = SharedData.getUUID();
        final String appID = SharedData.getAppID();
        final String device = SharedData.getDeviceType();
        // The integer version code is turned into a string because Volley form parameters map
        // strings to strings.
        final String version = String.valueOf(SharedData.getAppVersion());
        System.out.println(uuid + " -- " + appID + " -- " + device + " -- " + version + " -- ");
        if (uuid.isEmpty()) {
            return;
        }
        // post the params to the url from resources
        StringRequest sr = new StringRequest(Request.Method.POST,
                SharedData.context.getString(R.string.register_instance_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            System.out.println("registerAppInstance Response: " + response);
                            JSONObject json = new JSONObject(response);
                            String status = json.getString("status");
                            System.out.println("registerAppInstance Response: " + response + "Status: " + status);

                            // onSuccess gets the whole JSON text, not just the status, so the
                            // caller can parse further fields itself.
                            if (status.equals("OK")) {
                                callback.onSuccess(response);
                            } else {
                                // A non-OK status is reported with an empty message, so the caller
                                // has no server reason to show.
                                callback.onError("");
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing status calls neither callback method,
                            // and the same holds for network errors below, so the caller hears
                            // nothing back in those cases.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uuid", uuid);
                params.put("appID", appID);
                params.put("device", device);
                params.put("version", version);
                return params;
            }
        };

        // Get the RequestQueue.
        RequestQueue queue = requestQueue(SharedData.context);
        queue.add(sr);
    }

    /**
     * Registers the push regid for this uuid with the server; the result is only printed and no
     * stored state changes, whatever the reply.
     */
    public static void registerForPush() {
        final String uuid = SharedData.getUUID();
        final String regid = SharedData.getRegid();
        final String appID = SharedData.getAppID();
        final String device = SharedData.getDeviceType();
        // The regid is stored by acquireRegid, so calling this before that task has stored a token
        // sends nothing.
        if (!uuid.isEmpty() && !regid.isEmpty()) {
            // post the params to the url from resources
            StringRequest sr = new StringRequest(Request.Method.POST,
                    SharedData.context.getString(R.string.register_url),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                System.out.println("check registerForPush Response: " + response);
                                JSONObject json = new JSONObject(response);
                                String status = json.getString("status");
                                if (status.equals("OK")) {
                                    System.out.println(status);

                                } else {
                                    System.out.println(status);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            error.printStackTrace();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uuid", uuid);
                    params.put("regid", regid);
                    params.put("appID", appID);
                    params.put("device", device);
                    return params;
                }
            };

            // Get the RequestQueue.
            RequestQueue queue = requestQueue(SharedData.context);
            queue.add(sr);
        }
    }

    /**
     * Registers this instance for an event; on OK the server's "url" value replaces the stored
     * confid, which the association calls then send.
     */
    public static void registerForEvent(final String confID, final String roleId, final ServerCallback callback) {
        final String uuid = SharedData.getUUID();
        final String appID = SharedData.getAppID();

        // This check reports failure synchronously on the calling thread, before any network work,
        // with the same message as a server rejection so the user sees one wording.
        if (uuid.isEmpty() || confID.isEmpty()) {
            callback.onError("Invalid Event ID. Please make sure you have entered the correct Event ID and selected the appropriate role.");
            return;
        }
        System.out.println("-- roleId: " + roleId);
        // post the params to the url from resources
        StringRequest sr = new StringRequest(Request.Method.POST,
                SharedData.context.getString(R.string.register_event_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            System.out.println("check registerForEvent Response: " + response);
                            JSONObject json = new JSONObject(response);
                            String status = json.getString("status");
                            System.out.println(status);
                            if (status.equals("OK")) {
                                // For example, a reply {"status":"OK","url":"abc"} stores "abc" as
                                // confid before onSuccess runs, so the callback can already read
                                // it through SharedData.getConfid; a missing "url" throws
                                // JSONException and skips onSuccess.
                                SharedData.setConfid(json.getString("url"));

                                callback.onSuccess(response);
                            } else {
                                callback.onError("Invalid Event ID. Please make sure you have entered the correct Event ID and selected the appropriate role.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                System.out.println("uuid: " + uuid + ", appID: " + appID + ", confid: " + confID);
                params.put("uuid", uuid);
                params.put("appID", appID);
                params.put("confid", confID);
                return params;
            }
        };
        // Get the RequestQueue.
        RequestQueue queue = requestQueue(SharedData.context);
        queue.add(sr);
    }

    /**
     * Fetches the Firebase push token on a background thread, stores it through
     * SharedData.setRegid and reports it to the callback.
     */
    public static void acquireRegid(final ServerCallback callback) {

        new AsyncTask() {
            @Override
            protected String doInBackground(Object[] objects) {
                String regid;
                // Any exception from the lookup or from storing the token, including one thrown by
                // onSuccess itself, is turned into a call to onError.
                try {
                    regid = FirebaseInstanceId.getInstance().getToken();
                    SharedData.setRegid(regid);

                    System.out.println("-- check regid acquired: " + regid);
                    // Both callback methods are called from this worker thread, not the main
                    // thread, so a callback that touches views must post back to the UI thread
                    // itself.
                    callback.onSuccess(regid);
                } catch (Exception e) {
                    callback.onError("Notification Error: Failed to acquire a valid regid.");
                }

                // The returned string is not read by anything here; results travel only through
                // the callback.
                return "Task Completed";
            }
        }.execute(null,null,null);

    }

    /**
     * Returns the "lastConfid" field of a JSON reply, or an empty string when the text is not JSON
     * or lacks that key; for {"lastConfid":"abc"} it returns "abc".
     */
    public static String extractLastConfid(String JSONresponse) {
        try {
            JSONObject json = new JSONObject(JSONresponse);
            return json.getString("lastConfid");
        } catch (JSONException e) {
            return "";
        }
    }
}
