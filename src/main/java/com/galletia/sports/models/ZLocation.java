/*
 * One track point. Latitude and longitude are public fields, so the smoothing and map code can
 * read and overwrite them directly. The other values go through accessors, and toJsonData writes
 * all six fields under fixed keys.
 */
package com.galletia.sports.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轨迹上的一个点
 */
public class ZLocation implements Cloneable {

    public double latitude;
    public double longitude;
    private double altitude;
    private float speed;
    private String rgba;
    private long timestamp;

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public double getAltitude() { return altitude; }

    public void setAltitude(double altitude) { this.altitude = altitude; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setRgba(String rgba) { this.rgba = rgba; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public JSONObject toJsonData() {
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("altitude", altitude);
            json.put("speed", speed);
            // A null rgba is left out of the object, because put with null removes the key.
            json.put("rgba", rgba);
            json.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public ZLocation clone() {
        try {
            // Copies field by field. Every field is a primitive or an immutable String, so the
            // copy can be changed without touching the original, which PathSmoothTool depends on.
            // The exception cannot occur, because the class implements Cloneable.
            return (ZLocation) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
