/*
 * Drives the real module end to end through Host, as JavaScript calls and phone events, and checks
 * results through callbacks, sync returns, the track file, the database listing, the window's
 * views and private fields of the map overlay. Each test begins a session with start, which keeps
 * that session's row for later lookups. The database persists between tests, so rows are found by
 * sports_id rather than by position.
 */
package com.galletia.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.location.LocationManager;

import com.amap.api.location.APSService;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/** Each job of the module, run as JS and the phone would run it. */
@RunWith(RobolectricTestRunner.class)
public class SportsModuleTest {

    /**
     * JUnit creates one instance per test method, so each test gets its own Host and module.
     */
    private final Host host = new Host();
    private JSONObject row;
    /**
     * The number of locations walk has sent in this test. Because it only rises, each new location
     * lies further north, including across later walk calls.
     */
    private int step = 0;

    public SportsModuleTest() throws Exception {
    }

    /** Starts a session that takes fixes without satellites (the SDK sees none here); keeps its row. */
    private void start(String options) throws Exception {
        // limit_star 0 goes with every start. The options text is spliced inside the braces, so it
        // must begin with a comma, as in ", \"sports_type\": 2".
        host.run("startSports {\"limit_star\": 0" + options + "}");
        row = current();
    }

    private JSONObject current() throws Exception {
        // getCurrData's sync result holds the current record under data.
        return ((JSONObject) host.run("getCurrData")).getJSONObject("data");
    }

    private String track() throws Exception {
        // Reads the whole track file named by the row, after resolving its path through the
        // module's makeRealPath.
        return new String(Files.readAllBytes(Paths.get(host.module.makeRealPath(row.getString("data_file_path")))));
    }

    /** The session's row in getSportList, or null; the database outlives each test. */
    private JSONObject listed() throws Exception {
        JSONArray rows = ((JSONObject) host.run("getSportList")).getJSONArray("data");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("sports_id").equals(row.getString("sports_id"))) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /** Fixes 33 m apart, northwards. */
    private void walk(int fixes) throws Exception {
        for (int i = 0; i < fixes; i++) {
            // Latitude is 39.9 + 0.0003×step, so step 2 gives 39.9006. Speed is 3 m/s each time.
            host.gps(39.9 + 0.0003 * step++, 116.4, 3);
        }
    }

    private JSONObject lastRow() {
        return host.last("data").optJSONObject("data");
    }

    /** Whether the SDK listens to GPS, a second after the last call. */
    private boolean listening() throws Exception {
        host.run("wait 1");
        return !shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .getLocationUpdateListeners().isEmpty();
    }

    /** A private field of the module's own objects, for what only the map or the clock would show. */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields are not
        // found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private Object overlay(String name) throws Exception {
        // Follows module.sports.mapOverlay to the named field, so renaming any of those three
        // fields breaks these tests.
        return field(field(field(host.module, "sports"), "mapOverlay"), name);
    }

    @Test
    public void startSportsMakesARowAndItsTrackFile() throws Exception {
        start(", \"sports_type\": 2");
        assertEquals("open", host.callbacks.get(0).getString("eventType"));
        assertEquals(2, row.getInt("type_id"));
        assertEquals("fs://res/record/" + row.getString("sports_id") + ".json", row.getString("data_file_path"));
        assertEquals("", track());
        assertTrue(listening());
        // Starts the service the module asked for, then checks that its last foreground
        // notification names a channel that exists.
        Notification shown = shadowOf(Robolectric.buildService(APSService.class, shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()).create().startCommand(0, 0).get()).getLastForegroundNotification();
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannel(shown.getChannelId()));
    }

    @Test
    public void keptFixesReachJsAndRejectedOnesSayFalse() throws Exception {
        start("");
        walk(1);
        assertTrue(host.last("location").getBoolean("status"));
        assertNotEquals("", lastRow().getString("start_latlng"));
        assertTrue(lastRow().has("end_time"));
        // The location at 39.95 is about 5.5 km (0.05° × 111 km) from the previous one, only 2 s
        // later and at speed 0, and its callback is expected to report status false.
        host.gps(39.95, 116.4, 0);
        assertFalse(host.last("data").getBoolean("status"));
    }

    @Test
    public void repeatsQuickFixesJumpsAndFewSatellitesAreDropped() throws Exception {
        start(", \"limit_time\": 5000");
        walk(1);
        int count = host.callbacks.size();
        // With limit_time 5000, both the repeated point and the next location 2 s later are
        // expected to add no callback.
        host.gps(39.9, 116.4, 3);
        walk(1);
        assertEquals(count, host.callbacks.size());
        host.run("finishSports");
        start(", \"limit_dist\": 10");
        count = host.callbacks.size();
        // With limit_dist 10, two locations 33 m apart are expected to produce only one callback.
        walk(2);
        assertEquals(count + 1, host.callbacks.size());
        host.run("finishSports");
        // A plain startSports omits limit_star, and its first location is expected to report
        // status false.
        host.run("startSports");
        walk(1);
        assertFalse(host.last("data").getBoolean("status"));
    }

    @Test
    public void chunksGoToTheTrackFileAndTheRow() throws Exception {
        start(", \"limit_size\": 3");
        // With limit_size 3, four locations are expected to have written points to the track file
        // and distance to the row before finishing. finishSports must then raise that distance
        // further.
        walk(4);
        double distance = current().getDouble("distance");
        assertTrue(distance > 0);
        assertTrue(track().startsWith("[{"));
        host.run("finishSports");
        assertTrue(lastRow().getDouble("distance") > distance);
    }

    @Test
    public void finishSportsClosesTheRowWithItsDistance() throws Exception {
        start("");
        host.gps(39.9, 116.4, 3);
        // The points are 0.0001° apart, about 11 m, so the finished distance must exceed 5.
        host.gps(39.9001, 116.4, 3);
        host.run("finishSports");
        JSONObject finished = listed();
        assertEquals(1, finished.getInt("status"));
        assertTrue(finished.getDouble("distance") > 5);
        JSONArray points = new JSONArray(track());
        assertEquals(2, points.length());
        // Stored points are expected to carry no speed key.
        assertFalse(points.getJSONObject(0).has("speed"));
        assertFalse(((JSONObject) host.run("getCurrData")).getBoolean("status"));
        host.run("startSports");
        // After finishing, a new start must open a record with a new id.
        assertNotEquals(row.getString("sports_id"), current().getString("sports_id"));
    }

    @Test
    public void stopSportsClosesTheSegmentAndStartSportsOpensAnother() throws Exception {
        start("");
        walk(3);
        host.run("stopSports");
        assertTrue(track().endsWith("]"));
        assertFalse(listening());
        host.run("startSports");
        walk(3);
        host.run("stopSports");
        // Wrapping the file in brackets parses only if the segments are written comma-separated.
        // The second segment must hold more than one point.
        JSONArray segments = new JSONArray("[" + track() + "]");
        assertEquals(2, segments.length());
        assertTrue(segments.getJSONArray(1).length() > 1);
    }

    @Test
    public void theMapDrawsTheLiveLineAndSmoothedSublines() throws Exception {
        start("");
        host.run("openMap {\"rect\": {\"x\": 10, \"w\": 320, \"h\": 480}}");
        // The first child of the window is the map view, and its width comes from rect.w.
        assertEquals(320, host.window.getChildAt(0).getLayoutParams().width);
        walk(3);
        Polyline line = (Polyline) ((Map<?, ?>) overlay("lines")).get("1");
        assertEquals(3, line.getPoints().size());
        assertEquals(host.last("location").getJSONObject("location").getDouble("lat"), line.getPoints().get(2).latitude, 1e-9);
        walk(7);
        assertEquals(9, ((Polyline) ((Map<?, ?>) overlay("lines")).get("1_1")).getPoints().size());
        assertEquals(2, line.getPoints().size());
        host.run("closeMap");
        assertEquals(0, host.window.getChildCount());
        host.run("openMap");
        walk(1);
        // After reopening, the overlay must draw on the new view's map rather than the destroyed
        // one.
        assertEquals(((MapView) host.window.getChildAt(0)).getMap(), overlay("aMap"));
    }

    @Test
    public void distanceMarksArePlacedByJsAndByDistance() throws Exception {
        start(", \"limit_size\": 3, \"markdist\": 20, \"distMarkOption\": {}");
        host.run("openMap");
        host.run("addDistMark {\"lat\": 0, \"lon\": 116.4}");
        walk(1);
        Map<?, ?> marks = (Map<?, ?>) overlay("marks");
        // The mark at latitude 0 is expected not to be drawn.
        assertTrue(marks.isEmpty());
        String mark = "addDistMark {\"lat\": 39.9, \"lon\": 116.4, \"markText\": \"8\", \"id\": \"a\", \"size\": 30}";
        host.run(mark);
        Marker marker = (Marker) marks.get("a");
        host.run(mark);
        // Adding id a a second time must remove the first marker and put a new one at 39.9, whose
        // icon width follows size 30.
        assertTrue(marker.isRemoved());
        assertEquals(39.9, ((Marker) marks.get("a")).getPosition().latitude, 1e-9);
        assertEquals(30, ((Marker) marks.get("a")).getOptions().getIcon().getWidth());
        // With markdist 20 and limit_size 3, four more locations are expected to place mark dist_1
        // and record "dist":1 in dist_point.
        walk(4);
        assertTrue(marks.containsKey("dist_1"));
        assertTrue(current().getString("dist_point").contains("\"dist\":1"));
    }

    @Test
    public void theHeadingGoesWithEachFix() throws Exception {
        start("");
        host.run("heading 200");
        walk(1);
        // The last orientation azimuth, 200, is expected to come back as the angle with the next
        // location.
        assertEquals(200, host.last("data").getInt("angle"));
    }

    @Test
    public void stepsRaiseTheStepNumber() throws Exception {
        start("");
        host.run("steps 10");
        walk(1);
        host.run("steps 30");
        walk(1);
        // The step count is cumulative, so readings of 10 and then 30 are expected to give
        // step_num 20.
        assertEquals(20, lastRow().getInt("step_num"));
        host.run("setStepNum {\"stepnum\": 500}");
        host.run("setStepNum {\"stepnum\": 100}");
        host.run("stopSports");
        // Of the two setStepNum values, 500 and then 100, the larger one is expected to remain
        // after stopping.
        assertEquals(500, current().getInt("step_num"));
    }

    @Test
    public void aSessionSilentForAnHourIsFinishedAtTheNextFix() throws Exception {
        start("");
        Field check = Sports.class.getDeclaredField("lastLiveCheck");
        check.setAccessible(true);
        // Backdating lastLiveCheck by 61 minutes and then calling sportsLive is expected to keep
        // the session running. Backdating it again without sportsLive is expected to finish the
        // session at the next location, giving status 1.
        check.set(field(host.module, "sports"), System.currentTimeMillis() - 61 * 60 * 1000);
        host.run("sportsLive");
        walk(1);
        assertTrue(host.last("data").getBoolean("status"));
        check.set(field(host.module, "sports"), System.currentTimeMillis() - 61 * 60 * 1000);
        walk(1);
        assertEquals(1, listed().getInt("status"));
    }

    @Test
    public void useTimeCountsSecondsWhileRunning() throws Exception {
        start("");
        host.run("wait 2.5");
        host.run("stopSports");
        int used = current().getInt("use_time");
        // About 2.5 s of running must give at least 2 s of use_time.
        assertTrue(used >= 2);
        host.run("wait 2.5");
        host.run("startSports");
        host.run("stopSports");
        // The time spent stopped must add at most 1 s when restarting and stopping right away.
        assertTrue(current().getInt("use_time") <= used + 1);
    }

    @Test
    public void recordsAreReadSyncedChangedAndDeleted() throws Exception {
        start("");
        String id = "{\"sportsid\": \"" + row.getString("sports_id") + "\"}";
        // getSportData for the session's id must match getCurrData's row exactly, and an unknown
        // id must report status false.
        assertEquals(row.toString(), ((JSONObject) host.run("getSportData " + id)).getJSONObject("data").toString());
        assertFalse(((JSONObject) host.run("getSportData {\"sportsid\": \"none\"}")).getBoolean("status"));
        host.run("finishSports");
        host.run("finishSync " + id);
        // finishSync on a finished record is expected to set status 2.
        assertEquals(2, lastRow().getInt("status"));
        host.run("execSql {\"sqlStr\": \"UPDATE sports SET type_id = 7 WHERE sports_id = '" + row.getString("sports_id") + "'\"}");
        assertEquals(7, listed().getInt("type_id"));
        // execSql and deleteSports pass their SQL text through, so the update shows in the listing
        // and the delete removes the row.
        host.run("deleteSports {\"where\": \"sports_id = '" + row.getString("sports_id") + "'\"}");
        assertNull(listed());
    }
}
