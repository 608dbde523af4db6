/*
 * An Android Service whose onBind returns null, so clients cannot bind to it.
 */
package com.galletia.sports;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 运动时的前台服务
 */
public class SportsForegoundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
