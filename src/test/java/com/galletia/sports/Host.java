/*
 * Plays the engine and the phone under Robolectric. It grants location permission, turns GPS on,
 * registers fake orientation and step-counter sensors, builds an Activity holding a UZWebView, and
 * creates the module class named in module.json. run then interprets one script line. Blank lines
 * and # lines do nothing, while gps, heading, steps and wait drive the fake phone and its clock.
 * Any other word calls the module's jsmethod_ of that name, with the rest of the line as JSON.
 * Every callback result collects in callbacks for tests to inspect.
 */
package com.galletia.sports;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The engine's and the phone's part: builds the module that module.json names and runs script lines against it. */
public class Host {

    /**
     * Every result any call's context has delivered, oldest first. Tests read it by index, by
     * size, or through last.
     */
    public final List<JSONObject> callbacks = new CopyOnWriteArrayList<>();
    public final UZWebView window;
    public final UZModule module;
    private final ShadowSensorManager sensors;
    /**
     * Location timestamps start at the wall-clock time and advance 2000 ms on each gps call, so
     * consecutive locations are exactly 2 s apart in their own time.
     */
    private long time = System.currentTimeMillis();

    public Host() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The app that holds the module has an icon; the background-location notification needs one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        // With location and the GPS provider both enabled, the location SDK can register for
        // updates.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        // Both sensors must exist before the module is built, because its constructor and ZStep
        // look up the default sensor of each type.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        window = new UZWebView(activity);
        activity.setContentView(window);
        // The "class" key in module.json names the module class, which needs a public constructor
        // taking a UZWebView.
        String name = new JSONObject(new String(Files.readAllBytes(Paths.get("module.json")))).getString("class");
        module = (UZModule) Class.forName(name).getConstructor(UZWebView.class).newInstance(window);
    }

    /** Runs one script line; answers a sync call's result, or null. */
    public Object run(String line) throws Exception {
        // Splits the line into a command word and the rest. For example, "startSports {...}" keeps
        // the JSON text whole for calls, while args splits the rest on spaces for numeric
        // commands. Trimming turns a blank line into "".
        String[] words = line.trim().split("\\s+", 2);
        String[] args = words.length > 1 ? words[1].split("\\s+") : new String[0];
        switch (words[0]) {
            case "":
            // Only a standalone # counts as a comment. A line beginning "#note" would go to call
            // and throw "no such call".
            case "#":
                return null;
            case "gps":
                gps(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Float.parseFloat(args[2]));
                return null;
            case "heading":
                sensor(Sensor.TYPE_ORIENTATION, Float.parseFloat(args[0]));
                return null;
            case "steps":
                sensor(Sensor.TYPE_STEP_COUNTER, Float.parseFloat(args[0]));
                return null;
            case "wait":
                // Idles for the given seconds with a condition that never holds. For example,
                // "wait 2.5" runs the looper for about 2500 ms.
                await(() -> false, (long) (Double.parseDouble(args[0]) * 1000));
                return null;
            default:
                // A call with no arguments gets "{}" as its JSON.
                return call(words[0], words.length > 1 ? words[1] : "{}");
        }
    }

    private Object call(String name, String json) throws Exception {
        // Each call gets its own context, whose callback records and prints every result it
        // receives.
        UZModuleContext context = new UZModuleContext(module, json, result -> {
            callbacks.add(result);
            System.out.println(name + " -> " + result);
        });
        // The first method named jsmethod_<name> or jsmethod_<name>_sync is invoked. An async call
        // returns whatever invoke gives, which is null for void. A sync result is printed and
        // re-parsed into a JSONObject from its toString.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals("jsmethod_" + name)) {
                return method.invoke(module, context);
            }
            if (method.getName().equals("jsmethod_" + name + "_sync")) {
                Object result = method.invoke(module, context);
                System.out.println(name + " = " + result);
                return new JSONObject(result.toString());
            }
        }
        throw new IllegalArgumentException("no such call: " + name);
    }

    /** Once the SDK listens, sends a GPS fix two seconds after the last one, then waits up to 3 s for a callback to it. */
    public void gps(double lat, double lon, float speed) throws InterruptedException {
        // Advances the main looper 2 s first, in step with the 2 s added to the location's time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setAltitude(50);
        location.setTime(time += 2000);
        // Stamped from the Robolectric elapsed clock that idleMainLooper advances.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        location.setExtras(extras);
        ShadowLocationManager gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        // Waits up to 3 s for a location listener to register, since without one simulateLocation
        // reaches nobody.
        await(() -> !gps.getLocationUpdateListeners().isEmpty(), 3000);
        // Counting callbacks before sending lets the wait end at the first new callback. If the
        // location produced none, the wait ends after 3 s, which is what tests of dropped
        // locations rely on.
        int count = callbacks.size();
        gps.simulateLocation(location);
        await(() -> callbacks.size() > count, 3000);
    }

    private void sensor(int type, float value) {
        Sensor sensor = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class).getDefaultSensor(type);
        // The value goes in values[0], where both the step count and the orientation azimuth are
        // read from.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{value, 0, 0}).build(), sensor);
    }

    /** Idles the main looper, its clock keeping pace, until done or the time is up. */
    private static void await(BooleanSupplier done, long millis) throws InterruptedException {
        // Checks done, advances the looper 20 ms, then sleeps 20 ms of real time, so the looper
        // clock and the wall clock move together. A 3000 ms limit is about 150 rounds.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** The last callback that holds the given key. */
    public JSONObject last(String key) {
        // Scans from newest to oldest and returns null when no callback has the key.
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).has(key)) {
                return callbacks.get(i);
            }
        }
        return null;
    }
}
