package com.brasania.rescuer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brasania.rescuer.ui.AppScreen
import com.brasania.rescuer.util.CrashLog
import com.brasania.rescuer.util.UsageMeter

/** The launcher: the crash log and the usage meter begin here, then the app's one screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(applicationContext)
        UsageMeter.init(applicationContext)
        setContent { AppScreen() }
    }
}
