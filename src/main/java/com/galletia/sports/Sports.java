/*
 * Records a live sports session. Each AMap location fix goes through addLocation, which filters
 * out fixes by location type, speed, satellite count, duplicates and time/distance jumps, and adds
 * step deltas from ZStep. Accepted points go into zlocationList and are drawn as smoothed map
 * lines. saveData periodically smooths the unwritten points and appends them as JSON arrays to the
 * session file; the same pass adds up distance and distance marks in the SportsHistory row.
 * startSports must run first, because it sets mModuleContext, dbHelper, sportsHistory and
 * realPath, which the later steps read. A one-second timer adds to use_time, and the remaining
 * public methods read or change stored history rows.
 */
package com.galletia.sports;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.galletia.sports.models.ISportsDBHelper;
import com.galletia.sports.models.SportsBack;
import com.galletia.sports.models.SportsDBHelper;
import com.galletia.sports.models.SportsHistory;
import com.galletia.sports.models.ZLocation;
import com.galletia.zamap.MapLocation;
import com.galletia.zamap.MapOpen;
import com.galletia.zamap.MapOverlay;
import com.galletia.zamap.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives both location fixes and orientation sensor events; the latest heading in mAngle is sent
 * along with every location callback.
 */
public class Sports implements AMapLocationListener, SensorEventListener {

    /**
     * Accepted points of the current segment; saveData writes them from lastWriteIndex onward and
     * overwrites one element to carry the join point.
     */
    private List<ZLocation> zlocationList;
    private String[] colos;
    private PathSmoothTool mpathSmoothTool;

    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mLocationOption;
    private MapLocation mLocation;

    private MapOverlay mapOverlay;
    private boolean mAutoStop;
    private float mAngle;
    private int mAccuracy;
    private MapOpen mMap;
    private UZModuleContext mModuleContext;
    private UZModule uzModule;
    private Context mContext;
    /**
     * Holds one finished point list per stopSports call; a non-empty list makes the next segment
     * begin with ",[" in the file.
     */
    private List lineList;
    /**
     * Index in zlocationList where the next saveData batch starts; saveData sets it to two before
     * the end so consecutive batches overlap.
     */
    private int lastWriteIndex = 0;
    private long lastTime = 0L;
    private List<LatLng> pointList;
    /**
     * Highest whole number of markdist units already marked, so each mark is added once.
     */
    private int maxDist = 0;
    private int lastStepNum = 0;
    private long lastStepTime = 0L;
    private int markdist = 0;
    private JSONObject distMarkOption;
    /**
     * Wall-clock time of the last sportsLive call; checkLive ends the session once this is more
     * than an hour old.
     */
    private long lastLiveCheck = 0;
    /**
     * Starts at 1 and is raised by stopSports, so lines drawn after a restart get new overlay ids.
     */
    private int lineId;
    private JSONObject lineStyles;
    private JSONArray distPointList;
    private SportsHistory sportsHistory;
    ISportsDBHelper dbHelper;
    private String realPath;
    private ZStep zStep;
    private List<ZLocation> tempList;

    /**
     * Filter defaults, replaced by startSports options when a new session begins: LIMIT_SIZE is
     * the unwritten-point count that forces a save, LIMIT_STAR the minimum satellites, LIMIT_TIME
     * the minimum gap in ms between kept fixes, and LIMIT_MINUTE_DIST the jump in metres rejected
     * within a minute.
     */
    private int LIMIT_SIZE = 10;
    private int LIMIT_STAR = 3;
    private int LIMIT_TIME = 500;
    private int LIMIT_MINUTE_DIST = 3000;
    private int LIMIT_SPEED = 500;
    Intent serviceIntent = null;
    /**
     * Metres added since the last save; saveData resets it, and 50 m or more (with at least 3
     * unwritten points) triggers a save.
     */
    private float distCache = 0.0f;
    private boolean isStartSport = false;
    int sublineId = 0;

    public Sports(UZModule module, ZStep zStep) {
        uzModule = module;
        mContext = module.context();
        zlocationList = new ArrayList<>();
        lineList = new ArrayList<>();
        pointList = new ArrayList<>();
        mAutoStop = false;
        lastWriteIndex = 0;
        lastTime = 0L;
        maxDist = 0;
        lineId = 1;
        distPointList = new JSONArray();
        realPath = "";
        mpathSmoothTool = new PathSmoothTool();
        this.zStep = zStep;
        tempList = new ArrayList<>();
        serviceIntent = new Intent();
        serviceIntent.setClass(mContext, SportsForegoundService.class);
    }

    public void openMap(MapOpen map) {
        mMap = map;
    }

    public void closeMap() {
        mMap = null;
        mapOverlay = null;
    }

    public void startSports(UZModuleContext moduleContext, UZModule module) {
        mAccuracy = moduleContext.optInt("accuracy", 10);
        distCache = 0.0f;
        mModuleContext = moduleContext;
        if (dbHelper == null) {
            dbHelper = SportsDBHelper.factory(mContext);
        }
        if (zStep == null) {
            zStep = new ZStep(module);
        }
        // Takes the current step count as the baseline so that only steps taken after this point
        // are added to the session.
        lastStepNum = zStep.getCurrStep();
        sportsLive();
        tempList = new ArrayList<>();
        tempLineList = new ArrayList<>();
        if (sportsHistory == null) {
            lineStyles = moduleContext.optJSONObject("lineStyle");
            markdist = moduleContext.optInt("markdist", 1000);
            LIMIT_SIZE = moduleContext.optInt("limit_size", 10);
            LIMIT_STAR = moduleContext.optInt("limit_star", 3);
            LIMIT_MINUTE_DIST = moduleContext.optInt("limit_dist", 3000);
            // The option default here is 200 ms, while the field default is 500 ms.
            LIMIT_TIME = moduleContext.optInt("limit_time", 200);
            int intensity = moduleContext.optInt("mIntensity", 3);
            distMarkOption = moduleContext.optJSONObject("distMarkOption");
            mpathSmoothTool.setIntensity(intensity);
            sportsHistory = new SportsHistory();
            String sportid = createSportsID();
            int type_id = moduleContext.optInt("sports_type", 1);
            sportsHistory.setType_id(type_id);
            sportsHistory.setSports_id(sportid);
            String linePath = "fs://res/record/" + sportid + ".json";
            sportsHistory.setData_file_path(linePath);
            realPath = moduleContext.makeRealPath(linePath);
            LogUtil.D("apiPath:" + linePath);
            LogUtil.D("realPath:" + realPath);
            File locusFile = new File(realPath);
            if (!locusFile.getParentFile().exists())
                locusFile.getParentFile().mkdirs();
            Date now = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String createTime = dateFormat.format(now);
            sportsHistory.setCreate_time(createTime);
            sportsHistory.setStart_time(createTime);
            dbHelper.insert(sportsHistory);
            if (!locusFile.exists()) {
                try {
                    locusFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Location updates, the use-time timer and the open callback start only after the session
        // state above is ready, because addLocation reads sportsHistory and mModuleContext.
        startLocation();
        startTime();
        SportsBack.openCallBack(moduleContext);
    }

    /**
     * Ends the current segment but keeps sportsHistory, so a later startSports continues the same
     * session in a new segment. saveData(true) writes the remaining points and the closing "]"
     * before the list is archived and the write index is reset.
     */
    public void stopSports() {
        lineId++;
        saveData(true);
        lineList.add(zlocationList);
        lastWriteIndex = 0;
        lastTime = 0L;
        zlocationList = new ArrayList<ZLocation>();
        pointList = new ArrayList<LatLng>();
        stopLocation();
        stopTime();
    }

    /**
     * Only raises the stored step count; for example, a stored 120 and a passed 100 leave 120.
     */
    public void setStepNum(UZModuleContext moduleContext) {
        if (sportsHistory != null) {
            int stepnum = sportsHistory.getStep_num();
            int currnum = moduleContext.optInt("stepnum", 0);
            LogUtil.D("currnum:" + currnum);
            LogUtil.D("lastStepNum:" + lastStepNum);
            if(currnum > stepnum){
                sportsHistory.setStep_num(currnum);
            }
        }
    }

    /**
     * Sets status 1 before stopSports so that the final saveData saves it through updateItemByID.
     * Clearing sportsHistory and lineList makes the next startSports create a new session whose
     * file starts with "[".
     */
    public void finishSports() {
        sportsHistory.setStatus(1);
        stopSports();
        sportsHistory = null;
        lineList = new ArrayList<>();
        maxDist = 0;
        distPointList = new JSONArray();
    }

    /**
     * Sets the row with the given sportsid to status 2 and returns it; if no row matches, it
     * returns status false and null data. If an exception occurs, it is only printed and no
     * callback is sent.
     */
    public void finishSync(UZModuleContext moduleContext) {
        JSONObject result = new JSONObject();
        String id = moduleContext.optString("sportsid", "");
        if (dbHelper == null) {
            dbHelper = SportsDBHelper.factory(mContext);
        }
        LogUtil.D("id:" + id);
        try {

            SportsHistory data = dbHelper.getSportsById(id);
            if (data != null) {
                result.put("status", true);
                data.setStatus(2);
                dbHelper.updateItemByID(data);
                result.put("data", data.toJson());
            } else {
                result.put("status", false);
                result.put("data", null);
            }
            moduleContext.success(result, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the caller's where string unchanged to deleteData.
     */
    public void deleteSports(UZModuleContext moduleContext) {
        if (dbHelper == null) {
            dbHelper = SportsDBHelper.factory(mContext);
        }
        String where = moduleContext.optString("where", "");
        dbHelper.deleteData(where);
    }

    /**
     * A non-null sportsHistory means startSports has run and has created dbHelper. Without an
     * active session the result has status false.
     */
    public ModuleResult getCurrData() {
        JSONObject result = new JSONObject();
        try {
            SportsHistory data = sportsHistory == null ? null : dbHelper.getSportsById(sportsHistory.getSports_id());
            if (data != null) {
                result.put("status", true);
                result.put("data", data.toJson());
            } else {
                result.put("status", false);
                result.put("data", null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ModuleResult(result);
    }

    public ModuleResult getSportData(UZModuleContext moduleContext) {
        JSONObject result = new JSONObject();
        String id = moduleContext.optString("sportsid", "");
        if (dbHelper == null) {
            dbHelper = SportsDBHelper.factory(mContext);
        }
        LogUtil.D("id:" + id);
        try {

            SportsHistory data = dbHelper.getSportsById(id);
            if (data != null) {
                result.put("status", true);
                result.put("data", data.toJson());
            } else {
                result.put("status", false);
                result.put("data", null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ModuleResult(result);
    }

    public ModuleResult getSportList(UZModuleContext moduleContext) {
        JSONObject result = new JSONObject();
        JSONArray resultList = new JSONArray();
        if (dbHelper == null) {
            dbHelper = SportsDBHelper.factory(mContext);
        }
        try {

            // Passes an empty string, 0 and 100 to getSportsList and collects each row's JSON into
            // the data array.
            List<SportsHistory> data = dbHelper.getSportsList("", 0, 100);
            if (data != null) {
                result.put("status", true);
                for (int i = 0; i < data.size(); i++) {
                    resultList.put(data.get(i).toJson());
                }
                result.put("data", resultList);
            } else {
                result.put("status", false);
                result.put("data", null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ModuleResult(result);
    }

    ZLocation lastTempLinePoint;
    private List<ZLocation> tempLineList;

    /**
     * The fix must be GPS or WIFI, the session must be live, and speed must be non-zero with at
     * least LIMIT_STAR satellites. Fixes that fail the speed or satellite test send a
     * null-location callback with status false. The first accepted point of a segment skips the
     * time/distance filter.
     */
    public void addLocation(AMapLocation location) {
        boolean status = false;
        if (zlocationList == null) {
            zlocationList = new ArrayList<>();
        }
        if (location.getLocationType() != AMapLocation.LOCATION_TYPE_GPS &&
                location.getLocationType() != AMapLocation.LOCATION_TYPE_WIFI) {
            return;
        }
        // Ends the session once more than an hour has passed since the last sportsLive call.
        if (!checkLive()) {
            finishSports();
            return;
        }
        if (location != null) {
            LogUtil.D("GPS状态：" + SportsUtil.getGPSStatus(location) + ",卫星数：" + location.getSatellites());
            if (location.getSpeed() != 0 && location.getSatellites() >= LIMIT_STAR) {
                LogUtil.D("定位信息：" + location.toJson(1).toString());
                // Replaces the reported accuracy with the configured value before the fix is
                // passed to the callback.
                location.setAccuracy(mAccuracy);
                status = true;
                ZLocation zLocation = new ZLocation();
                zLocation.setAltitude(location.getAltitude());
                zLocation.setLatitude(location.getLatitude());
                zLocation.setLongitude(location.getLongitude());
                zLocation.setSpeed(location.getSpeed());
                zLocation.setRgba(SportsUtil.getRgba(location.getSpeed()));
                zLocation.setTimestamp(location.getTime());
                //检查计步
                int currStep = zStep.getCurrStep();
                if (zlocationList.size() > 0) {
                    // 重复点不处理
                    ZLocation lastPoint = zlocationList.get(zlocationList.size() - 1);
                    // A point at exactly the last point's coordinates is dropped without any
                    // callback.
                    if(location.getLatitude() == lastPoint.latitude && location.getLongitude() == lastPoint.longitude){
                        return;
                    }
                    float distance = SportsUtil.getDist(lastPoint, zLocation);
                    float diftime = zLocation.getTimestamp() - lastPoint.getTimestamp();
                    //小于指定时间内，不记录
                    if (diftime > LIMIT_TIME &&
                            !(distance > LIMIT_MINUTE_DIST && diftime < 60000 )) {
                        distCache += distance;

                        // Step deltas are counted only on kept points. A rise of 100 or more
                        // within 5000 ms of the last counted step time is dropped as a burst; any
                        // other rise is added to the session. Because lastStepTime starts at 0,
                        // the first rise is always added.
                        if (lastStepNum >= 0 && lastStepNum < currStep && currStep > 0) {
                            int dfnum = currStep - lastStepNum;
                            float stepDiftime = zLocation.getTimestamp() - lastStepTime;
                            if(dfnum >= 100 && (stepDiftime <= 5000) ){
                                lastStepNum = currStep;
                            }else{
                                lastStepTime = zLocation.getTimestamp();
                                int sportStepNum = dfnum + sportsHistory.getStep_num();
                                sportsHistory.setStep_num(sportStepNum);

                            }

                        }

                    }else{
                        return;
                    }
                }
                // Moves the step baseline to the current count, so steps seen on a kept point are
                // not counted again.
                lastStepNum = currStep;
                if (lastTime == 0L) {
                    lastTime = new Date().getTime();
                } else {
                    lastTime = zLocation.getTimestamp();
                }
                // Start position and altitude are stored once per session as "longitude,latitude",
                // while the stored start altitude is still empty.
                if (zlocationList.size() == 0 && sportsHistory.getStart_altitude().equals("")) {
                    sportsHistory.setStart_latlng(zLocation.getLongitude() + "," + zLocation.getLatitude());
                    sportsHistory.setStart_altitude(zLocation.getAltitude() + "");
                }
                Date now = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String endTime = dateFormat.format(now);
                sportsHistory.setEnd_time(endTime);
                zlocationList.add(zLocation);
                SportsBack.locationCallBack(mModuleContext, location, mAngle, status, sportsHistory);
                // Saves when more than LIMIT_SIZE points are unwritten, or when distCache has
                // reached 50 m and at least 3 points are unwritten. With LIMIT_SIZE 10, the 11th
                // unwritten point triggers a save.
                if (zlocationList.size() - lastWriteIndex > LIMIT_SIZE || (distCache>=50f)&&zlocationList.size() - lastWriteIndex >= 3 ) {
                    //未写入点数超过LIMIT_SIZE，或累计距离达到50米时写入一次数据
                    saveData(false);
                }

                //地图描点
                drawLine(zLocation.clone());
            } else {
                SportsBack.locationCallBack(mModuleContext, null, mAngle, status, sportsHistory);
            }
        }
    }

    /**
     * Buffers points in tempLineList. Below 10 points, each new point is passed to the lineId
     * line. At 10, the buffer is smoothed, its last smoothed point is dropped, and the rest is
     * drawn as a separate sub-line "lineId_sublineId". The buffer then restarts with the last
     * drawn point and the current point, so the next sub-line joins the previous one.
     */
    private void drawLine(ZLocation zLocation) {
        List<ZLocation> points = new ArrayList<>();
        if (tempLineList == null) {
            tempLineList = new ArrayList<>();
        }
        tempLineList.add(zLocation);
        LogUtil.D("drawLine:" + points);
        // Without an attached map, points keep building up in tempLineList and are smoothed
        // together the first time a map is present.
        if (mMap != null) {
            if (mapOverlay == null) {
                mapOverlay = new MapOverlay(uzModule, mMap.getMapView().getMap());
            }
            LogUtil.D("drawLine start:");
            if (tempLineList.size() >= 10) {
                sublineId++;
                List<ZLocation> smoothLineList = mpathSmoothTool.pathOptimize(tempLineList);
                smoothLineList.remove(smoothLineList.size() - 1);
                if (smoothLineList != null && smoothLineList.size() >0) {
                    lastTempLinePoint = smoothLineList.get(smoothLineList.size() - 1);
                    mapOverlay.drawMapLine(lineId + "_" + sublineId, lineStyles, smoothLineList);
                    tempLineList.clear();
                    tempLineList.add(lastTempLinePoint);
                    tempLineList.add(zLocation);
                    points = new ArrayList<>();
                    points.add(lastTempLinePoint);
                    points.add(zLocation);
                    mapOverlay.setLinePoints(lineId + "", points);
                }
            } else {
                points.add(zLocation);
                mapOverlay.drawMapLine(lineId + "", lineStyles, points);
            }
        }
    }

    /**
     * Draws a marker from caller options, but only when both lat and lon are above zero; a
     * non-empty iconPath is resolved through makeRealPath first.
     */
    public void addDistMark(UZModuleContext moduleContext) {
        if (mMap != null) {
            if (mapOverlay == null) {
                mapOverlay = new MapOverlay(uzModule, mMap.getMapView().getMap());
            }
            double lat = moduleContext.optDouble("lat", 0);
            double lon = moduleContext.optDouble("lon", 0);
            String markText = moduleContext.optString("markText", "");
            String id = moduleContext.optString("id", "1");
            String iconPath = moduleContext.optString("iconPath", "");
            int size = moduleContext.optInt("size", 40);
            int fontSize = moduleContext.optInt("fontSize", 20);
            int margin_bt = moduleContext.optInt("margin_bt", 0);
            if (lat > 0 && lon > 0) {
                LatLng latLng = new LatLng(lat, lon);
                if (!iconPath.equals("")) {
                    iconPath = uzModule.makeRealPath(iconPath);
                }
                LogUtil.D(iconPath);
                Bitmap bitmap = SportsUtil.createMarkBitmap(iconPath, markText,
                        size, fontSize,
                        ContextCompat.getColor(mContext, R.color.white),margin_bt);
                mapOverlay.addMyMark(mContext, latLng, id, bitmap);
            }
        }
    }

    public void addDistMark(LatLng latLng, String markText, String id,
                            int size, int fontSize, String iconPath,int margin_bt) {
        if (mMap != null) {
            if (mapOverlay == null) {
                mapOverlay = new MapOverlay(uzModule, mMap.getMapView().getMap());
            }
            Bitmap bitmap = SportsUtil.createMarkBitmap(iconPath, markText,
                    size, fontSize,
                    ContextCompat.getColor(mContext, R.color.white),margin_bt);
            mapOverlay.addMyMark(mContext, latLng, id, bitmap);
        }
    }

    /**
     * Adds the segment length to the session distance and updates the end position. With markdist
     * 1000, a total of 2350 m gives currDist 2; if maxDist was 1, the end point is stored with
     * dist 2 and a marker "dist_2" labelled "2" is drawn. Going from 900 m to 2100 m in one step
     * adds only mark 2.
     */
    private void sportsDistCount(ZLocation zStart, ZLocation zEnd) {
        if (sportsHistory != null) {
            float distance = sportsHistory.getDistance();
            distance += SportsUtil.getDist(zStart, zEnd);
            if (markdist > 0 && distMarkOption != null) {
                int currDist = (int) (distance / markdist);
                if (currDist > maxDist) {
                    maxDist = currDist;
                    JSONObject jsonPoint = zEnd.toJsonData();
                    try {
                        jsonPoint.put("dist", currDist);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    distPointList.put(jsonPoint);
                    String iconPath = distMarkOption.optString("iconPath", "");
                    if (!iconPath.equals("")) {
                        iconPath = uzModule.makeRealPath(iconPath);
                    }
                    addDistMark(new LatLng(zEnd.latitude, zEnd.longitude),
                            currDist + "", "dist_" + currDist,
                            distMarkOption.optInt("size", 40),
                            distMarkOption.optInt("fontSize", 20),
                            iconPath,
                            distMarkOption.optInt("margin_bt", 0));
                    sportsHistory.setDist_point(distPointList.toString());
                }
            }
            sportsHistory.setDistance(distance);
            sportsHistory.setEnd_latlng(zEnd.getLongitude() + "," + zEnd.getLatitude());
            sportsHistory.setEnd_altitude(zEnd.getAltitude() + "");
        }
    }

    /**
     * Resets the one-hour window that checkLive tests.
     */
    public void sportsLive() {
        lastLiveCheck = new Date().getTime();
    }

    /**
     * 1000 * 60 * 60 is 3,600,000 ms, which is one hour.
     */
    private boolean checkLive() {
        long currTime = new Date().getTime();
        //大于60分钟
        if (currTime - lastLiveCheck > 1000 * 60 * 60) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 开启定位
     */
    private void startLocation() {
        if (mLocation == null) {
            mLocation = new MapLocation();
        }

        // Any earlier client is destroyed before a new one is made, because stopLocation only
        // stops it.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
        mLocationClient = new AMapLocationClient(mContext);
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置场景模式后会根据场景自动选择相应的定位参数,一般情况下不需要单独设置精度和定位方式 ，设置定位参数之前可以先设置场景模式
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.Sport);
        mLocationOption.setLocationCacheEnable(false);
        mLocationOption.setMockEnable(false);
        mLocationOption.setSensorEnable(true);
        mLocationOption.setOnceLocation(mAutoStop);
        mLocationOption.setNeedAddress(false);
        // Asks for a fix every 2000 ms; each fix arrives in onLocationChanged.
        mLocationOption.setInterval(2000);
        mLocationClient.setLocationOption(mLocationOption);
        //设置定位回调监听
        mLocationClient.setLocationListener(this);
        // For continuous tracking, background location is turned on with the ongoing notification
        // from buildNotification.
        if (!mAutoStop) {
            mLocationClient.enableBackgroundLocation(getIconResId(mContext),buildNotification(new JSONObject()));
        }
        mLocationClient.startLocation();
    }

    /**
     * stop location service
     */
    private void stopLocation() {
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.disableBackgroundLocation(true);
        }
    }

    private String createSportsID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Copies the points from lastWriteIndex onward and smooths them when there are 3 or more. On a
     * non-final save, the last smoothed point is held back so it is written with the next batch.
     */
    private void saveData(boolean isEnd) {
        distCache = 0.0f;
        if (isEnd &&
                tempList.size() >= 2) {
            tempList.clear();
        }

        List<ZLocation> list = new ArrayList<ZLocation>();
        int i = lastWriteIndex;
        for (; i < zlocationList.size(); i++) {
            list.add(zlocationList.get(i).clone());
        }
        if (list.size() >= 3 && mpathSmoothTool != null) {
            list = mpathSmoothTool.pathOptimize(list);
            if (!isEnd) {
                list.remove(list.size() - 1);
            }
        }
        try {
            FileWriter fw = new FileWriter(realPath, true);
            StringBuffer writeSBuffer = new StringBuffer();
            // Opens a bracket only when a segment starts (lastWriteIndex 0): "[" for the first
            // segment of the file and ",[" for later ones.
            if (lastWriteIndex == 0 && lineList.size() == 0) {
                writeSBuffer.append("[");
            } else if (lastWriteIndex == 0) {
                writeSBuffer.append(",[");
            }
            // On later batches, list[0] is the join point that was already written, so it is
            // skipped but still used as the start of the first distance segment.
            int st = 0;
            if( lastWriteIndex > 0){
                st = 1;
            }
            if (list != null && list.size() > 0) {
                for (i = st; i < list.size(); i++) {
                    if (i > 0 || lastWriteIndex > 0) {
                        writeSBuffer.append(",");
                        // Distance is counted only between points that are actually written, so
                        // points held back are not counted twice.
                        sportsDistCount(list.get(i - 1), list.get(i));
                    }
                    JSONObject item = list.get(i).toJsonData();
                    item.remove("speed");
                    writeSBuffer.append(item.toString());
                }
            }
            if (isEnd) {
                writeSBuffer.append("]");
            }
            String writeContent = writeSBuffer.toString();
            LogUtil.W(writeContent);
            // A final save with no points would write only "[]" or ",[]", so that text is skipped.
            if (!writeContent.equals("[]") && !writeContent.equals(",[]"))
                fw.write(writeContent);
            // Sets the next start to two before the end and puts the last written smoothed point
            // there. For example, with 12 points the index becomes 10, element 10 becomes the last
            // written point, and the next batch starts from it.
            lastWriteIndex = zlocationList.size() -2;
            if(lastWriteIndex < 0 ){
                lastWriteIndex = 0;
            }else if(list.size()>0){
                zlocationList.set(lastWriteIndex, list.get(list.size()-1));
            }
            fw.flush();
            fw.close();
            // Saves the distance, steps and end data gathered during this write to the database,
            // then sends a refresh callback with no location.
            if (dbHelper != null) {
                dbHelper.updateItemByID(sportsHistory);
            }
            SportsBack.locationCallBack(mModuleContext, null, mAngle, true, sportsHistory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the caller's sqlStr through the DB helper when it is non-empty.
     */
    public void execSql(UZModuleContext moduleContext) {
        if (dbHelper == null) {
            dbHelper = SportsDBHelper.factory(mContext);
        }
        String sql = moduleContext.optString("sqlStr", "");
        if (!sql.equals("")) {
            dbHelper.execSQL(sql);
        }
    }

    /**
     * Maps the display rotation to degrees, with 270 returned as -90; any other value returns 0.
     */
    public static int getScreenRotationOnPhone(Context context) {
        final Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return -90;
        }
        return 0;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                float x = event.values[0];
                //后面是当前屏幕的旋转角度，一个APP只要地图展示正常，不考虑默认支持的屏幕方向有几个
                x += getScreenRotationOnPhone(mContext);
                x %= 360.0F;
                if (x > 180.0F)
                    x -= 360.0F;
                else if (x < -180.0F)
                    x += 360.0F;

                mAngle = x;
                if (mAngle < 0) {
                    mAngle += 360.0F;
                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 周期性回调定位
     */
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        addLocation(aLocation);
    }

    private NotificationManager notificationManager = null;
    boolean isCreateChannel = false;

    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";

    @SuppressLint("NewApi")
    private Notification buildNotification(JSONObject notificationJson) {
        Notification notification = null;
        String appName = notificationJson.optString("title", SportsUtil.getAppName(mContext));
        String contentText = notificationJson.optString("content", "正在后台运行");
        if (notificationManager == null) {
            notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isCreateChannel) {
            notificationManager.createNotificationChannel(new NotificationChannel(mContext.getPackageName(), NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
            isCreateChannel = true;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mContext.getPackageName());
        builder.setSmallIcon(getIconResId(mContext))
                .setContentTitle(appName)
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    /**
     * Returns the application icon resource, or 0 if the package lookup throws.
     */
    private int getIconResId(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        int resId = 0;
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            resId = info.icon;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }

    private Timer timer;

    /**
     * Cancels any running timer first, so only one ticks per instance. It starts now and adds 1 to
     * use_time every 1000 ms on the timer's own thread while a session exists.
     */
    public void startTime() {
        if (timer != null) {
            stopTime();
        }
        timer = new Timer("运动计时器");
        TimerTask task = new TimerTask() {
            public void run() {
                LogUtil.D(new Date().toString());
                if (sportsHistory != null) {
                    sportsHistory.setUse_time(sportsHistory.getUse_time() + 1);
                }
            }
        };
        timer.schedule(task, new Date(), 1000);
    }

    public void stopTime() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
