package com.bririro.app

import android.app.Application
import com.bririro.app.di.AppGraph

class BririRoApplication : Application() {
    val graph by lazy { AppGraph(this) }

    override fun onCreate() {
        super.onCreate()
        graph.crashReportStore.install()
    }
}
