package com.bririro.app

import android.app.Application
import com.bririro.app.di.AppGraph

class BririRoApplication : Application() {
    val graph by lazy { AppGraph(this) }

    override fun onCreate() {
        super.onCreate()
        graph.crashReportStore.install()
        // Catalog indexing that a closed app left unfinished goes on in the background.
        graph.syncManager.resumeStalkerIndexing()
    }
}
