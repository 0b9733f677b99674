package com.bririro.app.navigation

import android.util.Log
import androidx.navigation.NavHostController

internal suspend fun returnToPreviousDestination(navController: NavHostController) {
    Log.w("AppNavigation", "Missing or invalid player request; returning to previous destination")
    val poppedToExistingDestination = navController.popBackStack()
    if (!poppedToExistingDestination) {
        // Nothing to go back to: open home and drop the player entry
        navController.navigate("home") {
            popUpTo("player") { inclusive = true }
            launchSingleTop = true
        }
    }
}
