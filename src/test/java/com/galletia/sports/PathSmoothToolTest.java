/*
 * Checks that smoothing a track of latitudes 0, 1, 2, 9, 4, 5 keeps all six points and their other
 * fields, pulls the 9 below 9, and leaves the input list untouched.
 */
package com.galletia.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galletia.sports.models.ZLocation;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PathSmoothToolTest {

    @Test
    public void smoothingKeepsEachPointAndItsValuesAndPullsAnOutlierIn() {
        List<ZLocation> track = new ArrayList<>();
        for (double latitude : new double[]{0, 1, 2, 9, 4, 5}) {
            ZLocation point = new ZLocation();
            point.setLatitude(latitude);
            // The timestamp equals the raw latitude, so it marks which input point each output
            // point came from.
            point.setTimestamp((long) latitude);
            track.add(point);
        }
        List<ZLocation> smoothed = new PathSmoothTool().pathOptimize(track);
        assertEquals(6, smoothed.size());
        assertEquals(9, smoothed.get(3).getTimestamp());
        assertTrue(smoothed.get(3).latitude < 9);
        assertEquals(9, track.get(3).latitude, 0);
    }
}
