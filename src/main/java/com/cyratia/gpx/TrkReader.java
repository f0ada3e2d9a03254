/*
 * Streams a GPX file through an XML pull parser and turns every trkpt into a Location that goes to
 * the subclass with running totals. Text is kept per element and read at its end tag, so ele and
 * time land on the open point before the trkpt end tag hands it on. Distance, segment numbers and
 * the previous point carry across segment and track boundaries, so distance includes the jump
 * between segments.
 */
package com.cyratia.gpx;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.util.Xml;

import com.cyratia.ascent.TotalAscent;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Instant;

/**
 * Reads the tracks of a GPX file and hands them on point by point. Distance and ascent are
 * cumulative over the whole file; a callback that returns false ends the reading.
 */
public abstract class TrkReader {

    File file;

    public TrkReader(File file) {
        this.file = file;
    }

    /** Called once per track, before its first point. */
    public abstract boolean handle_track_begin(int seg_no, String trkname);

    /**
     * dist: metres from the first point; pace: s/km over the last step, 0 without times;
     * ascent: metres climbed so far. No colours are computed: they are 0.
     */
    public abstract boolean handle_trackpoint(int seg_no, Location loc, double dist, double pace, double ascent, int grade_colour, int pace_colour, int colour4, int colour5);

    /** Called before the first point of each segment after the first, with the time since the last point. */
    public abstract void handle_break(int segment_no, long pause_in_msec);

    /**
     * Any exception ends the reading and is only logged: a missing lat or lon, an unparseable
     * number or time, I/O, or a callback. Points handed on before it stay handed on.
     */
    public void read() {
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            parse(parser);
        } catch (Exception e) {
            Log.v("TrkReader", "read " + file + ": " + e);
        }
    }

    void parse(XmlPullParser parser) throws Exception {
        // Index 2 picks 3.0 m, so a rise must reach 3 m above the reference altitude to count.
        float eps = TotalAscent.ASCENT_EPS[2];
        int seg_no = -1;
        boolean in_trk = false;
        boolean track_begun = false;
        boolean seg_first = false;
        String trkname = null;
        String text = "";
        Location pt = null;
        Location prev = null;
        double dist = 0;
        double ascent = 0;
        double ref_alt = Double.NaN;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.TEXT) {
                text = parser.getText().trim();
            } else if (event == XmlPullParser.START_TAG) {
                text = "";
                if (tag.equals("trk")) {
                    in_trk = true;
                    track_begun = false;
                    trkname = null;
                } else if (tag.equals("trkseg") && in_trk) {
                    seg_no++;
                    seg_first = true;
                    // Only the first segment of each track announces the track, with that
                    // segment's file-wide number. False stops parsing at once.
                    if (!track_begun && !handle_track_begin(seg_no, trkname)) return;
                    track_begun = true;
                } else if (tag.equals("trkpt") && seg_no >= 0) {
                    pt = new Location(LocationManager.GPS_PROVIDER);
                    pt.setLatitude(Double.parseDouble(parser.getAttributeValue(null, "lat")));
                    pt.setLongitude(Double.parseDouble(parser.getAttributeValue(null, "lon")));
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (tag.equals("trk")) {
                    in_trk = false;
                } else if (tag.equals("name") && in_trk && pt == null && !track_begun) {
                    trkname = text;
                } else if (tag.equals("ele") && pt != null) {
                    pt.setAltitude(Double.parseDouble(text));
                } else if (tag.equals("time") && pt != null) {
                    pt.setTime(Instant.parse(text).toEpochMilli());
                } else if (tag.equals("trkpt") && pt != null) {
                    double pace = 0;
                    if (prev != null) {
                        double step = prev.distanceTo(pt);
                        dist += step;
                        // Milliseconds per metre equals seconds per kilometre: 5000 ms over 20 m
                        // gives 250. Points without a time keep time 0 and pace 0, and a zero step
                        // is skipped so there is no division by zero.
                        if (step > 0 && pt.getTime() > 0 && prev.getTime() > 0) pace = (pt.getTime() - prev.getTime()) / step;
                        // Fires on the first point of every segment but the file's first, also
                        // across tracks. The pause is the plain difference of the two point times.
                        if (seg_first && seg_no > 0) handle_break(seg_no, pt.getTime() - prev.getTime());
                    }
                    // Rises count from the lowest altitude since the last counted rise, once they
                    // reach eps.
                    double alt = pt.getAltitude();
                    // A drop lowers the reference, so with eps 3 the altitudes 100, 102, 104, 103
                    // add 4 m at 104 and leave the reference at 103.
                    if (Double.isNaN(ref_alt) || alt < ref_alt) ref_alt = alt;
                    else if (alt - ref_alt >= eps) {
                        ascent += alt - ref_alt;
                        ref_alt = alt;
                    }
                    seg_first = false;
                    if (!handle_trackpoint(seg_no, pt, dist, pace, ascent, 0, 0, 0, 0)) return;
                    // prev moves on only after the callback accepted the point. Resetting pt makes
                    // ele and time tags outside a trkpt ignored.
                    prev = pt;
                    pt = null;
                }
            }
        }
    }
}
