package com.bririro.app

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.lifecycleScope
import com.bririro.app.di.appGraph
import com.bririro.app.navigation.AppNavigation
import com.bririro.app.ui.theme.BririRoTheme
import com.bririro.domain.model.AppTimeFormat
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = appGraph.preferencesRepository
        lifecycleScope.launch { preferences.appLanguage.collect(::applyLanguage) }
        setContent {
            val timeFormat by preferences.appTimeFormat.collectAsState(AppTimeFormat.SYSTEM)
            CompositionLocalProvider(LocalAppTimeFormat provides timeFormat) { BririRoTheme { AppNavigation() } }
        }
    }

    /** res holds English only, so the stored language shows in dates and numbers. */
    private fun applyLanguage(tag: String) {
        val locale = if (tag == "system") Resources.getSystem().configuration.locales[0] else Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val configuration = Configuration(resources.configuration).apply { setLocale(locale) }
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}

/** The time format chosen in Settings, for the times the app shows. */
val LocalAppTimeFormat = staticCompositionLocalOf { AppTimeFormat.SYSTEM }

fun AppTimeFormat.dateFormat(context: Context): DateFormat = when (this) {
    AppTimeFormat.SYSTEM -> android.text.format.DateFormat.getTimeFormat(context)
    AppTimeFormat.H12 -> SimpleDateFormat("h:mm a", Locale.getDefault())
    AppTimeFormat.H24 -> SimpleDateFormat("HH:mm", Locale.getDefault())
}
