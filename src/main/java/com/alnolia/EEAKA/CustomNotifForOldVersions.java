/*
 * A started service that draws a custom notification card as a window overlay which shows over the
 * lock screen and turns the display on. onStartCommand reads the title, event id, message, qid and
 * time from the intent, inflates the card, wires its touch and click handlers, registers a
 * call-state listener, starts a timer that alternates the right-hand text, and adds the card to
 * the window. A short tap opens the event page in a browser. A swipe, a tap on the title or
 * settings, an incoming call, or a call already in progress stops the service. onDestroy then
 * removes the card, cancels the timer and unregisters the listener. The static instance field, set
 * in onCreate and cleared in onDestroy, tells other code whether the service is alive and lets the
 * call listener stop it.
 */
package com.alnolia.EEAKA;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CustomNotifForOldVersions extends Service {

    ImageView settings;
    TextView time, notifText, notifHeader, event_right;
    String message, title, qid, timeString = " ", eventid;
    View mView;
    TelephonyManager telephonyManager;
    CustomPhoneStateListener phoneStateListener;
    /**
     * ACTION_DOWN stores the first point and ACTION_UP the second. Their distance decides between
     * a swipe and a tap.
     */
    float x1, y1, x2, y2;
    float difference;
    LinearLayout notLay, mainLayout;
    GestureDetector gestureDetector;
    /**
     * Flips between 0 and 1 on every timer tick. A value of 0 shows the event id and 1 shows the
     * prompt to open the questions.
     */
    int textSwitch =0;
    Timer textTimer;
    TextView textTitle;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service only runs through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // After a sticky restart the intent is null and every field keeps its previous value. On a
        // fresh instance eventid stays null, which makes the checks below call stopSelf, and the
        // time keeps its blank placeholder.
        if(intent != null) {

            if (intent.getStringExtra("title") != null) {
                title = intent.getStringExtra("title");
            } else {
                title = "wrong title";
            }
            if (intent.getStringExtra("eventid") != null) {
                eventid = intent.getStringExtra("eventid");
            } else {
                eventid = "unknown";
            }
            if (intent.getStringExtra("message") != null) {
                message = intent.getStringExtra("message");
            } else {
                message = "wrong message";
            }
            if (intent.getStringExtra("qid") != null) {
                qid = intent.getStringExtra("qid");
            } else {
                qid = "qid";
            }

            if (intent.getStringExtra("time") != null) {
                timeString = intent.getStringExtra("time");
            } else {
                timeString = " ";
            }
        }

           // The same window manager field is used again in onDestroy to remove mView.
           mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.notification, null);
        notLay = (LinearLayout) mView.findViewById(R.id.swipeLayout);
        notLay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {


                System.out.println("touched");
                // Only down and up are handled here. Every other action, such as a move, falls
                // through to the view's own handling at the end.
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        System.out.println("down");
                        x1 = event.getX();
                        y1 = event.getY();
                        // Returning true for the down event is what lets this listener receive the
                        // matching up event.
                        return true;
                    case MotionEvent.ACTION_UP:
                        System.out.println("up");
                        x2 = event.getX();
                        y2 = event.getY();
                        // A large enough movement counts as a swipe that dismisses the notification
                        difference = Math.abs(x2 - x1) + Math.abs(y2 - y1);
                       System.out.println(difference);

                        // The sizes of the x and y moves are added, so a move of +20 in x and -20
                        // in y sums to 40 and dismisses, as does +10 in each.
                        if(difference >15)
                        {
                            // stopSelf leads to onDestroy, which takes the card off the screen.
                            stopSelf();

                            return true;
                        } else {

                            // Get the browser app that supports this intent.
                            final Uri eventLink = Uri.parse("https://www.events-app.example/app/"+eventid+"#q"+qid);
                            // The link ends in the event id followed by #q and the qid. For
                            // example, event id abc with qid 7 makes the link end in abc#q7.
                            Intent open_event = new Intent(Intent.ACTION_VIEW, eventLink);
                            open_event.setDataAndType(eventLink, "text/html");
                            // Lists every activity that can view this link as text/html, and the
                            // loop below picks one of them.
                            List<ResolveInfo> list =
                                    getApplicationContext().getPackageManager()
                                            .queryIntentActivities(open_event, 0);
                            // The first activity in the list becomes the default. The last one
                            // whose class name contains chrome, in any letter case, becomes the
                            // preferred one. For example, the list [A, xChrome, B] picks xChrome,
                            // and a list without such a name picks A.
                            try {       String defaultpkgname="";
                                String defaultactname="";
                                String pkgname="";
                                String classname="";
                                boolean foundchrome=false;
                                int index = 0;
                                for(ResolveInfo ri : list){                                             String actname = ri.activityInfo.name;
                                    String pname = ri.activityInfo.packageName;
                                    if(index ==0){
                                        defaultpkgname = pname;
                                        defaultactname = actname;}
                                    if(actname.toLowerCase().contains("chrome")){
                                        foundchrome= true;
                                        pkgname=pname;
                                        classname = actname;
                                    }

                                    index++;}
                                Intent open = new Intent(Intent.ACTION_VIEW);
                                open.addCategory(Intent.CATEGORY_BROWSABLE);
                                if(foundchrome)
                                    open.setClassName(pkgname,classname);
                                else
                                    open.setClassName(defaultpkgname,defaultactname);

                                // A new task is required because this starts an activity from a
                                // service context, not from an activity.
                                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                open.setData(eventLink);
                                // The Handler is tied to the thread handling the touch, so the
                                // start runs there one second later. A missing activity at that
                                // point is caught inside the runnable, not by the outer catch.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            startActivity(open);
                                        } catch (ActivityNotFoundException e) {
                                            System.out.println("no browser activity");
                                        }
                                    }
                                }, 1000);
                            } catch (ActivityNotFoundException e) {
                                System.out.println("no browser activity");
                            }



                            // The card can show while the device is locked, so the user is told to
                            // unlock before the browser can be seen.
                            if( ((KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                                Toast toast = Toast.makeText(getBaseContext(),"Unlock the screen to access the event", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            // The service is stopped straight away, before the delayed browser
                            // start runs.
                            stopSelf();
                            return true;}

                }
                // Any action other than down or up is given to the view's normal touch handling.
                return view.onTouchEvent(event);

            }
        });
        // Registered on every start and unregistered in onDestroy with LISTEN_NONE.
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new CustomPhoneStateListener();
        telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        // The call state is read once here. A call in progress (OFFHOOK) stops the service.
        // stopSelf does not end this method, so the rest of the setup still runs.
        int state = telephonyManager.getCallState();
        if( (eventid == null)|| (state ==TelephonyManager.CALL_STATE_OFFHOOK) ) { stopSelf();}
         textTitle = (TextView) mView.findViewById(R.id.title);
       textTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // onDestroy removes the view from the window
                stopSelf();
            }
        });
          event_right = (TextView) mView.findViewById(R.id.event_right);
        // Ids shorter than 10 characters are shown whole. Longer ones keep 9 characters plus
        // "...". For example, a 12-character id becomes 9 characters plus the dots, 12 in all.
        if(eventid!=null)
            if(eventid.length() < 10)
                event_right.setText(eventid);
            else
                event_right.setText(eventid.substring(0,9)+"...");
        else
            stopSelf();

        // Text under 11 characters is centred and longer text is left-aligned. So a 9-character id
        // is centred, while any truncated id, always 12 characters long, is left-aligned.
        if(event_right.getText().toString().length()<11)
            event_right.setGravity(Gravity.CENTER);
        else
            event_right.setGravity(Gravity.LEFT);

        // Cancelling the earlier timer keeps a restarted service from running two timers that flip
        // the same text.
        if (textTimer != null) textTimer.cancel();
        textTimer = new Timer("text effect");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the view changes are posted to
                // the view's UI thread.
                mView. post(new Runnable() {
                    @Override
                    public void run() {
                        // The first tick fires at once and sets the value to 1, so the prompt
                        // shows first. The full, untruncated event id then alternates with it
                        // every 6 seconds. setSelected(true) is needed for the marquee to scroll.
                        textSwitch = (textSwitch ==0)? 1:0;
                        if(textSwitch ==0) {
                            event_right.setText(eventid);
                            event_right.setTextColor(Color.BLACK);
                            event_right.setTypeface( null, Typeface.BOLD );
                            event_right.setSelected(true);

                            event_right.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            event_right.setSingleLine(true);
                        }
                        else
                        {
                            event_right.setText("tap to open questions");
                            event_right.setTextColor(Color.parseColor("#0070BB"));
                            event_right.setTypeface( null, Typeface.NORMAL);
                            event_right.setEllipsize(null);
                            event_right.setSingleLine(false);

                        }
                        // The prompt is always centred. The event id is centred only when it is
                        // shorter than 11 characters.
                        if((event_right.getText().toString().length()<11)|| (textSwitch ==1))
                            event_right.setGravity(Gravity.CENTER);
                        else
                            event_right.setGravity(Gravity.LEFT);
                    }
                });
            }
        };

        // The first run happens with no delay, and the text switches every 6000 ms after that.
        textTimer.scheduleAtFixedRate(timerTask, 0, 6000);

        time = (TextView) mView.findViewById(R.id.time);
        notifHeader = (TextView) mView.findViewById(R.id.notifHeader);
        notifText = (TextView) mView.findViewById(R.id.notifText);
        // Lower-cases the AM/PM marker and pads the time with two spaces on each side. For
        // example, "09:05 PM" becomes "  09:05 pm  ".
        time.setText("  "+timeString.replace("AM", "am").replace("PM","pm")+"  ");
        notifHeader.setText(title);
        notifText.setText(message);

            settings = (ImageView) mView.findViewById(R.id.dots);
        settings.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View view) {


                // Opens SettingsActivity in a new task and dismisses the card. The toast tells the
                // user to unlock if the keyguard is still up.
                Intent open = new Intent(getApplicationContext(),SettingsActivity.class);
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(open);

                if( ((KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                    Toast toast = Toast.makeText(getBaseContext(),"Unlock the screen to access settings", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                stopSelf();
                return;
            }
        });

        //Specify the view size and position
        int maxwidth = WindowManager.LayoutParams.MATCH_PARENT;
        // The card spans the full width, takes only the height its content needs, and sits at
        // offset 0, 0.
        int maxheight = WindowManager.LayoutParams.WRAP_CONTENT;

        // The system window type, together with the show-when-locked, dismiss-keyguard and
        // turn-screen-on flags, lets the card appear over the lock screen and wake the display.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(

                maxwidth,
                maxheight,
                0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,

                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.RGBA_8888);

        //Add the view to the window
        mWindowManager.addView(mView, params);


        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the only place the static instance is set. onDestroy clears it, and
        // isInstanceCreated reads it.
        instance = this;

    }

    /**
     * Static, so it is shared with NotificationsMessagingService, which checks it before stopping
     * an earlier card.
     */
    public static CustomNotifForOldVersions instance;

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    WindowManager mWindowManager;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops call-state callbacks so the listener no longer calls stopSelf through instance.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        telephonyManager = null;
        // Removes the card that onStartCommand added with the same window manager.
        mWindowManager.removeView(mView);
        textTimer.cancel();
        instance = null;
        gestureDetector=null;
    }

    /**
     * Removes the card at once and clears mView. Because of the null check, a second call does
     * nothing.
     */
    public void removeNow(){

        if (mView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(mView);
            mView = null;
        }
    }
    /**
     * Returns true when the screen size class is XLARGE or larger.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    public  void adjustHeight(String title){
        if(title.length()>0) {

        }
        return;

    }
    /**
     * A ringing phone stops the service through the static instance, which makes onDestroy remove
     * the card.
     */
    public class CustomPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                instance.stopSelf();
            }

        }
    }
}
