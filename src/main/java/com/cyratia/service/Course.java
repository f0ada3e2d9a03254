/*
 * Holds a route as an array of course points, each with a location, a distance from the first
 * point and the ascent up to it. load fills the array from a track file through TrkReader, adding
 * interpolated points so that long gaps are cut into short steps. reverse flips the route and
 * rebuilds distances and ascent. The find methods map a current position or distance to a point
 * index, and closest_segment_position also records progress in current_crs_p. Most accessors index
 * crs_points directly, so they need a loaded, non-empty course and throw after clear.
 */
package com.cyratia.service;

import android.location.Location;
import android.location.LocationManager;

import com.cyratia.ascent.TotalAscent;
import com.cyratia.gpx.TrkReader;
import com.cyratia.share.geo.Geometry;

import java.io.File;
import java.util.ArrayList;

class Course {

    String name;
    /**
     * Null until load runs and again after clear; every index-based method except getLocation
     * assumes it is set and in range.
     */
    CoursePoint[] crs_points;

    /**
     * Starts at -1 and is written only by closest_segment_position, which never resets it.
     */
    int current_crs_p = -1;


    /**
     * The name stays null until the track reader reports a track start during load.
     */
    Course() {
        name = null;
    }


    // get properties of a course point

    public int size() {
        return crs_points.length;
    }

    public String getName() {
        return name;
    }

    public Location getLocation(int idx) {
        // The only accessor with a bounds check: out-of-range indexes give null here, while
        // getDistance and getAscent throw.
        if( idx < 0 || idx >= crs_points.length) return null;
        return crs_points[idx].loc;
    }

    public double getDistance(int idx) {
        return crs_points[idx].dist;
    }

    public double getAscent(int idx) {
        return crs_points[idx].ascent;
    }

    public double getTotalDistance() {
        // Distances are measured from the first point, so the last point holds the route length;
        // an empty array throws here.
        return crs_points[crs_points.length-1].dist;
    }

    public double getTotalAscent() {
        return crs_points[crs_points.length-1].ascent;
    }


    public void clear() {
        crs_points = null;
    }

    /**
     * Rebuilds the running ascent with a noise filter. A step counts only against the last
     * accepted point: the horizontal gap must exceed the point's accuracy, and the height change
     * must reach eps. prev moves only when both hold, so small changes add up against the same
     * reference point. A step steeper than a grade of 0.5 still moves prev but adds nothing.
     * Example: from 0 m at altitude 100 to 20 m at altitude 112, the gap of 20 exceeds 5, but the
     * grade is 0.6, so if 12 m reaches eps the climb is dropped and the next step starts from this
     * point.
     */
    void recompute_ascent() {

        // The height threshold is taken from TotalAscent's table at index 2.
        double eps = TotalAscent.ASCENT_EPS[2];

        CoursePoint prev = crs_points[0];
        prev.ascent = 0;
        double ascent = 0;

        for( int idx = 1; idx < crs_points.length; idx++) {
            CoursePoint cur = crs_points[idx];

            double ds = cur.dist - prev.dist;
            double dh = cur.loc.getAltitude() - prev.loc.getAltitude();
            double sigma = cur.loc.getAccuracy();
            // The accuracy is raised to at least 5 m, so a point with zero accuracy, such as an
            // interpolated one, still needs more than 5 m of horizontal gap.
            if( sigma < 5.0F) sigma = 5.0F;

            boolean is_valid = ds > sigma;
            if( is_valid) {
                double grad = dh / ds;
                boolean above_eps = Math.abs(dh) >= eps;
                if( above_eps) {
                    boolean dont_skip = Math.abs(grad) < 0.5;
                    if( dont_skip) {
                        boolean is_ascent = dh > 0;
                        if( is_ascent) ascent += dh;
                    }
                    prev = cur;
                }
            }
            // Every point gets the running total, including points that were skipped by the
            // filter, so ascent never decreases along the array.
            cur.ascent = ascent;
        }
    }

    /**
     * Example: with a total of 1000 m, a point that was at 300 m becomes 700 m. Ascent is set to 0
     * and then recomputed with the filter, not taken from the file.
     */
    public void reverse() {
        double tot_dist = getTotalDistance();

        CoursePoint[] tmpPoints = crs_points;
        int sz = tmpPoints.length;
        crs_points = new CoursePoint[sz];
        for( int idx = 0; idx < sz; idx++) {
            CoursePoint cur = tmpPoints[sz - idx - 1];
            // New CoursePoint objects are made, but each one reuses the same Location object as
            // the old point.
            crs_points[idx] = new CoursePoint(cur.loc, tot_dist - cur.dist, 0);
        }
        recompute_ascent();
    }


    // Service: Load Course from stracks GPX file

    public void load(File file) {
        // Collects points in reading order; the anonymous reader callbacks append to it while
        // read() runs.
        final ArrayList<CoursePoint> points = new ArrayList<CoursePoint>();
        TrkReader trkReader = new TrkReader(file) {
            // Pauses between segments are ignored, so all segments are joined into one continuous
            // course.
            public void handle_break(int segment_no, long pause_in_msec) {
            }
            public boolean handle_track_begin(int seg_no, String trkname) {
                // Set name of Course
                Course.this.name = trkname;
                // Each track start overwrites the name, and returning true lets reading go on.
                return true;
            }
            public boolean handle_trackpoint(int seg_no, Location loc, double dist, double pace, double ascent, int grade_colour, int pace_colour, int colour4, int colour5) {
                if( points.size() == 0) {
                    points.add(new CoursePoint(loc, dist, ascent));
                } else {
                    CoursePoint prev = points.get(points.size() - 1);
                    // interpolate between previous coursepoint and current point
                    int npts = (int)((dist - prev.dist)/30.0 + 1.0);  // one point per 30 m
                    double dlng = (loc.getLongitude() - prev.loc.getLongitude()) / npts;
                    double dlat = (loc.getLatitude() - prev.loc.getLatitude()) / npts;
                    double dist_incr = (dist - prev.dist) / npts;
                    // Ascent is spread evenly over the pieces, just like distance and position.
                    double dist_ascent = (ascent - prev.ascent) / npts;
                    for(int i = 1; i < npts; i++) {
                        // Interpolated locations have only longitude, latitude and altitude set.
                        Location interpolLoc = new Location(LocationManager.GPS_PROVIDER);
                        interpolLoc.setLongitude(prev.loc.getLongitude() + i * dlng);
                        interpolLoc.setLatitude(prev.loc.getLatitude() + i * dlat);
                        // Position and altitude are linear between the two points.
                        interpolLoc.setAltitude(prev.loc.getAltitude() + i * (loc.getAltitude() - prev.loc.getAltitude()) / npts);
                        points.add(new CoursePoint(interpolLoc, prev.dist + i * dist_incr, prev.ascent + i * dist_ascent));
                    }
                    points.add(new CoursePoint(loc, dist, ascent));
                }
                return true;
            }
        };
        trkReader.read();
        crs_points = new CoursePoint[points.size()];
        // Copies the list into an array of exactly the right size, replacing any earlier course.
        crs_points = points.toArray(crs_points);
    }

    /**
     * Does a linear scan of the whole course. It returns -1 for an empty course, and on a tie it
     * keeps the earlier index.
     */
    public int find_closest_point(Location myloc) {
        int ibest = -1;
        double dist, dist_best = Double.MAX_VALUE;

        for( int i = 0; i < crs_points.length; i++) {
            dist = crs_points[i].loc.distanceTo(myloc);
            if( dist < dist_best) {
                dist_best = dist;
                ibest = i;
            }
        }
        return ibest;
    }

    /**
     * Searches in three stages and stops at the first hit within r_dist. First it checks crsIndex
     * and the next four points, then the four points before crsIndex. Last, it scans a window of
     * crsRange points on each side, or the whole course when crsRange is 0 or less. If no point in
     * the window is within r_dist, it returns the nearest point in the window. Example: crsIndex
     * 10 and crsRange 20 scan indexes 0 to 30.
     */
    public int find_next_point(final Location curPos, int crsIndex, int crsRange, double r_dist) {

        // check next Points
        if(crsIndex < 0) crsIndex = 0;

        int nextIndex = -1;
        for( int jj = 0; jj < 5; jj++) {
            int tmpIndex = crsIndex + jj;
            // Indexes past the end are skipped, so near the end fewer than five points are tried.
            if( tmpIndex < crs_points.length) {
                Location crsLoc = crs_points[tmpIndex].loc;
                double tmpDist = curPos.distanceTo(crsLoc);
                if( tmpDist < r_dist) {
                    nextIndex = tmpIndex;
                    break;
                }
            }
        }
        if( nextIndex != -1) return nextIndex;

        // check previous Points
        for( int jj = 1; jj < 5; jj++) {
            int tmpIndex = crsIndex - jj;
            // Stops at index 0, so near the start fewer than four earlier points are tried.
            if( tmpIndex >= 0) {
                Location validLoc = crs_points[tmpIndex].loc;
                double tmpDist = curPos.distanceTo(validLoc);
                if( tmpDist < r_dist) {
                    nextIndex = tmpIndex;
                    break;
                }
            }
        }
        if( nextIndex != -1) return nextIndex;

        // find closest point
        double mindist = Double.MAX_VALUE;
        int i0 = 0;
        int i1 = crs_points.length;

        if( crsRange > 0) {
            i0 = crsIndex - crsRange;
            if( i0 < 0) i0 = 0;
            i1 = crsIndex + crsRange + 1;
            // i1 is exclusive, so the window ends at crsIndex+crsRange.
            if( i1 > crs_points.length) i1 = crs_points.length;
        }

        // The result is -1 only when the window is empty.
        for(int i = i0; i < i1; i++) {
            Location crsLoc = crs_points[i].loc;
            double tmpDist = curPos.distanceTo(crsLoc);
            if( tmpDist < r_dist) {
                return i;
            }
            if( tmpDist < mindist) {
                mindist = tmpDist;
                nextIndex = i;
            }
        }
        return nextIndex;
    }

    /**
     * Returns the last index from crsIndex onward whose distance is at most dist, which assumes
     * distances grow along the array. Example: with distances 0, 30 and 60, a dist of 45 and
     * crsIndex 0 stop the loop at 2 and return 1. If dist is below the distance at crsIndex, the
     * result is crsIndex-1, which can be -1.
     */
    public int find_next_point_by_dist(double dist, int crsIndex) {
        if( crsIndex < 0) crsIndex = 0;

        int i = crsIndex;
        while( i < crs_points.length && dist >= getDistance(i)) i++;
        i--;
        return i;
    }

    //---------------------------------------

    Location find_closest_loc(Location myLocation, int crsIndex) {

        // The result starts at the course point itself and holds only longitude and latitude.
        // bestDist is shared by both directions, so the +1 side must beat the best found on the -1
        // side.
        Location bestLoc = crs_points[crsIndex].loc;
        double bestDist = myLocation.distanceTo(bestLoc);
        Location closestLoc = new Location(LocationManager.GPS_PROVIDER);
        closestLoc.setLongitude(bestLoc.getLongitude());
        closestLoc.setLatitude(bestLoc.getLatitude());

        // Takes off = -1 and then +1, which are the previous and next neighbours.
        for( int off = -1; off <= 1; off += 2) {

            int i = crsIndex + off;
            // A neighbour must lie in 0..length-1.
            if( i < 0 || i >= crs_points.length) continue;

            Location nextLoc  = getLocation(i);
            Location prevLoc = bestLoc;

            // Samples are taken about every 5 m toward the neighbour. The loop stops at the first
            // sample that is not closer. Example: 23 m gives ngap 4, a step of 1/5 segment, and
            // tested samples at 1/5, 2/5, 3/5 and 4/5.
            int ngap = (int)(prevLoc.distanceTo(nextLoc)/5);
            double delta_lng = (nextLoc.getLongitude() - prevLoc.getLongitude()) / (ngap+1);
            double delta_lat = (nextLoc.getLatitude() - prevLoc.getLatitude()) / (ngap+1);
            double lng = prevLoc.getLongitude();
            double lat = prevLoc.getLatitude();
            while(ngap-- > 0) {
                lng = lng + delta_lng;
                lat = lat + delta_lat;
                double dist = Geometry.polarDistance( myLocation.getLongitude(), myLocation.getLatitude(), lng, lat);
                // This assumes the distance falls and then rises along the segment, so the first
                // sample that gets no closer ends the walk in this direction.
                if( dist < bestDist) {
                    bestDist = dist;
                    closestLoc.setLongitude(lng);
                    closestLoc.setLatitude(lat);
                } else break;
            }
        }
        return closestLoc;
    }

    /**
     * Samples the segment from point idx to point idx+1 in steps of about 4 m. The samples start
     * at point idx and do not include point idx+1. Example: a 10 m segment gives ngap 3, with
     * samples at 0, 1/3 and 2/3 of the way. It needs idx ≥ 0, and when idx is the last point it
     * returns that point's own location object.
     */
    Location closest_segment_position(Location curPos, int idx) {

        // After the increment, idx names the far end of the segment.
        idx++;
        Location prvLoc = crs_points[idx-1].loc;
        if( idx >= crs_points.length) return prvLoc;
        Location nxtLoc = crs_points[idx].loc;

        double segdist = 4.0;  // step between sampled positions is approx 4 meter

        int ngap = (int)( (prvLoc.distanceTo(nxtLoc)/segdist)+1 );
        double delta_lng = (nxtLoc.getLongitude() - prvLoc.getLongitude()) / ngap;
        double delta_lat = (nxtLoc.getLatitude() - prvLoc.getLatitude()) / ngap;

        double lng, lat, dist;
        double dist0 = Double.MAX_VALUE;
        Location segLoc = new Location(LocationManager.GPS_PROVIDER);
        for( int i = 0; i < ngap; i++) {
            lng = prvLoc.getLongitude() + i * delta_lng;
            lat = prvLoc.getLatitude() + i * delta_lat;
            dist = Geometry.polarDistance( curPos.getLongitude(), curPos.getLatitude(), lng, lat);
            if( dist < dist0) {
                dist0 = dist;
                segLoc.setLongitude(lng);
                segLoc.setLatitude(lat);
                // dist0 only decreases, so this line runs only when the last sample is the overall
                // best. The course is then counted as reaching point idx.
                if( i == ngap-1) current_crs_p = idx;
            }
        }
        return segLoc;
    }

    // SERVICE: dummy writeLog
    public void writeLog(String message) {
    }

    //***************************************************

    class CoursePoint {
        /**
         * The reader's location object, or a new interpolated one; reverse shares these objects
         * between courses.
         */
        Location loc;
        double dist;   // distance (in m.) from first point
        double ascent; // total ascent up to that point (in m.)

        /**
         * Leaves loc null and both numbers at 0.
         */
        CoursePoint() {}

        CoursePoint(Location pos, double di, double asc) {
            loc = pos;
            dist = di;
            ascent = asc;
        }
    }

}
