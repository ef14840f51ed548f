/*
 * At process start, push resumes only when consent is stored and the saved session is a non-demo
 * owner or manager.
 */
package com.weltabex.oa.push

import android.app.Application
import com.weltabex.oa.auth.AuthStore

class BeonApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        if (WorkPush.hasConsent(this) && WorkPush.isManager(AuthStore(this).load())) {
            WorkPush.start(this)
        }
    }
}
