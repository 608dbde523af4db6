/*
 * Stateless helpers that turn raw values into what the track and the map show: metres between
 * points, a colour per speed band, a label for GPS quality, the app's display name, and a marker
 * image with text on it.
 */
package com.galletia.sports;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.galletia.sports.models.ZLocation;

public class SportsUtil {

    /** 慢、中、快三档速度（米/秒）的颜色 */
    private static final String[] SPEED_COLORS = {"#FF3B30", "#FFCC00", "#34C759"};
    /**
     * Band edges in m/s, in ascending order. SPEED_COLORS must hold exactly one more entry than
     * this array, or getRgba would index past its end.
     */
    private static final float[] SPEED_STEPS = {2f, 4f};

    public static float getDist(ZLocation start, ZLocation end) {
        // Straight-line distance computed by AMapUtils from latitude and longitude only; altitude
        // is ignored.
        return AMapUtils.calculateLineDistance(new LatLng(start.latitude, start.longitude),
                new LatLng(end.latitude, end.longitude));
    }

    public static String getRgba(float speed) {
        int i = 0;
        // Counts how many edges the speed reaches. For example, 1.5 gives index 0, 3 gives 1, and
        // 4 or more gives 2. NaN fails every comparison and gets index 0.
        while (i < SPEED_STEPS.length && speed >= SPEED_STEPS[i]) {
            i++;
        }
        return SPEED_COLORS[i];
    }

    public static String getGPSStatus(AMapLocation location) {
        switch (location.getGpsAccuracyStatus()) {
            case AMapLocation.GPS_ACCURACY_GOOD:
                return "信号强";
            case AMapLocation.GPS_ACCURACY_BAD:
                return "信号弱";
            default:
                return "未知";
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** size×size 的图标，文字画在其上，基线离底边 marginBottom；没有图标时以实心圆代替 */
    public static Bitmap createMarkBitmap(String iconPath, String text, int size, int fontSize,
                                          int color, int marginBottom) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // decodeFile returns null for a missing or undecodable file, which selects the
        // filled-circle fallback.
        Bitmap icon = BitmapFactory.decodeFile(iconPath);
        if (icon != null) {
            // A null source rect scales the whole icon into the size×size square.
            canvas.drawBitmap(icon, null, new Rect(0, 0, size, size), paint);
        } else {
            paint.setColor(Color.rgb(0, 122, 255));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }
        paint.setColor(color);
        paint.setTextSize(fontSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is centred horizontally, and y is its baseline. For example, size 60 with
        // marginBottom 10 puts the baseline at y=50.
        canvas.drawText(text, size / 2f, size - marginBottom, paint);
        return bitmap;
    }
}
