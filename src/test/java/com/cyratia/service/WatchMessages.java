/*
 * Feeds watch messages to ListenerService under Robolectric and prints what the app does in reply.
 * One fake watch is registered with ShadowWearable. Each text from the messages property arrives
 * as a data-path message from that watch, and every service start that follows is delivered to a
 * single DataService. Afterwards a GPS fix is simulated, and the watch's received messages, the
 * broadcasts and the track file are printed.
 */
package com.cyratia.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cyratia.stubs.ShadowWearable;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The start of the watch messages, not a test: does the part of Android, Play Services and a
 * connected watch to deliver messages to ListenerService under Robolectric, and prints the result.
 * mvn test -Dtest=WatchMessages -Dmessages=STATUS,START,STATUS,hello
 */
@RunWith(RobolectricTestRunner.class)
public class WatchMessages {

    @Test
    public void deliver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowWearable.Watch watch = new ShadowWearable.Watch("watch");
        ShadowWearable.watches.add(watch);
        // The service is only created, never started. Messages reach it by calling
        // onMessageReceived directly.
        ListenerService listener = Robolectric.buildService(ListenerService.class).create().get();
        ServiceController<DataService> data = null;

        // Texts cannot contain commas, since the property is split on them.
        for (String text : System.getProperty("messages", "STATUS,START,STATUS,hello").split(",")) {
            System.out.println("watch sends: " + text);
            listener.onMessageReceived(new MessageEvent() {
                public int getRequestId() { return 0; }
                public String getPath() { return Sender.DATA_PATH; }
                public byte[] getData() { return text.getBytes(); }
                public String getSourceNodeId() { return watch.getId(); }
            });
            // Waits in real time, since that work is not on the main looper. Intents that come
            // later show up after the next message, or never after the last one.
            Thread.sleep(1500);  // the service answers and starts DataService on worker threads

            // Each call removes the intent it returns, so this loop drains the starts queued by
            // the last message.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("DataService cmd: " + intent.getStringExtra("cmd"));
                // The first start builds the one DataService and makes ActivityManager list it as
                // running. Later starts go to the same instance.
                if (data == null) {
                    data = Robolectric.buildService(DataService.class, intent).create();
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new ComponentName(app, DataService.class);
                    shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
                }
                data.withIntent(intent).startCommand(0, 1);
            }
        }

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.0);
        fix.setLongitude(8.0);
        fix.setTime(System.currentTimeMillis());
        // Listeners registered on the main looper get the fix when that looper is next idled.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("watch received: " + watch.received);
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            System.out.println("broadcast: " + broadcast.getAction() + " " + broadcast.getStringExtra("message"));
        // Printed as lines if the file exists under the app's files directory, else "none".
        File track = new File(app.getFilesDir(), "gps/current_track.gps");
        System.out.println("track file: " + (track.exists() ? Files.readAllLines(track.toPath()) : "none"));
    }
}
