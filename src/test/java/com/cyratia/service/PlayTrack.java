/*
 * Plays a GPX track through GpsService under Robolectric and prints each fix it produces. The
 * mock-location app-op and a main-looper GPS listener are set up before the play command. The
 * posted notification is then printed, and a simulated day of main-looper time lets playback run
 * before the stop command.
 */
package com.cyratia.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;

/**
 * The start of the GPS player, not a test: does Android's part to run GpsService under
 * Robolectric and prints what it does.
 * mvn test -Dtest=PlayTrack -Dfile=src/test/resources/track.gpx -Dspeed=2
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTrack {

    @Test
    public void play() {
        Application app = RuntimeEnvironment.getApplication();
        // The user has chosen this app as the mock location app.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Fix times are printed relative to this. idleFor advances this clock, so they are
        // simulated seconds, not wall time.
        long t0 = SystemClock.elapsedRealtime();
        // Zero minimum time and distance pass every fix on, and the callback runs only while the
        // main looper is idled.
        app.getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                fix -> System.out.printf("fix at %6.1f s: lat %.6f lon %.6f alt %.1f m accuracy %.1f m%n",
                        (SystemClock.elapsedRealtime() - t0) / 1000.0, fix.getLatitude(), fix.getLongitude(),
                        fix.getAltitude(), fix.getAccuracy()), Looper.getMainLooper());

        // Missing properties fall back to the sample track and speed 1. A non-numeric speed throws
        // NumberFormatException.
        Intent play = new Intent(app, GpsService.class).putExtra("cmd", "play")
                .putExtra("file", new File(System.getProperty("file", "src/test/resources/track.gpx")).getAbsolutePath())
                .putExtra("speed", Float.parseFloat(System.getProperty("speed", "1")));
        ServiceController<GpsService> service = Robolectric.buildService(GpsService.class, play).create().startCommand(0, 1);
        // Throws if the play command posted no notification under NOTIFICATION_ID, or if that
        // notification has no custom content view.
        View notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(GpsService.NOTIFICATION_ID).contentView.apply(app, new FrameLayout(app));
        System.out.println("notification: " + ((TextView) notification.findViewById(R.id.notification_title)).getText()
                + " | " + ((TextView) notification.findViewById(R.id.notification_text)).getText());

        // Runs every task due within one simulated day, so the track plays out if it fits in a day
        // at this speed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));

        service.withIntent(new Intent(app, GpsService.class).putExtra("cmd", "stop")).startCommand(0, 2);
        // The service is destroyed, and "stopped" printed, only if it stopped itself on the stop
        // command.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            System.out.println("stopped");
        }
    }
}
