/*
 * Holds one sports record as plain fields and converts it to and from JSON, using the same keys as
 * the table's columns. SportsDBHelper builds its insert and update values from toJson, and
 * SportsBack sends toJson to JavaScript. The JSONObject constructor rebuilds a record from a
 * database row or from any object with those keys. That round trip is lossy in two ways: null
 * strings come back as "", and the float distance comes back widened and then narrowed again.
 */
package com.galletia.sports.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次运动记录，对应数据库中的一行
 */
public class SportsHistory {

    private String sports_id;
    private int type_id;
    private String data_file_path;
    private String create_time;
    private String start_time;
    private String end_time;
    private String start_latlng;
    /**
     * This is the only string field that starts out non-null. The others stay null until set, and
     * toJson leaves them out, because put with null removes the key.
     */
    private String start_altitude = "";
    private String end_latlng;
    private String end_altitude;
    private float distance;
    private String dist_point;
    private int step_num;
    private int use_time;
    private int status;

    public SportsHistory() {
    }

    /** 由 toJson() 的字段读回 */
    public SportsHistory(JSONObject json) {
        // optString turns a missing key into "", so a record read back holds "" wherever the
        // stored one held null.
        sports_id = json.optString("sports_id");
        type_id = json.optInt("type_id");
        data_file_path = json.optString("data_file_path");
        create_time = json.optString("create_time");
        start_time = json.optString("start_time");
        end_time = json.optString("end_time");
        start_latlng = json.optString("start_latlng");
        start_altitude = json.optString("start_altitude");
        end_latlng = json.optString("end_latlng");
        end_altitude = json.optString("end_altitude");
        // Row values arrive as strings; optDouble and optInt parse numeric text and fall back to 0
        // when the key is missing or the text does not parse.
        distance = (float) json.optDouble("distance", 0);
        dist_point = json.optString("dist_point");
        step_num = json.optInt("step_num");
        use_time = json.optInt("use_time");
        status = json.optInt("status");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("sports_id", sports_id);
            json.put("type_id", type_id);
            json.put("data_file_path", data_file_path);
            json.put("create_time", create_time);
            json.put("start_time", start_time);
            json.put("end_time", end_time);
            json.put("start_latlng", start_latlng);
            json.put("start_altitude", start_altitude);
            json.put("end_latlng", end_latlng);
            json.put("end_altitude", end_altitude);
            // The float is widened to double here, so 0.1f is written as 0.10000000149011612. The
            // constructor narrows it back to float.
            json.put("distance", distance);
            json.put("dist_point", dist_point);
            json.put("step_num", step_num);
            json.put("use_time", use_time);
            json.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getSports_id() { return sports_id; }

    public void setSports_id(String sports_id) { this.sports_id = sports_id; }

    public void setType_id(int type_id) { this.type_id = type_id; }

    public void setData_file_path(String data_file_path) { this.data_file_path = data_file_path; }

    public void setCreate_time(String create_time) { this.create_time = create_time; }

    public void setStart_time(String start_time) { this.start_time = start_time; }

    public void setEnd_time(String end_time) { this.end_time = end_time; }

    public void setStart_latlng(String start_latlng) { this.start_latlng = start_latlng; }

    public String getStart_altitude() { return start_altitude; }

    public void setStart_altitude(String start_altitude) { this.start_altitude = start_altitude; }

    public void setEnd_latlng(String end_latlng) { this.end_latlng = end_latlng; }

    public void setEnd_altitude(String end_altitude) { this.end_altitude = end_altitude; }

    public float getDistance() { return distance; }

    public void setDistance(float distance) { this.distance = distance; }

    public void setDist_point(String dist_point) { this.dist_point = dist_point; }

    public int getStep_num() { return step_num; }

    public void setStep_num(int step_num) { this.step_num = step_num; }

    public int getUse_time() { return use_time; }

    public void setUse_time(int use_time) { this.use_time = use_time; }

    public void setStatus(int status) { this.status = status; }
}
