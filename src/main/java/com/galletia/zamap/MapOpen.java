/*
 * Creates an AMap MapView, then sizes and places it from the call's optional rect and inserts it
 * into the module's current window, all within the constructor. Width and height default to
 * match-parent, and x and y default to 0. The caller keeps the object to reach the view later.
 */
package com.galletia.zamap;

import android.widget.RelativeLayout;

import com.amap.api.maps.MapView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * 放进页面窗口的地图，位置与大小取自 rect {x, y, w, h}，缺省铺满窗口
 */
public class MapOpen {

    private final MapView mapView;

    public MapOpen(UZModule module, UZModuleContext moduleContext) {
        JSONObject rect = moduleContext.optJSONObject("rect");
        if (rect == null) {
            rect = new JSONObject();
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                rect.optInt("w", RelativeLayout.LayoutParams.MATCH_PARENT),
                rect.optInt("h", RelativeLayout.LayoutParams.MATCH_PARENT));
        params.leftMargin = rect.optInt("x", 0);
        params.topMargin = rect.optInt("y", 0);
        mapView = new MapView(module.context());
        // onCreate must run before the view is used; null means there is no saved state.
        mapView.onCreate(null);
        module.insertViewToCurWindow(mapView, params);
    }

    public MapView getMapView() {
        return mapView;
    }
}
