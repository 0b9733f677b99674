package com.bririro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.bririro.app.navigation.AppNavigation
import com.bririro.app.ui.theme.BririRoTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BririRoTheme { AppNavigation() } }
    }
}
