/*
 * Collects a series of durations, drops values that are out of range or look like artefacts, and
 * keeps running statistics on the rest. add is the entry point: it records each in-range value in
 * a raw ring buffer, rejects values that stray too far from the recent average, and appends the
 * others to rr_vector, updating min, max, sum, SDNN, RMSSD, pNN50 and a histogram of duration
 * bins. shift removes the oldest value and undoes its effect on that same state, so the two can
 * run a sliding window. The histogram feeds findTableMaxValue and stress_index, and write and
 * writeRaw dump the accepted and raw series as text.
 */
package com.cyratia.share1.ant;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class RRVector {

    int[] rr_vector;
    int rr_num;

    int[] raw_vector;
    int raw_num;
    
    /**
     * Width of one histogram bin; duration d is counted in table[d / bin_width].
     */
    int bin_width = 6;
    /**
     * table_sz = max_duration / bin_width + 1, so max_duration itself gets a bin. Example: 2400 /
     * 6 + 1 = 401 bins, indices 0 to 400.
     */
    int table_sz;
    int[] table;

    int max_duration = 2400;
    int min_duration = 200;

    /**
     * Bounds of the occupied bins; clear sets them to table.length and -1 so the first add
     * replaces both.
     */
    int table_max_i;
    int table_min_i;

    float rr_sum;
    float rr_avg;
    float sdnn;
    float pnn50;
    float rmssd;

    /**
     * rr_min of 0 means no value yet; add treats it as unset.
     */
    int rr_min;
    int rr_max;

    /**
     * Largest allowed relative deviation from the recent average; values up to 0.01, including the
     * default 0, turn the filter off.
     */
    float artefact_filter;
    int artefacts;    
    int artefact_avg_interval = 5;

    //////////////////////////////////////////////////////////////////////

    public RRVector(int size, int min_dur, int max_dur, int tbl_bw) {

        rr_vector  = new int[size];
        raw_vector = new int[size];

        min_duration = min_dur;
        max_duration = max_dur;
        bin_width = tbl_bw;

        table_sz = max_duration / bin_width + 1;
        table = new int[table_sz];

        clear();

        //////////////////////////////

        writeLog("RRVector");
        writeLog("vector_size  = " + size);
        writeLog("min_duration = " + min_duration);
        writeLog("max_duration = " + max_duration);
        writeLog("bin_width = " + bin_width);
        writeLog("table_sz  = " + table_sz);
    }

    /**
     * Resets counts, extremes, statistics and histogram; raw_vector is emptied through raw_num as
     * well.
     */
    public void clear() {

        rr_num = 0;

        rr_min = 0;
        rr_max = 0;
        rr_sum = 0f;

        raw_num = 0;

        for (int i=0; i<table_sz; i++)
            table[i] = 0;

        table_min_i = table.length;
        table_max_i = -1;

        sdnn  = 0;
        pnn50 = 0;
        rmssd = 0;

        artefacts = 0;
    }

    public void setBinWidth(int bin_width) {

        // Changing the width invalidates every bin, so the table is rebuilt and all collected data
        // is cleared, not just the histogram.
        this.bin_width = bin_width;

        table_sz = max_duration / bin_width + 1;
        table = new int[table_sz];

        clear();
    }

    public void setArtefactFilter(float f) {
        artefact_filter = f;
    }

    public void update_statistics() {

        if (rr_num < 2) {

            rmssd = 0;
            pnn50 = 0;

            sdnn  = 0;

            return;
        }

        // This local shadows the rr_avg field, which stays unassigned.
        float rr_avg = rr_sum/rr_num;
        double rmssd_sum  = 0.0;
        double sdnn_sum = 0.0;
        float nn50 = 0f;
        double rr_diff;

        for (int i=0; i<rr_num; i++) {
            rr_diff = rr_vector[i]-rr_avg;
            sdnn_sum += rr_diff*rr_diff;
        }

        // SDNN divides by n, giving the population standard deviation.
        sdnn  = (float) Math.sqrt(sdnn_sum/rr_num);

        for (int i=1; i<rr_num; i++) {
            rr_diff = rr_vector[i]-rr_vector[i-1];
            // Example: values 800, 860, 870 give successive differences 60 and 10, so pnn50 = 50
            // and rmssd = sqrt((3600 + 100) / 2) ≈ 43.0.
            if (Math.abs(rr_diff) > 50) nn50++;
            rmssd_sum += rr_diff*rr_diff;
        }

        rmssd = (float) Math.sqrt(rmssd_sum/(rr_num-1));
        pnn50 = 100f * nn50 / (rr_num-1);
    }

    public void add(int duration) {

        // Out-of-range values are dropped before anything is recorded, even in the raw buffer.
        if (duration < min_duration) return;

        if (duration > max_duration) return;

        // The raw buffer keeps every in-range value, artefacts included, overwriting the oldest
        // once full.
        raw_vector[raw_num % raw_vector.length] = duration;
        raw_num++;

        if (artefact_filter > 0.01 && rr_num >= artefact_avg_interval) {

            float a = slidingAvg(artefact_avg_interval);

            // Example: filter 0.2, recent average 800, duration 1000 gives a deviation of 0.25, so
            // the value is reported as an artefact and not stored.
            if (Math.abs((duration - a) / a) > artefact_filter) {
                handleArtefact(++artefacts, duration, a);
                return;
            }
        }

        // At most length-1 values are held; further values are logged and dropped until shift
        // frees a slot.
        if (rr_num >= rr_vector.length-1) {
            writeLog("ERROR: RRVector overflow");
            return;
        }

        rr_vector[rr_num] = duration;
        rr_num++;

        if (duration > rr_max) rr_max = duration;

        if (duration < rr_min || rr_min == 0) rr_min = duration;

        rr_sum += duration;

        // Statistics are recomputed over the whole vector on every accepted value.
        update_statistics();

        int i = duration / bin_width;

        if (i < 0 || i >= table.length) {
            writeLog("RRVector: illegal table index " + i);
            return;
        }

        table[i]++;
        if (i < table_min_i) table_min_i = i;
        if (i > table_max_i) table_max_i = i;
    }

    public int get(int i) {

        // Bounds are checked against the array length, not size().
        if (i < 0 || i >= rr_vector.length) {
            writeLog("rr_vector.get: i = " + i);
            return 0;
        }

        return rr_vector[i];
    }

    public int getTable(int i) {

        if (i < 0 || i >= table.length) {
            writeLog("rr_vector.getTable: i = " + i);
            return 0;
        }

        return table[i];
    }

    /**
     * Empty hook, called with the running artefact count, the rejected duration and the average it
     * was compared with.
     */
    public void handleArtefact(int num, int duration, float avg) {
        // to  be overridden
    }

    //////////////////////////////////////////////////////////////////////////////////

    public int   getMin() {return rr_min;}
    public int   getMax() {return rr_max;}

    public int   getArtefacts() {return artefacts;}

    public float getSum() {return rr_sum;}
    /**
     * With no values this is 0f / 0, which is NaN.
     */
    public float getAvg() {return rr_sum/rr_num;}

    public float getSDNN() {return sdnn;}
    public float getPNN50() {return pnn50;}
    public float getRMSSD() {return rmssd;}

    public int getTableMinIndex() {return table_min_i;}
    public int getTableMaxIndex() {return table_max_i;}

    //////////////////////////////////////////////////////////////////////////////////

    public int findTableMaxValue() {

        // Returns the index of the fullest bin, not its count; the lowest index wins ties, and 0
        // is returned when the table is empty.
        int i = table_min_i;
        int max_value = 0;
        int max_i = 0;

        while (i <= table_max_i) {
            int a = table[i];
            if (a > max_value) {
                max_value = a;
                max_i  = i;
            }
            i++;
        }

        return max_i;
    }

    //////////////////////////////////////////////////////////////////////////////////

    public float slidingAvg(int n) {

        // Averages the newest n values, with n clamped to the number held.
        if (n > rr_num) n = rr_num;

        float a = 0f;
        int i1 = 1;
        while (i1 <= n) {
            a += rr_vector[rr_num-i1];
            i1++;
        }

        return a / n;
    }

    public int size() {return rr_num;}

    public int length() {return rr_vector.length;}

    //////////////////////////////////////////////////////////////////////////////////

    public int shift() {

        // Requires at least one value; the oldest is removed and every later one moved down a
        // slot.
        int a = rr_vector[0];

        rr_sum -= a;
        rr_num--;

        for (int i=0; i<rr_num; i++)
            rr_vector[i] = rr_vector[i+1];

        // Extremes are rescanned only when the removed value was one of them.
        if (a == rr_min) {

            rr_min = rr_vector[0];

            for (int i=1; i<rr_num; i++) {
                int b = rr_vector[i];
                if (b < rr_min) rr_min = b;
            }
        }

        if (a == rr_max) {

            rr_max = rr_vector[0];

            for (int i=1; i<rr_num; i++) {
                int b = rr_vector[i];
                if (b > rr_max) rr_max = b;
            }
        }


        int i = a / bin_width;

        // After decrementing its bin, the bounds move inward past empty bins; removing the last
        // value returns them to table.length and -1.
        table[i]--;

        while (table_min_i < table.length && table[table_min_i] == 0) table_min_i++;

        while (table_max_i >= 0 && table[table_max_i] == 0) table_max_i--;

        update_statistics();

        return a;
    }

    //////////////////////////////////////////////////////////////////////////////////

    public float stress_index() {

        // Example: 100 values, 40 in bin 133, occupied bins 120 to 146, width 6: amo = 40, mode
        // term 798 / 1000 = 0.798, range 26 * 6 / 1000 = 0.156, result 40 / (0.798 * 2 * 0.156) ≈
        // 160.7.
        if (rr_num < 3) return 0;

        /* find modal value */

        int sum = 0;
        int mode = 0, mode_value = 0;

        for (int i=table_min_i; i<=table_max_i; i++) {

            int a = table[i];

            sum += a;

            if (a > mode_value) {
                mode = i;
                mode_value = a;
            }
        }

        // Returns 0 when all values share one bin, since the range term would be zero.
        if (sum == 0 || table_max_i == table_min_i) return 0;

        double amo = 100.0 * mode_value / sum;  // percentage

        // Mode bin lower edge and occupied range are both converted to bin-width units divided by
        // 1000.
        double md_vr = amo / (mode * bin_width / 1000.0 * 2.0 * ((table_max_i - table_min_i) * bin_width / 1000.0));

        return (float) md_vr;
    }

    //////////////////////////////////////////////////////////////////////////////////

    public void writeLog(String s) {

    }

    //////////////////////////////////////////////////////////////////////////////////

    public void write(File file) {

        try (FileWriter out = new FileWriter(file)) {

            for (int i=0; i<rr_num; i++)
                out.write(String.format("%4d\n", rr_vector[i]));

        } catch (IOException e) {
            writeLog(e.toString());
        }
    }

    public void writeRaw(File file) {

        try (FileWriter out = new FileWriter(file)) {

            // Starts at the oldest raw value still in the ring. Example: length 100, raw_num 250
            // writes entries 150 to 249 through index i % 100.
            int i = raw_num-raw_vector.length;

            if (i<0) i = 0;

            while (i < raw_num) {
                out.write(String.format("%4d\n", raw_vector[i % raw_vector.length]));
                i++;
            }

        } catch (IOException e) {
            writeLog(e.toString());
        }
    }
}
