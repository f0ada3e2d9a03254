/*
 * Runs as a foreground service that replays a track file as mock GPS positions through GpsPlayer.
 * onCreate builds an ongoing, low-importance notification and calls startForeground, and notify
 * then rewrites that same notification by its ID. onStartCommand reads the command and its options
 * from intent extras. A "play" command first checks that this app may supply mock locations, then
 * configures and starts the player. A "stop" command, which can also come from the notification's
 * button, stops the player and the service.
 */
package com.cyratia.service;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyratia.share.compat.PackageCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class GpsService extends Service {

    /**
     * startForeground, notify and cancel all use this ID, so they address the single service
     * notification.
     */
    static final int NOTIFICATION_ID = 9662;
    /**
     * This channel is created and used only on API 26 and above.
     */
    static final String CHANNEL_ID = "GPS_Service_ID";
    static final String CHANNEL_NAME = "sTracks GPS Service";

    /**
     * The version code is scaled by 1/1000; for example, a code of 1234 becomes 1.234.
     */
    float client_version;   // define in onCreate

    int icon_res;
    Bitmap icon;

    //******** GLOBAL REFERENCES

    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created once in onCreate and reused by each notify call, so notify must not run before
     * onCreate.
     */
    Notification.Builder notificationBuilder;
    NotificationManager notificationManager;

    File stracks_folder;
    File gps_folder;
    /**
     * Its existence at creation time only selects which restart message is logged.
     */
    File current_gps_file;

    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Set to null by the "stop" command; onDestroy checks for null.
     */
    GpsPlayer gps_player;

    /**
     * Copies in 1 KB chunks and overwrites the target. Both streams close through
     * try-with-resources. An I/O error is only logged, so a partial copy can remain.
     */
    public void copy_file(File from, File to)
    {
        try (FileInputStream inStream = new FileInputStream(from);
             FileOutputStream outStream = new FileOutputStream(to)) {
            byte[] buffer = new byte[1024];
            int length;
            while ( (length = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, length);
            }
        } catch( IOException e) {
            log("copy_file: " + e.toString());
        }
    }

    // User Feedback


    public void showToast(final String msg) {
        // Toasts are shown on the main looper, so showToast can be called from any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the whole custom view each time. Below API 24 only the message is shown and the
     * title is dropped.
     */
    void notify(String title, String message) {

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_gps);

        remoteViews.setTextColor( R.id.notification_title, Color.BLACK);
        remoteViews.setTextColor( R.id.notification_text, Color.BLACK);

        // add clicklistener to exit button

        Intent intent = new Intent(this, GpsService.class);
        intent.putExtra("cmd", "stop");

        // Tapping the button starts this service again with cmd "stop", which onStartCommand
        // handles. FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
        // code.
        PendingIntent pendingIntent = PendingIntent.getService(this, 12745,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.notification_button, pendingIntent);

        remoteViews.setTextViewText(R.id.notification_title, title);
        remoteViews.setTextViewText(R.id.notification_text, message);

        // Custom content views with the decorated style are used only from API 24 on.
        if (Build.VERSION.SDK_INT < 24) {
            notificationBuilder.setContentText(message);
        } else {
            notificationBuilder.setCustomContentView(remoteViews);
            notificationBuilder.setStyle(new Notification.DecoratedCustomViewStyle());
        }

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }


    //#############################################################


    private String current_time() {
        Date date = new GregorianCalendar().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        return format.format(date);
    }

    private void log(String message) {
        // An empty message becomes one space, so the blank separator lines used in this class are
        // still logged.
        if(message.equals("")) {
            message = " ";
        }
        Log.v( "GpsService", message);
    }

    //#############################################################

    boolean mockEnabled() {
        // Checks whether this package may supply mock locations; any exception from the check
        // counts as not enabled.
        boolean isMockEnabled = false;
        try {
            AppOpsManager opsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            isMockEnabled = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION,
                    android.os.Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
        }
        return isMockEnabled;
    }

    //***************************************

    @Override
    public void onCreate() {
        super.onCreate();

        client_version = 0.001f * PackageCompat.getVersionCode(this);

        stracks_folder = getFilesDir();
        gps_folder = new File(stracks_folder, "gps");
        current_gps_file = new File( gps_folder, "current_track.gps");

        boolean service_restart = current_gps_file.exists();
        gps_player = new GpsPlayer( this);

        if( service_restart) log("onCreate (RESTART)");
        else log("onCreate");
        log("");

        //**** START NOTIFICATION ****

        log("start notification");

        // getSystemService with a class argument needs API 23 or above.
        notificationManager = getSystemService(NotificationManager.class);

        // From API 26 a notification must belong to a channel, so the channel is created before
        // the builder.
        if (Build.VERSION.SDK_INT < 26) {
            notificationBuilder = new Notification.Builder(this);
        } else {
            // this for >= API 26
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
        }
        notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);  // hidden on lockscreen
        notificationBuilder.setSmallIcon(R.drawable.play_white48);
        notificationBuilder.setOngoing(true);

        // The first notify fills the builder, and startForeground then posts a fresh build under
        // the same ID.
        notify("GPS Player",  "");
        startForeground(NOTIFICATION_ID, notificationBuilder.build());


        if( service_restart) {
            log("Service Restart");
        }

        log("onCreate finished");
        log("");
    }

    //******************************

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // These defaults apply for every missing extra; for example, a start with no "speed" plays
        // at 1.0x.
        String cmd = "";
        String fname = null;
        boolean skip_breaks = true;
        float map_speed = 1.0f;
        int start_at = 0;
        float accuracy = 5.0f;

        // With START_STICKY the system can restart the service with a null intent. cmd then stays
        // empty, so neither command branch runs.
        if( intent != null) {
            if( intent.hasExtra("cmd")) cmd = intent.getStringExtra("cmd");
            if( intent.hasExtra("skip")) skip_breaks = intent.getBooleanExtra("skip", true);
            if( intent.hasExtra("file")) fname = intent.getStringExtra("file");
            if( intent.hasExtra("speed")) map_speed = intent.getFloatExtra("speed", 1.0f);
            if( intent.hasExtra("start")) start_at = intent.getIntExtra("start", 0);
            if( intent.hasExtra("accuracy")) accuracy = intent.getFloatExtra("accuracy", 5.0f);
        }

        log("");
        log("onStartCommand "+current_time());
        log("command = "+cmd);
        log("fname  = "+fname);
        log("speed  = "+map_speed);
        log("start  = "+start_at);

        if( cmd.equals("play")) {
            if( !mockEnabled()) {
                showToast("Mock Location not enabled");
                stopSelf();
            } else {
                // "play" needs the "file" extra, because a null fname makes the File constructor
                // throw.
                File file = new File(fname);
                // Locale.US keeps a dot as the decimal mark; for example, a speed of 2.5 gives
                // "GPS Player  2.5 x".
                notify(String.format(Locale.US, "GPS Player  %.1f x",  map_speed), file.getName());
                // Sets the player's maximum break to 2000 ms; together with skip_breaks this
                // controls how pauses in the track are replayed.
                gps_player.setMaxBreak(2000L);
                gps_player.setSkipBreaks(skip_breaks);
                gps_player.setSpeed(map_speed);
                gps_player.setStart(start_at);
                gps_player.setAccuracy(accuracy);
                gps_player.start(file);
            }
        }

        if( cmd.equals("stop")) {
            if( gps_player != null) {
                gps_player.stop();
            }
            gps_player = null;
            // stopSelf leads to onDestroy, which skips the player because it is now null.
            stopSelf();
        }

        return START_STICKY;    // restart with NULL intent is needed and OK ....
    }


    //******************************

    @Override
    public void onDestroy() {
        log("onDestroy");
        // Stops playback before the notification is removed.
        if( gps_player != null) gps_player.stop();
        notificationManager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged (Configuration config) {
        log("onConfigurationChanged: "+config.toString());
        super.onConfigurationChanged(config);
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        log("onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        log("onLowMemory");
        super.onLowMemory();
    }

    //******************************

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind");
        // Returning null means clients cannot bind; the service is used only through start
        // intents.
        return null;
    }
}
