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

class MainActivity : FragmentActivity() {

    val viewModel: MainViewModel by viewModels()

    /**
     * onResume also runs after onCreate on first launch, so the check happens at start and on
     * every return to the activity.
     */
    override fun onResume() {
        super.onResume()
        // Check for updates every time the activity resumes
        viewModel.checkForAppUpdate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        
        // Force light status bars and navigation bars
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Set after enableEdgeToEdge so these values override its styles. Light appearance draws
        // dark icons over the transparent bars.
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true

        setContent {
            MyApplicationTheme {
                val hasSeenWelcome by viewModel.hasSeenWelcome.collectAsStateWithLifecycle()
                val isAppLockEnabled by viewModel.isAppLockEnabled().collectAsStateWithLifecycle()
                val isAppUnlocked by viewModel.isAppUnlocked().collectAsStateWithLifecycle()
                val updateInfo by viewModel.appUpdateInfo.collectAsStateWithLifecycle()

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // Branch order decides the gate: welcome comes first, so the lock screen is
                    // never shown before onboarding finishes. The main scaffold appears only when
                    // the lock is off or already unlocked.
                    if (!hasSeenWelcome) {
                        WelcomeLandingScreen(
                            onContinue = {
                                viewModel.setHasSeenWelcome(true)
                                // Trigger update check after finishing on-boarding
                                viewModel.checkForAppUpdate()
                            }
                        )
                    } else if (isAppLockEnabled && !isAppUnlocked) {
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
                        // This sits outside the Box, so the dialog is composed whichever branch is
                        // active, including the welcome and lock screens.
                        AppUpdateDialog(
                            info = info
                        )
                    }
                }
            }
        }
    }
}
