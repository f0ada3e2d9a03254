/*
 * Computes the haversine distance on a sphere of the mean Earth radius; 0.001° of latitude comes
 * to about 111.2 m.
 */
package com.cyratia.share.geo;

public class Geometry {

    static final double EARTH_RADIUS = 6371008.8;  // mean radius in metres

    /**
     * Great-circle distance in metres between two points given in degrees, longitude first.
     */
    public static double polarDistance(double lng1, double lat1, double lng2, double lat2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dphi = phi2 - phi1;
        double dlambda = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dphi / 2) * Math.sin(dphi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dlambda / 2) * Math.sin(dlambda / 2);
        // The clamp keeps rounding from pushing asin's argument above 1, which would give NaN for
        // nearly antipodal points.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
