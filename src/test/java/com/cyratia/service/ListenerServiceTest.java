/*
 * Exercises ListenerService with wearable messages fed in directly and a shadowed Wearable API
 * whose watches record what is sent to them. It checks four things: START starts DataService with
 * connect, begin and start in that order, and the recorded file gets the name and location lines.
 * STATUS replies follow the file and the running-service list. Replies reach every watch, or are
 * dropped without error when there is none. Other messages are broadcast and logged.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import com.cyratia.stubs.ShadowWearable.Watch;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {

    Application app;
    ListenerService listener;
    Watch watch = new Watch("A");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The watch list is static, so each test resets it to the single watch A before building
        // the listener.
        ShadowWearable.watches.clear();
        ShadowWearable.watches.add(watch);
        listener = Robolectric.buildService(ListenerService.class).create().get();
    }

    static MessageEvent message(String path, String text) {
        // Only the four interface methods are implemented; the source node is always watch A.
        return new MessageEvent() {
            public int getRequestId() { return 0; }
            public String getPath() { return path; }
            public byte[] getData() { return text.getBytes(); }
            public String getSourceNodeId() { return "A"; }
        };
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, because replies and service starts arrive
        // later. It then asserts once more, so a time-out fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    String status() throws InterruptedException {
        // Clears earlier replies, so the first entry is the answer to this STATUS.
        watch.received.clear();
        listener.onMessageReceived(message(Sender.DATA_PATH, "STATUS"));
        waitFor(() -> !watch.received.isEmpty());
        return watch.received.get(0);
    }

    void listDataServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DataService.class);
        // Sets the running-services list that the ActivityManager shadow reports, which decides
        // whether DataService counts as running.
        shadowOf(app.getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    List<String> broadcasts() {
        List<String> texts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (ListenerService.WEARABLE_MESSAGE.equals(intent.getAction())) texts.add(intent.getStringExtra("message"));
        return texts;
    }

    @Test
    public void startRecordsTrackAndStatusFollowsIt() throws Exception {
        // The expected first line of the track file: the current time to the minute, as sent with
        // begin.
        String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm").format(new Date());
        listDataServiceRunning(true);
        listener = Robolectric.buildService(ListenerService.class).create().get();
        listDataServiceRunning(false); // stopped after the listener was created
        listener.onMessageReceived(message(Sender.DATA_PATH, "START"));
        waitFor(() -> shadowOf(app).getAllStartedServices().size() == 3);

        ServiceController<DataService> data = null;
        List<String> cmds = new ArrayList<>();
        // Replays the captured intents into one DataService instance, created from the first one,
        // in the order they were started.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            assertEquals(DataService.class.getName(), intent.getComponent().getClassName());
            cmds.add(intent.getStringExtra("cmd"));
            if (data == null) data = Robolectric.buildService(DataService.class, intent).create();
            data.withIntent(intent).startCommand(0, cmds.size());
        }
        assertEquals(Arrays.asList("connect", "begin", "start"), cmds);
        listDataServiceRunning(true);

        File track = new File(app.getFilesDir(), "gps/current_track.gps");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5);
        fix.setLongitude(8.25);
        fix.setAltitude(400);
        fix.setTime(1000);
        // The location reaches DataService's listener only once the main looper runs, since it was
        // registered there.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(name, "1000 47.5000000 8.2500000 400.0"), Files.readAllLines(track.toPath()));

        // With the service listed as running, STATUS reports recording while the track file exists
        // and running once it is deleted.
        assertEquals("/message_path: STATUS: recording", status());
        assertTrue(track.delete());
        assertEquals("/message_path: STATUS: running", status());
    }

    @Test
    public void statusGoesToEveryWatchOrIsDropped() throws Exception {
        Watch second = new Watch("B");
        ShadowWearable.watches.add(second);
        listener = Robolectric.buildService(ListenerService.class).create().get();
        // This test sets no running list, so the service counts as stopped; watch B gets the same
        // reply.
        assertEquals("/message_path: STATUS: stopped", status());
        waitFor(() -> second.received.contains("/message_path: STATUS: stopped"));

        ShadowWearable.watches.clear();
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        // Collects exceptions from any other thread, so a failure while replying to no watch fails
        // the check below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        listener = Robolectric.buildService(ListenerService.class).create().get();
        listener.onMessageReceived(message(Sender.DATA_PATH, "STATUS"));
        Thread.sleep(500);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue(errors.isEmpty());
        assertTrue(watch.received.size() == 1 && second.received.size() == 1);
    }

    @Test
    public void messagesButStatusAreBroadcastAndLogged() throws Exception {
        listener.onMessageReceived(message(Sender.DATA_PATH, "hello"));
        listener.onMessageReceived(message(Sender.DATA_PATH, "START"));
        listener.onMessageReceived(message("/other_path", "STATUS"));
        listener.onMessageReceived(message("/other_path", "other"));
        // STATUS on DATA_PATH is the only one of these messages not broadcast, and messages on
        // other paths are not broadcast either. START still starts the three service commands.
        assertEquals(Arrays.asList("hello", "START"), broadcasts());
        waitFor(() -> shadowOf(app).getAllStartedServices().size() == 3);
        assertTrue(watch.received.isEmpty());

        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "log/listener_log.txt").toPath()));
        // The log keeps the text of data messages and the path of other ones.
        assertTrue(log.contains("msg =  hello") && log.contains("msg =  START") && log.contains("path = /other_path"));
    }
}
