// Stand-in for the AMap location client, which no registry serves: only the members the app calls.
// It reports the device's own location (Android's LocationManager, GPS then network provider) every
// interval, with AMap's error codes: 12 without the location permission, 15 for a mock fix while
// mock locations are off. Without the privacy agreement the client cannot be made, as in the SDK.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static boolean privacyShown;
    private static boolean privacyAgreed;

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    public static void updatePrivacyShow(Context context, boolean contains, boolean show) {
        privacyShown = contains && show;
    }

    public static void updatePrivacyAgree(Context context, boolean agree) {
        privacyAgreed = agree;
    }

    public AMapLocationClient(Context context) throws Exception {
        if (!privacyShown || !privacyAgreed) throw new Exception("privacy agreement missing");
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        started = true;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(tick);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started || listener == null) return;
            AMapLocation fix = measure();
            if (fix != null) listener.onLocationChanged(fix);
            handler.postDelayed(this, Math.max(option.getInterval(), 1000));
        }
    };

    private AMapLocation measure() {
        Location location;
        int type;
        try {
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            type = 1;
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                type = 5;
            }
        } catch (SecurityException denied) {
            return new AMapLocation(12, 0, 0, 0, 0, 0, false);
        }
        if (location == null) return null;
        boolean mock = Build.VERSION.SDK_INT >= 31 ? location.isMock() : location.isFromMockProvider();
        if (mock && !option.isMockEnable()) return new AMapLocation(15, 0, 0, 0, 0, 0, true);
        return new AMapLocation(0, type, location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime(), mock);
    }
}
