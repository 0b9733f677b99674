/*
 * Lists the plugins reported by the plugin manager in a lazily composed, scrolling column. Each
 * plugin gets a card showing its label above its package name.
 */
package com.bririro.app.ui.screens.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.plugins.BririRoPluginManager
import com.bririro.app.ui.design.AppColors

/** The plugins installed beside the app, as [BririRoPluginManager.discoverPlugins] finds them. */
@Composable
fun PluginsScreen(pluginManager: BririRoPluginManager) {
    // Discovery runs once per manager instance and the result is kept across recompositions. A
    // plugin installed while the screen is shown appears only when this remember is recreated.
    val plugins = remember(pluginManager) { pluginManager.discoverPlugins() }
    LazyColumn(Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each key joins the package and the service class, so two services in one package still
        // get separate rows. LazyColumn requires every key to be unique.
        items(plugins, key = { it.packageName + "/" + it.serviceClassName }) { plugin ->
            Surface {
                Column(Modifier.padding(16.dp)) {
                    Text(plugin.label, color = AppColors.textPrimary)
                    Text(plugin.packageName, color = AppColors.textSecondary)
                }
            }
        }
    }
}
