// Stand-in for the JPush client SDK, which no registry serves: only the members the app calls.
// init registers the device once: the registration id is made then and kept in the SDK's own
// preferences, and every init hands it to the app's JPushMessageReceiver (found among the app's
// declared receivers) on the main thread, as the SDK reports a registration.
package cn.jpush.android.api;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import cn.jpush.android.service.JPushMessageReceiver;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class JPushInterface {
    static final String PREFS = "jpush_client";

    private JPushInterface() {}

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        String id = getRegistrationID(app);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("registration_id", id).commit();
        }
        String registered = id;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (JPushMessageReceiver receiver : receivers(app)) receiver.onRegister(app, registered);
        });
    }

    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("registration_id", "");
    }

    private static List<JPushMessageReceiver> receivers(Context app) {
        List<JPushMessageReceiver> found = new ArrayList<>();
        try {
            ActivityInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            for (ActivityInfo info : declared == null ? new ActivityInfo[0] : declared) {
                Class<?> type = Class.forName(info.name, true, app.getClassLoader());
                if (JPushMessageReceiver.class.isAssignableFrom(type)) {
                    found.add((JPushMessageReceiver) type.getDeclaredConstructor().newInstance());
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("JPush receiver not usable", e);
        }
        return found;
    }
}
