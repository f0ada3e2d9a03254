/*
 * Drives GpsService through Robolectric with the track.gpx resource copied into app storage,
 * collecting every GPS location the mock provider delivers. Tests advance the main looper clock to
 * let posted locations play. They then check positions, spacing and the notification, and stopping
 * by command, by notification button and when mock location is denied.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {

    Application app;
    File track;
    final List<Location> fixes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mock location is allowed through the AppOps shadow; the last test turns it back to
        // errored.
        allowMockLocation(AppOpsManager.MODE_ALLOWED);
        // Registered on the main looper with no throttling, so every location played is recorded
        // in order.
        app.getSystemService(LocationManager.class).requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0, 0, fixes::add, Looper.getMainLooper());
        track = new File(app.getFilesDir(), "track.gpx");
        try (InputStream in = getClass().getResourceAsStream("/track.gpx")) {
            Files.copy(in, track.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    void allowMockLocation(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Sends one play command with the given speed, start index and skip flag, plus accuracy 3 m,
     * which every location must carry.
     */
    ServiceController<GpsService> play(float speed, int start, boolean skip) {
        Intent intent = new Intent(app, GpsService.class).putExtra("cmd", "play")
                .putExtra("file", track.getPath()).putExtra("speed", speed)
                .putExtra("start", start).putExtra("skip", skip).putExtra("accuracy", 3.0f);
        return Robolectric.buildService(GpsService.class, intent).create().startCommand(0, 1);
    }

    void idle(int seconds) {
        // Runs everything posted within that many seconds of simulated time, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    long gapMillis(int i) {
        // Uses the elapsed-realtime stamps that GpsPlayer sets at play time, so the gap measures
        // playback spacing in ms.
        return (fixes.get(i).getElapsedRealtimeNanos() - fixes.get(i - 1).getElapsedRealtimeNanos()) / 1000000;
    }

    View notificationView() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(GpsService.NOTIFICATION_ID);
        FrameLayout parent = new FrameLayout(app);
        // Inflates the notification's RemoteViews to read its title and text.
        return notification.contentView.apply(app, parent);
    }

    @Test
    public void playsTrackAsGpsFixesAndStops() {
        ServiceController<GpsService> service = play(2.0f, 1, true);
        idle(60);

        // Starting at index 1 skips point 0, so four of the five points play.
        assertEquals(4, fixes.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(47.0005 + 0.0005 * i, fixes.get(i).getLatitude(), 1e-9);
            assertEquals(8.0, fixes.get(i).getLongitude(), 1e-9);
            assertEquals(401 + i, fixes.get(i).getAltitude(), 1e-9);
            assertEquals(3.0f, fixes.get(i).getAccuracy(), 0f);
        }
        // 5000 ms at speed 2 means 10 s between these points in the track. The middle gap is the
        // break between segments, cut to at most 2000 ms.
        assertEquals(5000, gapMillis(1));
        assertTrue(gapMillis(2) <= 2000);
        assertEquals(5000, gapMillis(3));
        assertEquals(fixes.get(3).getLatitude(), app.getSystemService(LocationManager.class)
                .getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude(), 1e-9);

        View view = notificationView();
        assertEquals("GPS Player  2.0 x", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("track.gpx", ((TextView) view.findViewById(R.id.notification_text)).getText().toString());

        service.withIntent(new Intent(app, GpsService.class).putExtra("cmd", "stop")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pauseIsKeptWithoutSkipAndStartIndexIsHonoured() {
        play(2.0f, 0, false);
        idle(120);
        assertEquals(5, fixes.size());
        assertEquals(47.0, fixes.get(0).getLatitude(), 1e-9);
        // Gap 3 here spans the same break as gap 2 above, now kept whole: 30000 ms at speed 2 is a
        // 60 s pause in the track.
        assertEquals(30000, gapMillis(3));
    }

    @Test
    public void notificationButtonStopsPlaybackAndService() {
        ServiceController<GpsService> service = play(1.0f, 0, true);
        idle(1);
        // After 1 s only the first point, which plays at once, has arrived.
        assertEquals(1, fixes.size());

        notificationView().findViewById(R.id.notification_button).performClick();
        // The button fires a started-service intent with the stop command, which is replayed into
        // the service by hand.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("stop", stop.getStringExtra("cmd"));
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // Two more minutes bring no further location, so stopping cancelled the pending posts, and
        // the notification is gone.
        idle(120);
        assertEquals(1, fixes.size());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void playIsRefusedWithoutMockLocation() {
        allowMockLocation(AppOpsManager.MODE_ERRORED);
        ServiceController<GpsService> service = play(1.0f, 0, true);
        idle(120);
        // With mock location refused, the service shows this toast, plays nothing and stops
        // itself.
        assertEquals("Mock Location not enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(fixes.isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
