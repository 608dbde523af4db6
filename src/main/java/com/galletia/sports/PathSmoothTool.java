/*
 * Smooths a track with a simple Kalman filter that treats latitude and longitude alike. It works
 * on copies, so the caller's points keep their values. Each of the intensity passes filters the
 * previous pass's output, and the first point never moves. Lists of fewer than two points come
 * back as unchanged copies.
 */
package com.galletia.sports;

import com.galletia.sports.models.ZLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * 轨迹平滑：经纬度各做一次卡尔曼滤波，重复 intensity 次
 */
public class PathSmoothTool {

    private static final double PROCESS_NOISE = 1;
    private static final double MEASURE_NOISE = 3;
    private int intensity = 3;

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public List<ZLocation> pathOptimize(List<ZLocation> list) {
        List<ZLocation> result = new ArrayList<>();
        for (ZLocation point : list) {
            result.add(point.clone());
        }
        for (int n = 0; n < intensity && result.size() > 1; n++) {
            double lat = result.get(0).latitude;
            double lon = result.get(0).longitude;
            double variance = MEASURE_NOISE;
            for (int i = 1; i < result.size(); i++) {
                ZLocation point = result.get(i);
                variance += PROCESS_NOISE;
                // Worked numbers: at the first step the variance is 3+1=4, so the gain is 4/7≈0.57
                // and the variance then drops to 12/7≈1.71. At the next step the gain is
                // 2.71/5.71≈0.47, so later points move less toward their raw values.
                double gain = variance / (variance + MEASURE_NOISE);
                lat += gain * (point.latitude - lat);
                lon += gain * (point.longitude - lon);
                variance *= 1 - gain;
                point.latitude = lat;
                point.longitude = lon;
            }
        }
        return result;
    }
}
