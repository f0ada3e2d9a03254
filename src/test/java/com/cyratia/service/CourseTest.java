/*
 * Checks Course against the course.gpx resource under Robolectric: loading, totals and reversal,
 * then the index searches and the snapping of a location onto course segments. The helper
 * locations carry only latitude and longitude.
 */
package com.cyratia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CourseTest {

    Course course = new Course();

    @Before
    public void setUp() throws Exception {
        // Runs before every test on a fresh Course field, so reverse() in one test does not affect
        // the others.
        course.load(new File(getClass().getResource("/course.gpx").toURI()));
    }

    static Location loc(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        return loc;
    }

    /** The point a fraction f of the way from course point i to course point j. */
    Location between(int i, int j, double f) {
        Location a = course.getLocation(i), b = course.getLocation(j);
        return loc(a.getLatitude() + f * (b.getLatitude() - a.getLatitude()),
                a.getLongitude() + f * (b.getLongitude() - a.getLongitude()));
    }

    @Test
    public void loadsInterpolatesAndReverses() {
        assertEquals("Hill", course.getName());
        // Nine points over 200 m means eight steps of 25 m on average, each capped at 30 m by the
        // check below.
        assertEquals(9, course.size());
        for (int i = 1; i < course.size(); i++) {
            assertTrue(course.getLocation(i).getLatitude() > course.getLocation(i - 1).getLatitude());
            assertTrue(course.getLocation(i - 1).distanceTo(course.getLocation(i)) <= 30);
        }
        assertEquals(200, course.getTotalDistance(), 1);
        assertEquals(20, course.getTotalAscent(), 0.01);
        assertEquals(105, course.getLocation(1).getAltitude(), 0.01);
        assertEquals(115, course.getLocation(5).getAltitude(), 0.01);

        course.reverse();
        assertEquals(200, course.getTotalDistance(), 1);
        assertEquals(0, course.getDistance(0), 0);
        // 0.0018° of latitude is about 200 m, the course length. Latitudes rose before reversal,
        // so the northern end is now point 0.
        assertEquals(47.0018, course.getLocation(0).getLatitude(), 1e-9);
        assertEquals(20, course.getTotalAscent(), 0.01);
    }

    @Test
    public void findsClosestAndNextPoints() {
        assertEquals(4, course.find_closest_point(loc(47.0009, 8.0001)));
        // within r_dist ahead, then behind, then anywhere in the window up to crsIndex+crsRange
        assertEquals(6, course.find_next_point(course.getLocation(6), 3, 8, 5));
        assertEquals(1, course.find_next_point(course.getLocation(1), 3, 8, 5));
        assertEquals(8, course.find_next_point(course.getLocation(8), 0, 8, 5));
        assertEquals(8, course.find_next_point(loc(47.0030, 8.0), 0, 0, 5));

        assertEquals(2, course.find_next_point_by_dist(60, 0));
        assertEquals(2, course.find_next_point_by_dist(10, 3));
    }

    @Test
    public void findsPositionsOnSegments() {
        assertEquals(0, course.closest_segment_position(course.getLocation(2), 2).distanceTo(course.getLocation(2)), 0.01);
        assertEquals(-1, course.current_crs_p);
        Location end = course.closest_segment_position(course.getLocation(3), 2);
        assertEquals(3, course.current_crs_p);
        assertTrue(end.distanceTo(course.getLocation(3)) < 4);
        assertEquals(course.getLocation(8), course.closest_segment_position(loc(47.0, 8.0), 8));

        Location middle = between(7, 8, 0.5);
        assertTrue(course.find_closest_loc(middle, 7).distanceTo(middle) < 0.5);
        Location nearBest = between(4, 5, 1.0 / 6);
        // One sixth of the way from point 4 to 5 lies inside a segment, away from both ends, so
        // the search must find positions between points and not only the points themselves.
        assertTrue(course.find_closest_loc(nearBest, 4).distanceTo(nearBest) < 0.5);
    }
}
