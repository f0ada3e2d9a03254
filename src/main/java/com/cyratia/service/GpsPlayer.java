/*
 * Turns a recorded track into live mock GPS locations. start() reads all points with a TrkReader
 * into parallel lists of points and waits, registers the GPS test provider, and posts one play()
 * per point at an absolute uptime. play() copies the position onto a fresh location stamped with
 * the present time. All posts share this object as token, which stop() uses to cancel them before
 * removing the provider.
 */
package com.cyratia.service;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import com.cyratia.gpx.TrkReader;

import java.io.File;
import java.util.ArrayList;

/**
 * Replays a GPX track as fixes of the GPS test provider. The fixes are posted on the service's
 * main looper handler, so stop() drops those still pending.
 */
class GpsPlayer {

    GpsService service;
    LocationManager locationManager;
    boolean playing = false;

    /**
     * Defaults: pauses after breaks are cut to 2000 ms, and playback runs at real time from the
     * first point with 5 m accuracy.
     */
    long max_break = 2000L;
    boolean skip_breaks = true;
    float speed = 1.0f;
    int start_at = 0;
    float accuracy = 5.0f;

    GpsPlayer(GpsService service) {
        this.service = service;
        locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    void setMaxBreak(long msec) { max_break = msec; }
    void setSkipBreaks(boolean skip) { skip_breaks = skip; }
    void setSpeed(float speed) { this.speed = speed; }
    void setStart(int idx) { start_at = idx; }
    void setAccuracy(float accuracy) { this.accuracy = accuracy; }

    /**
     * Reads the track and schedules its points from index start_at on. The wait before a point is
     * the time since the one before, divided by speed; a pause between segments is cut to
     * max_break when breaks are skipped.
     */
    void start(File file) {
        stop();
        final ArrayList<Location> points = new ArrayList<>();
        final ArrayList<Long> waits = new ArrayList<>();
        new TrkReader(file) {
            boolean after_break = false;

            public boolean handle_track_begin(int seg_no, String trkname) {
                return true;
            }

            public void handle_break(int segment_no, long pause_in_msec) {
                after_break = true;
            }

            public boolean handle_trackpoint(int seg_no, Location loc, double dist, double pace, double ascent, int grade_colour, int pace_colour, int colour4, int colour5) {
                // The track time gap shrinks by speed: 10 s at speed 2 waits 5000 ms. Untimed
                // points have time 0, so consecutive ones wait 0.
                long wait = points.isEmpty() ? 0 : (long) ((loc.getTime() - points.get(points.size() - 1).getTime()) / speed);
                // Only the first point after a segment break is clamped. For example, a 60 s pause
                // at speed 2 becomes 30000 ms, then 2000 ms.
                if (after_break && skip_breaks && wait > max_break) wait = max_break;
                after_break = false;
                points.add(loc);
                // Times that go backwards give 0, so the posts stay in track order.
                waits.add(Math.max(wait, 0));
                return true;
            }
        }.read();

        try {
            // Throws a SecurityException when the app may not mock locations. Nothing is then
            // posted and playing stays false.
            locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, true, false, false,
                    true, true, true, Criteria.POWER_HIGH, Criteria.ACCURACY_FINE);
            locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.v("GpsPlayer", "start: " + e);
            return;
        }
        playing = true;

        // postAtTime compares against uptimeMillis, so the times accumulate on that clock.
        long at = SystemClock.uptimeMillis();
        for (int i = Math.max(start_at, 0); i < points.size(); i++) {
            // The start point plays at once and each later one after its own wait. With start_at
            // 1, point 1 plays at once and point 2 waits[2] later.
            if (i > start_at) at += waits.get(i);
            final Location point = points.get(i);
            service.handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    play(point);
                }
            }, this, at);
        }
    }

    void play(Location point) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(point.getLatitude());
        fix.setLongitude(point.getLongitude());
        fix.setAltitude(point.getAltitude());
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, fix);
    }

    void stop() {
        service.handler.removeCallbacksAndMessages(this);
        // Pending posts are cleared in every case, but the provider is removed only when start()
        // added it.
        if (!playing) return;
        playing = false;
        try {
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.v("GpsPlayer", "stop: " + e);
        }
    }
}
