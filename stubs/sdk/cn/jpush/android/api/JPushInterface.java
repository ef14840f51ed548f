// Stand-in for the JPush client SDK, which no registry serves: only the members the app calls.
// The registration id is the one the push service handed this device; none until it has.
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {
    static final String PREFS = "jpush_client";

    private JPushInterface() {}

    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("registration_id", "");
    }
}
