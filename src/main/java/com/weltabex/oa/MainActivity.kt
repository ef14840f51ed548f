package com.weltabex.oa

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import com.weltabex.oa.ui.theme.BeonOATheme
import com.weltabex.oa.update.AppUpdateHost
import com.weltabex.oa.update.AppUpdateViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Scoped to this activity, so the same update ViewModel survives configuration changes and
        // is reused on recreation.
        val vm = ViewModelProvider(this)[AppUpdateViewModel::class.java]
        setContent {
            BeonOATheme {
                // Update handling wraps the whole app content.
                AppUpdateHost(vm) { BeonApp() }
            }
        }
    }
}
