/*
 * Checks RRVector, which keeps RR intervals in milliseconds. The tests cover its statistics, range
 * limits, artefact filter, histogram shifting, stress index and file output. The constructor's
 * second and third arguments bound the accepted intervals, and the tests show that a histogram
 * index is the interval divided by the fourth argument.
 */
package com.cyratia.share1.ant;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RRVectorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static RRVector vector(int size, int... intervals) {
        RRVector rr = new RRVector(size, 200, 2400, 6);
        for (int interval : intervals) rr.add(interval);
        return rr;
    }

    @Test
    public void computesStatisticsOfIntervals() {
        // The mean is 850. Squared deviations are 2500+0+2500+900+900 = 6800, divided by n = 5.
        // Successive differences 50, 50, -80, 60 square to 15000, divided by 4. Only 80 and 60
        // exceed 50, so pNN50 is 2 of 4, or 50.
        RRVector rr = vector(100, 800, 850, 900, 820, 880);
        assertEquals(5, rr.size());
        assertEquals(800, rr.getMin());
        assertEquals(900, rr.getMax());
        assertEquals(850, rr.getAvg(), 1e-3);
        assertEquals(Math.sqrt(6800 / 5.0), rr.getSDNN(), 1e-3);
        assertEquals(Math.sqrt(15000 / 4.0), rr.getRMSSD(), 1e-3);
        assertEquals(50, rr.getPNN50(), 1e-3);
    }

    @Test
    public void ignoresIntervalsOutsideDurations() {
        // 199 and 2401 lie just outside 200..2400, so both are dropped.
        RRVector rr = vector(100, 199, 800, 2401);
        assertEquals(1, rr.size());
        assertEquals(800, rr.getMin());
    }

    @Test
    public void artefactFilterRejectsAndCountsOutliers() {
        final List<String> rejected = new ArrayList<>();
        RRVector rr = new RRVector(100, 200, 2400, 6) {
            @Override
            public void handleArtefact(int num, int duration, float avg) {
                rejected.add(num + " " + duration + " " + avg);
            }
        };
        // 1200 is 50 % above the average of 800, over the 0.2 limit, so it is rejected as artefact
        // 1. 900 is 12.5 % above and is kept, giving six intervals.
        rr.setArtefactFilter(0.2f);
        for (int i = 0; i < 5; i++) rr.add(800);
        rr.add(1200);
        rr.add(900);
        assertEquals(Arrays.asList("1 1200 800.0"), rejected);
        assertEquals(1, rr.getArtefacts());
        assertEquals(6, rr.size());
        assertEquals(900, rr.getMax());
    }

    @Test
    public void shiftUpdatesHistogramRange() {
        // With bin width 6, 600 falls at index 100. shift drops and returns the oldest interval,
        // so the range becomes 900/6 = 150 to 1200/6 = 200.
        RRVector rr = vector(100, 600, 900, 1200);
        assertEquals(100, rr.getTableMinIndex());
        assertEquals(600, rr.shift());
        assertEquals(150, rr.getTableMinIndex());
        assertEquals(200, rr.getTableMaxIndex());
        assertEquals(900, rr.getMin());
        assertEquals(2, rr.size());
    }

    @Test
    public void stressIndexFromHistogram() {
        // Bin width 50 keeps 800 and 900 in separate bins. An empty vector gives 0.
        RRVector rr = new RRVector(100, 200, 2400, 50);
        assertEquals(0, rr.stress_index(), 0);
        for (int interval : new int[] {800, 800, 900, 1000}) rr.add(interval);
        // mode 0.8 s holds 50 %, range 0.2 s: 50 / (2 * 0.8 * 0.2)
        assertEquals(156.25, rr.stress_index(), 1e-3);
    }

    @Test
    public void writesIntervalsAndRawIntervals() throws Exception {
        RRVector rr = new RRVector(8, 200, 2400, 6);
        rr.setArtefactFilter(0.2f);
        for (int interval : new int[] {810, 800, 800, 800, 800, 1200, 800, 800, 900}) rr.add(interval);
        File file = folder.newFile(), raw = folder.newFile();
        // Both files hold one interval per line, right-aligned to four characters.
        rr.write(file);
        rr.writeRaw(raw);
        // the vector keeps size-1 intervals and no artefact; raw keeps the last size ones, oldest first
        assertEquals(Arrays.asList(" 810", " 800", " 800", " 800", " 800", " 800", " 800"), Files.readAllLines(file.toPath()));
        assertEquals(Arrays.asList(" 800", " 800", " 800", " 800", "1200", " 800", " 800", " 900"), Files.readAllLines(raw.toPath()));
    }
}
