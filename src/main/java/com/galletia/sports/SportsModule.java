/*
 * Exposes sports features to the page's JavaScript. The engine calls each jsmethod_ method with
 * that call's context, and the method hands the work to one Sports object, built per module with
 * its own ZStep step counter. Methods ending in _sync return a ModuleResult straight to the
 * caller, while the others answer through the context, if at all. The module also keeps the last
 * map it opened, so closeMap can take that map down.
 */
package com.galletia.sports;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.galletia.zamap.MapOpen;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * 引擎按 module.json 创建的模块类，每个 JS 方法交给 Sports
 */
public class SportsModule extends UZModule {

    private final Sports sports;
    private MapOpen map;

    public SportsModule(UZWebView webView) {
        super(webView);
        sports = new Sports(this, new ZStep(this));
        SensorManager sensorManager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        // Makes the Sports object the listener for the orientation sensor at UI rate, so heading
        // readings reach it from construction onward, before any session starts.
        sensorManager.registerListener(sports, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_UI);
    }

    public void jsmethod_startSports(UZModuleContext moduleContext) {
        sports.startSports(moduleContext, this);
    }

    public void jsmethod_stopSports(UZModuleContext moduleContext) {
        sports.stopSports();
    }

    public void jsmethod_finishSports(UZModuleContext moduleContext) {
        sports.finishSports();
    }

    public void jsmethod_setStepNum(UZModuleContext moduleContext) {
        sports.setStepNum(moduleContext);
    }

    public void jsmethod_finishSync(UZModuleContext moduleContext) {
        sports.finishSync(moduleContext);
    }

    public void jsmethod_deleteSports(UZModuleContext moduleContext) {
        sports.deleteSports(moduleContext);
    }

    public void jsmethod_addDistMark(UZModuleContext moduleContext) {
        sports.addDistMark(moduleContext);
    }

    public void jsmethod_sportsLive(UZModuleContext moduleContext) {
        sports.sportsLive();
    }

    public void jsmethod_execSql(UZModuleContext moduleContext) {
        sports.execSql(moduleContext);
    }

    public void jsmethod_openMap(UZModuleContext moduleContext) {
        // Constructing MapOpen already inserts the map view into the current window; Sports then
        // receives it to draw on.
        map = new MapOpen(this, moduleContext);
        sports.openMap(map);
    }

    public void jsmethod_closeMap(UZModuleContext moduleContext) {
        // Does nothing when no map is held, so a second closeMap has no effect.
        if (map != null) {
            // Sports lets go of the map first, then the view leaves the window and is destroyed.
            // Clearing map afterwards means the next openMap starts fresh.
            sports.closeMap();
            removeViewFromCurWindow(map.getMapView());
            map.getMapView().onDestroy();
            map = null;
        }
    }

    public ModuleResult jsmethod_getCurrData_sync(UZModuleContext moduleContext) {
        return sports.getCurrData();
    }

    public ModuleResult jsmethod_getSportData_sync(UZModuleContext moduleContext) {
        return sports.getSportData(moduleContext);
    }

    public ModuleResult jsmethod_getSportList_sync(UZModuleContext moduleContext) {
        return sports.getSportList(moduleContext);
    }
}
