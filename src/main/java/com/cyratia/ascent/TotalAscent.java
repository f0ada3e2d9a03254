/*
 * Holds the step sizes from which TrkReader picks its ascent threshold.
 */
package com.cyratia.ascent;

public class TotalAscent {

    /**
     * Height thresholds in metres: a change in altitude counts as ascent only from this size on.
     */
    public static final float[] ASCENT_EPS = {1.0f, 2.0f, 3.0f, 5.0f};
}
