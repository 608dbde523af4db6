/*
 * Keeps the polylines and markers it adds to one AMap, each under a caller-chosen id, so later
 * calls can extend a line, replace its points or swap a marker. A line's style is set only when it
 * is first created.
 */
package com.galletia.zamap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.galletia.sports.models.ZLocation;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图上的轨迹线与标记，按 id 管理
 */
public class MapOverlay {

    private final AMap aMap;
    private final Map<String, Polyline> lines = new HashMap<>();
    private final Map<String, Marker> marks = new HashMap<>();

    public MapOverlay(UZModule module, AMap aMap) {
        this.aMap = aMap;
    }

    public void drawMapLine(String id, JSONObject style, List<ZLocation> points) {
        Polyline line = lines.get(id);
        if (line == null) {
            // Style is read only when the id is new. Colour defaults to the given hex and width to
            // 10. A colour string that cannot be parsed makes parseColor throw.
            if (style == null) {
                style = new JSONObject();
            }
            line = aMap.addPolyline(new PolylineOptions()
                    .color(Color.parseColor(style.optString("color", "#FF3B30")))
                    .width((float) style.optDouble("width", 10))
                    .addAll(toLatLngs(points)));
            lines.put(id, line);
        } else {
            // For an existing id the new points are appended, and style is ignored. For example, a
            // 3-point line given 2 more ends up with 5.
            List<LatLng> latLngs = new ArrayList<>(line.getPoints());
            latLngs.addAll(toLatLngs(points));
            line.setPoints(latLngs);
        }
    }

    public void setLinePoints(String id, List<ZLocation> points) {
        Polyline line = lines.get(id);
        if (line != null) {
            // Unlike drawMapLine, this replaces all of the line's points, and an unknown id is
            // ignored.
            line.setPoints(toLatLngs(points));
        }
    }

    public void addMyMark(Context context, LatLng latLng, String id, Bitmap bitmap) {
        // The old marker is taken off the map before the new one is added, so each id keeps
        // exactly one marker.
        Marker old = marks.remove(id);
        if (old != null) {
            old.remove();
        }
        marks.put(id, aMap.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))));
    }

    private List<LatLng> toLatLngs(List<ZLocation> points) {
        List<LatLng> latLngs = new ArrayList<>();
        for (ZLocation point : points) {
            latLngs.add(new LatLng(point.latitude, point.longitude));
        }
        return latLngs;
    }
}
