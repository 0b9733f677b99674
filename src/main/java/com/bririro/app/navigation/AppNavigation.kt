package com.bririro.app.navigation

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.di.appGraph
import com.bririro.app.ui.screens.home.HomeScreen
import com.bririro.app.ui.screens.downloads.DownloadsScreen
import com.bririro.app.ui.screens.movies.MovieDetailScreen
import com.bririro.app.ui.screens.movies.MoviesScreen
import com.bririro.app.ui.screens.multiview.MultiViewScreen
import com.bririro.app.ui.screens.plugins.PluginsScreen
import com.bririro.app.ui.screens.dashboard.DashboardScreen
import com.bririro.app.ui.screens.favorites.FavoritesScreen
import com.bririro.app.ui.screens.player.PlayerRequest
import com.bririro.app.ui.screens.player.PlayerScreen
import com.bririro.app.ui.screens.epg.EpgScreen
import com.bririro.app.ui.screens.epg.guidePlayerRoute
import com.bririro.app.ui.screens.provider.ProviderSetupScreen
import com.bririro.app.ui.screens.settings.SettingsScreen
import com.bririro.app.ui.screens.series.SeriesDetailScreen
import com.bririro.app.ui.screens.series.SeriesScreen
import com.bririro.app.ui.design.AppColors
import com.bririro.domain.model.AppLandingDestination
import com.bririro.domain.model.AppTopLevelDestination
import com.bririro.domain.model.ContentType
import kotlinx.coroutines.flow.first

internal const val PROVIDER_SETUP_ROUTE = "provider_setup"
internal const val FAVORITES_ROUTE = "favorites"
internal const val MOVIE_DETAIL_ROUTE = "movie_detail"
internal const val SERIES_DETAIL_ROUTE = "series_detail"

internal val AppTopLevelDestination.route: String
    get() = when (this) {
        AppTopLevelDestination.HOME -> "dashboard"
        AppTopLevelDestination.LIVE_TV -> "home"
        else -> name.lowercase()
    }

internal val AppTopLevelDestination.labelResId: Int
    get() = when (this) {
        AppTopLevelDestination.HOME -> R.string.nav_home
        AppTopLevelDestination.LIVE_TV -> R.string.nav_live_tv
        AppTopLevelDestination.EPG -> R.string.nav_epg
        AppTopLevelDestination.MOVIES -> R.string.nav_movies
        AppTopLevelDestination.SERIES -> R.string.nav_series
        AppTopLevelDestination.DOWNLOADS -> R.string.nav_downloads
        AppTopLevelDestination.PLUGINS -> R.string.nav_plugins
        AppTopLevelDestination.SETTINGS -> R.string.nav_settings
    }

/** The app's navigation: the top tabs over the NavHost, opened on the landing destination. */
@Composable
fun AppNavigation() {
    val graph = LocalContext.current.appGraph
    val preferences = graph.preferencesRepository
    // The start destination is read once; the tabs follow the stored list as it changes.
    val landing by produceState<AppLandingDestination?>(null) {
        value = AppTopLevelDestination.resolveLandingDestination(
            preferences.appLandingDestination.first(),
            preferences.appTopLevelDestinations.first(),
        )
    }
    val hasProvider by produceState<Boolean?>(null) { value = graph.providerRepository.getProviders().first().isNotEmpty() }
    val destinations by preferences.appTopLevelDestinations.collectAsState(AppTopLevelDestination.defaultOrder)
    AppNavHost(landing ?: return, hasProvider ?: return, destinations)
}

@Composable
private fun AppNavHost(landing: AppLandingDestination, hasProvider: Boolean, destinations: List<AppTopLevelDestination>) {
    val graph = LocalContext.current.appGraph
    val navController = rememberNavController()
    val landingRoute = AppTopLevelDestination.valueOf(landing.name).route
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val showTabs = destinations.any { it.route == currentRoute }
    Column(Modifier.fillMaxSize().background(AppColors.canvas)) {
        if (showTabs) {
            TopNavigation(destinations, currentRoute) { navController.openTopLevel(it) }
        }
        NavHost(navController, startDestination = if (hasProvider) landingRoute else PROVIDER_SETUP_ROUTE, modifier = Modifier.fillMaxSize()) {
            composable(
                "$PROVIDER_SETUP_ROUTE?providerId={providerId}",
                arguments = listOf(navArgument("providerId") { type = NavType.LongType; defaultValue = 0L }),
            ) {
                ProviderSetupScreen(
                    viewModel = viewModel(factory = graph.viewModelFactory),
                    onDone = {
                        navController.navigate(landingRoute) {
                            popUpTo(navController.graph.id) { inclusive = true }
                        }
                    },
                    onBack = { if (!navController.popBackStack()) navController.navigate(landingRoute) },
                )
            }
            AppTopLevelDestination.entries.forEach { destination ->
                composable(destination.route) {
                    when (destination) {
                        AppTopLevelDestination.HOME -> DashboardScreen(
                            viewModel = viewModel(factory = graph.viewModelFactory),
                            onOpenChannel = { navController.navigate("player?channelId=${it.id}&providerId=${it.providerId}") },
                            onOpenMovie = { navController.navigate("movie_detail/$it") },
                            onOpenSeries = { navController.navigate("series_detail/$it") },
                            onOpenFavorites = { navController.navigate(FAVORITES_ROUTE) },
                            onOpenSettings = { navController.openTopLevel(AppTopLevelDestination.SETTINGS) },
                        )
                        AppTopLevelDestination.LIVE_TV -> HomeScreen(
                            viewModel = viewModel(factory = graph.viewModelFactory),
                            multiViewViewModel = viewModel(factory = graph.viewModelFactory),
                            onChannelClick = { channel, category, provider, combinedProfileId, _ ->
                                navController.navigate(
                                    "player?channelId=${channel.id}&providerId=${provider?.id ?: channel.providerId}" +
                                        "&categoryId=${category?.id ?: ""}&combinedProfileId=${combinedProfileId ?: ""}",
                                )
                            },
                            onNavigate = { navController.openExternalRequest(it) },
                        )
                        AppTopLevelDestination.EPG -> EpgScreen(
                            viewModel = viewModel(factory = graph.viewModelFactory),
                            onPlayChannel = { channel, categoryId, _, profileId, providerIds ->
                                navController.navigate(guidePlayerRoute(channel, categoryId, profileId, providerIds))
                            },
                            onPlayArchive = { channel, _, categoryId, _, profileId, providerIds ->
                                navController.navigate(guidePlayerRoute(channel, categoryId, profileId, providerIds))
                            },
                        )
                        AppTopLevelDestination.MOVIES -> MoviesScreen(viewModel(factory = graph.viewModelFactory)) {
                            navController.navigate("$MOVIE_DETAIL_ROUTE/${it.id}")
                        }
                        AppTopLevelDestination.SERIES -> SeriesScreen(viewModel(factory = graph.viewModelFactory)) {
                            navController.navigate("$SERIES_DETAIL_ROUTE/${it.id}")
                        }
                        AppTopLevelDestination.DOWNLOADS -> DownloadsScreen(viewModel(factory = graph.viewModelFactory)) {
                            navController.navigate(vodPlayerRoute(ContentType.MOVIE, it.movieId, it.providerId, it.fileUri, it.title))
                        }
                        AppTopLevelDestination.PLUGINS -> PluginsScreen(graph.pluginManager)
                        AppTopLevelDestination.SETTINGS -> SettingsScreen(
                            viewModel = viewModel(factory = graph.viewModelFactory),
                            onAddProvider = { navController.navigate(PROVIDER_SETUP_ROUTE) },
                            onEditProvider = { navController.navigate("$PROVIDER_SETUP_ROUTE?providerId=${it.id}") },
                        )
                    }
                }
            }
            composable("multi_view") { MultiViewScreen(viewModel(factory = graph.viewModelFactory)) }
            composable(FAVORITES_ROUTE) {
                FavoritesScreen(
                    viewModel = viewModel(factory = graph.viewModelFactory),
                    onOpenChannel = { channelId, providerId -> navController.navigate("player?channelId=$channelId&providerId=$providerId") },
                    onOpenMovie = { navController.navigate("movie_detail/$it") },
                    onOpenSeries = { navController.navigate("series_detail/$it") },
                )
            }
            composable(
                "$MOVIE_DETAIL_ROUTE/{movieId}",
                arguments = listOf(navArgument("movieId") { type = NavType.LongType }),
            ) {
                MovieDetailScreen(
                    viewModel = viewModel(factory = graph.viewModelFactory),
                    onBack = { navController.popBackStack() },
                    onPlay = { navController.navigate(vodPlayerRoute(ContentType.MOVIE, it.id, it.providerId, it.streamUrl, it.name)) },
                    onOpenMovie = { navController.navigate("$MOVIE_DETAIL_ROUTE/${it.id}") },
                )
            }
            composable(
                "$SERIES_DETAIL_ROUTE/{seriesId}",
                arguments = listOf(navArgument("seriesId") { type = NavType.LongType }),
            ) {
                SeriesDetailScreen(
                    viewModel = viewModel(factory = graph.viewModelFactory),
                    onBack = { navController.popBackStack() },
                    onPlayEpisode = { series, episode ->
                        navController.navigate(
                            vodPlayerRoute(
                                ContentType.SERIES_EPISODE, episode.id, series.providerId, episode.streamUrl, episode.title,
                                series.id, episode.seasonNumber, episode.episodeNumber,
                            ),
                        )
                    },
                )
            }
            composable(
                PLAYER_ROUTE_PATTERN,
                arguments = PLAYER_ROUTE_ARGUMENTS.map { navArgument(it) { type = NavType.StringType; nullable = true } },
            ) { entry ->
                val request = entry.playerRequest()
                if (request == null) {
                    LaunchedEffect(Unit) { returnToPreviousDestination(navController) }
                } else {
                    PlayerScreen(
                        viewModel(factory = graph.viewModelFactory), request,
                        onBack = { navController.popBackStack() },
                        onOpenGuide = { navController.openExternalRequest("epg") },
                    )
                }
            }
        }
    }
    val activity = LocalContext.current as? ComponentActivity
    LaunchedEffect(activity) {
        val data = activity?.intent?.data ?: return@LaunchedEffect
        navController.openExternalRequest(listOfNotNull(data.host, data.path).joinToString("/") + (data.encodedQuery?.let { "?$it" } ?: ""))
    }
}

@Composable
private fun TopNavigation(
    destinations: List<AppTopLevelDestination>,
    currentRoute: String?,
    onSelect: (AppTopLevelDestination) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        destinations.forEach { destination ->
            val selected = destination.route == currentRoute
            Surface(
                onClick = { onSelect(destination) },
                modifier = Modifier.semantics { this.selected = selected },
                shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = if (selected) AppColors.brandMuted else AppColors.canvas,
                    contentColor = if (selected) AppColors.textPrimary else AppColors.textSecondary,
                    focusedContainerColor = AppColors.focus,
                    focusedContentColor = AppColors.canvas,
                ),
            ) {
                Text(stringResource(destination.labelResId), modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
        }
    }
}

private fun NavHostController.openTopLevel(destination: AppTopLevelDestination) {
    navigate(destination.route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** The live source that a player request names: a combined profile with its providers, or one provider. */
private fun NavBackStackEntry.liveStartupContext(): LiveStartupContext? {
    val profileId = arguments?.getString("combinedProfileId")?.toLongOrNull()
    val profileProviderIds = arguments?.getString("combinedProviderIds")?.split(',')?.mapNotNull { it.toLongOrNull() }.orEmpty()
    val providerId = arguments?.getString("providerId")?.toLongOrNull()
    return when {
        profileId != null && profileProviderIds.isNotEmpty() -> LiveStartupContext.Combined(profileId, profileProviderIds)
        providerId != null -> LiveStartupContext.Provider(providerId)
        else -> null
    }
}

/** A live request needs its channel and live source; a movie or an episode its id, provider and stream. */
private fun NavBackStackEntry.playerRequest(): PlayerRequest? {
    val arguments = arguments ?: return null
    fun long(name: String) = arguments.getString(name)?.toLongOrNull()
    fun int(name: String) = arguments.getString(name)?.toIntOrNull()
    val contentType = arguments.getString("contentType")?.let { name -> ContentType.entries.find { it.name == name } } ?: ContentType.LIVE
    if (contentType != ContentType.LIVE) {
        return PlayerRequest(
            contentId = long("contentId") ?: return null,
            providerId = long("providerId") ?: return null,
            contentType = contentType,
            streamUrl = arguments.getString("streamUrl") ?: return null,
            title = arguments.getString("title"),
            seriesId = long("seriesId"),
            seasonNumber = int("seasonNumber"),
            episodeNumber = int("episodeNumber"),
        )
    }
    val channelId = long("channelId") ?: return null
    val context = liveStartupContext() ?: return null
    return PlayerRequest(
        contentId = channelId,
        providerId = (context as? LiveStartupContext.Provider)?.providerId ?: context.providerIds.first(),
        categoryId = long("categoryId"),
        combinedProfileId = (context as? LiveStartupContext.Combined)?.profileId,
        combinedProviderIds = (context as? LiveStartupContext.Combined)?.providerIds.orEmpty(),
        combinedSourceProviderId = long("combinedSourceProviderId"),
    )
}

/** Opens the route that a request from outside the app names by its first path segment, with its query. */
internal fun NavHostController.openExternalRequest(request: String) {
    val route = request.pathSegments().firstOrNull() ?: return
    val query = request.queryParameters().entries.joinToString("&") { "${it.key}=${android.net.Uri.encode(it.value)}" }
    try {
        navigate(if (query.isEmpty()) route else "$route?$query")
    } catch (e: IllegalArgumentException) {
        // A route that the app does not have leaves the current screen.
        android.util.Log.w("AppNavigation", "No destination for $request", e)
    }
}
