package com.brasania.rescuer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brasania.rescuer.ui.AppScreen
import com.brasania.rescuer.util.CrashLog
import com.brasania.rescuer.util.UsageMeter
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

/** The launcher: the crash log, the usage meter and pdfbox's asset loader begin here, then the app's one screen. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashLog.install(applicationContext)
        UsageMeter.init(applicationContext)
        PDFBoxResourceLoader.init(applicationContext)
        setContent { AppScreen() }
    }
}
