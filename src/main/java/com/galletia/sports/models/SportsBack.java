/*
 * Builds the JSON events sent back to JavaScript through a module context. One is an open event.
 * The other is a location event carrying the status, the heading angle, the location if there is
 * one, and the record's current fields. Both use success(ret, false).
 */
package com.galletia.sports.models;

import com.amap.api.location.AMapLocation;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回调 JS，回调保留以便下一次使用
 */
public class SportsBack {

    public static void openCallBack(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            ret.put("eventType", "open");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, false);
    }

    public static void locationCallBack(UZModuleContext moduleContext, AMapLocation location,
                                        float angle, boolean status, SportsHistory sportsHistory) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            ret.put("eventType", "location");
            ret.put("angle", angle);
            if (location != null) {
                ret.put("location", location.toJson(1));
            }
            ret.put("data", sportsHistory.toJson());
        } catch (JSONException e) {
            // A JSONException only prints its stack trace; the partly filled object is still sent.
            e.printStackTrace();
        }
        moduleContext.success(ret, false);
    }
}
