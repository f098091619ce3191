/*
 * Hosts the whole Compose UI in one activity and gates it on view-model state. The welcome screen
 * shows until it has been seen, then the lock screen while app lock is on and not yet unlocked,
 * then the tabbed main scaffold. An update dialog can overlay any of these. MainAppScaffold draws
 * a bottom bar from the AppDestination entries and swaps screens by the selected tab held in the
 * view model. Back from a non-dashboard tab returns to the dashboard.
 */
package com.example

import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.MainViewModel
import com.example.ui.components.AppUpdateDialog
import com.example.ui.security.AppLockScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.welcome.WelcomeLandingScreen
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.AppDestination
import com.example.ui.home.DashboardScreen
import com.example.ui.providers.ProvidersScreen
import com.example.ui.settings.SettingsScreen
import com.example.ui.theme.iosBorderSoft
import com.example.ui.theme.iosCardWhite
import com.example.ui.theme.iosIcyWhite
import com.example.ui.theme.iosSolidBlue
import com.example.ui.theme.iosTextLightGray
import com.example.ui.transactions.TransactionsScreen

class MainActivity : FragmentActivity() {

    /**
     * Scoped to this activity, so it survives configuration changes, and the same instance is
     * handed to every screen below.
     */
    val viewModel: MainViewModel by viewModels()

    override fun onResume() {
        // Also runs on the first launch right after onCreate, so the update check happens at least
        // once per visible session.
        super.onResume()
        // Check for updates every time the activity resumes
        viewModel.checkForAppUpdate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars are transparent with the light style, meaning dark icons drawn over the app's
        // own content.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        
        // Force light status bars and navigation bars
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Set again after enableEdgeToEdge so dark bar icons are enforced whatever the system
        // theme.
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true

        setContent {
            MyApplicationTheme {
                // Each collection pauses while the activity is below STARTED; any new value
                // recomposes this block and re-runs the gate below.
                val hasSeenWelcome by viewModel.hasSeenWelcome.collectAsStateWithLifecycle()
                val isAppLockEnabled by viewModel.isAppLockEnabled.collectAsStateWithLifecycle()
                val isAppUnlocked by viewModel.isAppUnlocked.collectAsStateWithLifecycle()
                val updateInfo by viewModel.appUpdateInfo.collectAsStateWithLifecycle()

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // Welcome is checked before the lock. With hasSeenWelcome false and lock
                    // enabled, the welcome shows first; after onContinue flips the flag, the next
                    // recomposition shows the lock screen.
                    if (!hasSeenWelcome) {
                        WelcomeLandingScreen(
                            onContinue = {
                                viewModel.setHasSeenWelcome(true)
                                // Trigger update check after finishing on-boarding
                                viewModel.checkForAppUpdate()
                            }
                        )
                    } else if (isAppLockEnabled && !isAppUnlocked) {
                        // unlockApp(true) flips isAppUnlocked, so the next recomposition falls
                        // through to the main scaffold.
                        AppLockScreen(
                            viewModel = viewModel,
                            onUnlock = { viewModel.unlockApp(true) }
                        )
                    } else {
                        MainAppScaffold(
                            viewModel = viewModel
                        )
                    }
                }

                // Show the update dialog when a new version is available
                updateInfo?.let { info ->
                    if (info.isUpdateAvailable) {
                        // Drawn after the Box, so it sits above whichever screen is showing. It
                        // appears only when info is non-null and isUpdateAvailable is true.
                        AppUpdateDialog(
                            info = info
                        )
                    }
                }
            }
        }
    }
}

/**
 * Bottom-tab shell. The selected tab lives in the view model rather than in local state, so it
 * survives recreation and can be changed by any screen that holds the view model.
 */
@Composable
fun MainAppScaffold(viewModel: MainViewModel) {
    val context = LocalContext.current
    val currentTab by viewModel.selectedTab.collectAsStateWithLifecycle()

    // Intercept the system Back action
    BackHandler(enabled = currentTab != AppDestination.DASHBOARD) {
        // On the dashboard the handler is disabled, so back falls through to the default system
        // behaviour instead of being consumed here.
        viewModel.selectTab(AppDestination.DASHBOARD)
    }

    // Zero contentWindowInsets means innerPadding holds only the space taken by the bottom bar;
    // status-bar insets are left to each screen.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            NavigationBar(
                modifier = Modifier.border(BorderStroke(0.8.dp, iosBorderSoft)),
                containerColor = iosCardWhite,
                tonalElevation = 0.dp
            ) {
                // Tab order follows the enum's declaration order, and each entry supplies its own
                // icon, title and test tag.
                AppDestination.entries.forEach { dest ->
                    val isSelected = currentTab == dest
                    NavigationBarItem(
                        selected = isSelected,
                        onClick = { viewModel.selectTab(dest) },
                        icon = {
                            Icon(
                                imageVector = dest.icon,
                                contentDescription = dest.title
                            )
                        },
                        modifier = Modifier.testTag(dest.testTag),
                        label = {
                            Text(
                                text = dest.title,
                                fontSize = 11.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = iosSolidBlue,
                            selectedTextColor = iosSolidBlue,
                            indicatorColor = iosIcyWhite,
                            unselectedIconColor = iosTextLightGray,
                            unselectedTextColor = iosTextLightGray
                        )
                    )
                }
            }
        },
        containerColor = iosIcyWhite,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        when (currentTab) {
            // A new AppDestination entry shows up in the bar automatically but needs its own
            // branch here to get content.
            AppDestination.DASHBOARD -> DashboardScreen(viewModel, Modifier.padding(innerPadding))
            AppDestination.PROVIDERS -> ProvidersScreen(viewModel, Modifier.padding(innerPadding))
            AppDestination.TRANSACTIONS -> TransactionsScreen(viewModel, Modifier.padding(innerPadding))
            AppDestination.SETTINGS -> SettingsScreen(viewModel, Modifier.padding(innerPadding))
        }
    }
}
