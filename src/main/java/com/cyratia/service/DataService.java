/*
 * Keeps a foreground notification from creation on and writes GPS locations as text lines to a
 * file in app storage. Each command arrives as its own intent. One requests updates on the main
 * looper, one truncates the file and writes the name line, one switches recording on. Locations
 * arriving before recording is on are dropped.
 */
package com.cyratia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Foreground service that records GPS fixes, driven by the "cmd" extra: "connect" requests GPS
 * updates, "begin" creates gps/current_track.gps with the track name ("param1"), "start" appends
 * each later fix to it.
 */
public class DataService extends Service {

    static final int NOTIFICATION_ID = 9663;
    static final String CHANNEL_ID = "Data_Service_ID";

    File gps_folder;
    File current_gps_file;
    LocationManager locationManager;
    boolean recording = false;

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            if (!recording) return;
            // The file is reopened in append mode for each location and closed again, so every
            // line is written out before the callback returns. Locale.US keeps a decimal point:
            // time 1000 at 47.5, 8.25 and 400 m writes "1000 47.5000000 8.2500000 400.0".
            try (FileWriter writer = new FileWriter(current_gps_file, true)) {
                writer.write(String.format(Locale.US, "%d %.7f %.7f %.1f\n",
                        loc.getTime(), loc.getLatitude(), loc.getLongitude(), loc.getAltitude()));
            } catch (IOException e) {
                Log.v("DataService", "append: " + e);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        gps_folder = new File(getFilesDir(), "gps");
        current_gps_file = new File(gps_folder, "current_track.gps");
        locationManager = getSystemService(LocationManager.class);

        Notification.Builder builder;
        // Below API 26 there are no notification channels; from 26 on the channel must exist
        // before the builder uses its id.
        if (Build.VERSION.SDK_INT < 26) {
            builder = new Notification.Builder(this);
        } else {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Data Service", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        builder.setSmallIcon(R.drawable.play_white48);
        builder.setContentTitle("Data Service");
        builder.setOngoing(true);
        // Called in onCreate, so the service is in the foreground before any command is handled.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky restart delivers, or one without cmd becomes an empty command
        // that matches no branch.
        String cmd = intent != null && intent.hasExtra("cmd") ? intent.getStringExtra("cmd") : "";

        if (cmd.equals("connect")) {
            try {
                // Asks for at most one update per 1000 ms, with no minimum distance. Without
                // location permission the request throws and only a log line remains.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                        locationListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.v("DataService", "connect: " + e);
            }
        }
        if (cmd.equals("begin")) {
            gps_folder.mkdirs();
            // Opened without append, so each begin replaces the previous recording. A missing
            // param1 is written as "null".
            try (FileWriter writer = new FileWriter(current_gps_file)) {
                writer.write(intent.getStringExtra("param1") + "\n");
            } catch (IOException e) {
                Log.v("DataService", "begin: " + e);
            }
        }
        if (cmd.equals("start")) {
            recording = true;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
