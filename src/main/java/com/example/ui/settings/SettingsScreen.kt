package com.example.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.FirebaseConfig
import com.example.data.update.AppUpdateInfo
import com.example.ui.MainViewModel
import com.example.ui.components.AppUpdateDialog
import com.example.ui.theme.iosBorderSoft
import com.example.ui.theme.iosCardWhite
import com.example.ui.theme.iosIcyWhite
import com.example.ui.theme.iosSolidBlue
import com.example.ui.theme.iosSolidGreen
import com.example.ui.theme.iosSolidRed
import com.example.ui.theme.iosSurfaceElevated
import com.example.ui.theme.iosTextBlack
import com.example.ui.theme.iosTextSecondary
import com.example.ui.util.PermissionUtils
import com.example.ui.util.SoundVibrationManager
import kotlinx.coroutines.launch

/**
 * Both SMS permissions are needed: RECEIVE_SMS for new messages, READ_SMS for the inbox.
 */
private fun isSmsPermissionGranted(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
}

/**
 * POST_NOTIFICATIONS only exists from API 33; below that notifications need no grant.
 */
private fun isNotificationPermissionGranted(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }
}

/**
 * Exactly four ASCII digits. Char.isDigit would also accept other scripts' digits, such as
 * Bengali ones.
 */
private fun isValidPin(pin: String): Boolean {
    return pin.length == 4 && pin.all { it in '0'..'9' }
}

@Composable
fun SettingsScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()

    val firebaseConfig by viewModel.firebaseConfig.collectAsStateWithLifecycle()
    val testConnectionMessage by viewModel.testConnectionMessage.collectAsStateWithLifecycle()
    val isTestingConnection by viewModel.isTestingConnection.collectAsStateWithLifecycle()
    val isAppLockEnabled by viewModel.isAppLockEnabled.collectAsStateWithLifecycle()
    val isBackgroundAllowed by viewModel.isBackgroundAllowed.collectAsStateWithLifecycle()
    val isSoundEnabled by viewModel.isSoundEnabled.collectAsStateWithLifecycle()
    val isVibrationEnabled by viewModel.isVibrationEnabled.collectAsStateWithLifecycle()
    val isOfflineSmsSyncEnabled by viewModel.isOfflineSmsSyncEnabled.collectAsStateWithLifecycle()
    val isSim1Enabled by viewModel.isSim1Enabled.collectAsStateWithLifecycle()
    val isSim2Enabled by viewModel.isSim2Enabled.collectAsStateWithLifecycle()

    // Firebase edit mode. The fields are filled from the saved config each time Edit is tapped.
    var isEditingConfig by remember { mutableStateOf(false) }
    var apiKey by remember { mutableStateOf("") }
    var authDomain by remember { mutableStateOf("") }
    var databaseURL by remember { mutableStateOf("") }
    var projectId by remember { mutableStateOf("") }
    var storageBucket by remember { mutableStateOf("") }
    var messagingSenderId by remember { mutableStateOf("") }
    var appId by remember { mutableStateOf("") }
    var jsonInput by remember { mutableStateOf("") }
    var jsonError by remember { mutableStateOf(false) }

    fun fillFields(config: FirebaseConfig) {
        apiKey = config.apiKey
        authDomain = config.authDomain
        databaseURL = config.databaseURL
        projectId = config.projectId
        storageBucket = config.storageBucket
        messagingSenderId = config.messagingSenderId
        appId = config.appId
    }

    fun typedConfig() = FirebaseConfig(apiKey, authDomain, databaseURL, projectId, storageBucket, messagingSenderId, appId)

    // PIN dialog state. Nothing is saved until Save PIN passes both checks.
    var showPinDialog by remember { mutableStateOf(false) }
    var pin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var pinError by remember { mutableStateOf<String?>(null) }

    // Permission states, read again on every ON_RESUME, so a grant made in a system screen shows
    // when the user comes back.
    var hasSmsPermission by remember { mutableStateOf(isSmsPermissionGranted(context)) }
    var hasNotificationPermission by remember { mutableStateOf(isNotificationPermissionGranted(context)) }
    var isListenerEnabled by remember { mutableStateOf(PermissionUtils.isNotificationListenerEnabled(context)) }

    // Held as MutableState objects without `by`, because checkForManualUpdate writes them itself.
    val isCheckingUpdates = remember { mutableStateOf(false) }
    val manualUpdateInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val showManualUpdateDialog = remember { mutableStateOf(false) }
    val showUpToDateDialog = remember { mutableStateOf(false) }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasSmsPermission = isSmsPermissionGranted(context)
                hasNotificationPermission = isNotificationPermissionGranted(context)
                isListenerEnabled = PermissionUtils.isNotificationListenerEnabled(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        OnDisposeResult(lifecycleOwner, observer)
    }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = iosCardWhite,
        unfocusedContainerColor = iosCardWhite,
        focusedBorderColor = iosSolidBlue,
        unfocusedBorderColor = iosBorderSoft
    )

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = settingsTopBar,
        containerColor = iosIcyWhite
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Firebase Configuration Card
            SettingsCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SectionTitle("Firebase Configuration")
                    // Hidden while editing; Save Config is the way out of edit mode.
                    if (!isEditingConfig) {
                        TextButton(
                            onClick = {
                                SoundVibrationManager.playButtonClick(context)
                                fillFields(firebaseConfig)
                                jsonError = false
                                isEditingConfig = true
                            },
                            modifier = Modifier.testTag("firebase_edit_button"),
                            content = editButtonContent
                        )
                    }
                }

                if (isEditingConfig) {
                    ConfigField(apiKey, { apiKey = it }, "API Key / Database Secret", "fb_api_key", fieldColors)
                    ConfigField(authDomain, { authDomain = it }, "Auth Domain", "fb_auth_domain", fieldColors)
                    ConfigField(databaseURL, { databaseURL = it }, "Database URL", "fb_database_url", fieldColors)
                    ConfigField(projectId, { projectId = it }, "Project ID", "fb_project_id", fieldColors)
                    ConfigField(storageBucket, { storageBucket = it }, "Storage Bucket", "fb_storage_bucket", fieldColors)
                    ConfigField(messagingSenderId, { messagingSenderId = it }, "Messaging Sender ID", "fb_messaging_sender_id", fieldColors)
                    ConfigField(appId, { appId = it }, "App ID", "fb_app_id", fieldColors)

                    Spacer(modifier = Modifier.height(4.dp))
                    // Accepts a whole google-services.json or a flat config object.
                    OutlinedTextField(
                        value = jsonInput,
                        onValueChange = { jsonInput = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .testTag("fb_json_input"),
                        label = { Text("Paste google-services.json or config JSON") },
                        shape = RoundedCornerShape(10.dp),
                        colors = fieldColors
                    )
                    OutlinedButton(
                        onClick = {
                            SoundVibrationManager.playButtonClick(context)
                            val parsed = FirebaseConfig.fromJson(jsonInput)
                            parsed?.let { fillFields(it) }
                            jsonError = parsed == null
                        },
                        modifier = Modifier.testTag("fb_fill_from_json_button"),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("Fill from JSON", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    if (jsonError) {
                        Text(text = "Could not read that JSON.", color = iosSolidRed, fontSize = 12.sp)
                    }
                } else {
                    // Saved values, each with a copy button
                    SavedValueRow(
                        label = "Database URL",
                        value = firebaseConfig.databaseURL,
                        onCopy = {
                            SoundVibrationManager.playButtonClick(context)
                            clipboardManager.setText(AnnotatedString(firebaseConfig.databaseURL))
                        },
                        copyIcon = copyUrlIcon
                    )
                    SavedValueRow(
                        label = "Project ID",
                        value = firebaseConfig.projectId,
                        onCopy = {
                            SoundVibrationManager.playButtonClick(context)
                            clipboardManager.setText(AnnotatedString(firebaseConfig.projectId))
                        },
                        copyIcon = copyProjectIdIcon
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (isEditingConfig) {
                        Button(
                            onClick = {
                                SoundVibrationManager.playButtonClick(context)
                                viewModel.saveFirebaseConfig(typedConfig())
                                isEditingConfig = false
                            },
                            modifier = Modifier.testTag("save_config_button"),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = iosSolidBlue),
                            content = saveConfigButtonContent
                        )
                    }
                    // Tests the typed fields while editing, the saved config otherwise.
                    OutlinedButton(
                        onClick = {
                            SoundVibrationManager.playButtonClick(context)
                            viewModel.testFirebaseConnection(if (isEditingConfig) typedConfig() else firebaseConfig)
                        },
                        modifier = Modifier.testTag("test_connection_button"),
                        enabled = !isTestingConnection,
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        if (isTestingConnection) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                color = iosSolidBlue,
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                        }
                        Text("Test Connection", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                // Shared by the connection test and Save Config
                testConnectionMessage?.let { message ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(iosSurfaceElevated, RoundedCornerShape(8.dp))
                            .padding(start = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = message,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("test_connection_message"),
                            color = iosTextBlack,
                            fontSize = 12.sp
                        )
                        TextButton(
                            onClick = {
                                SoundVibrationManager.playButtonClick(context)
                                viewModel.clearTestConnectionMessage()
                            },
                            content = clearButtonContent
                        )
                    }
                }
            }

            // App Lock Card
            SettingsCard {
                SectionTitle("Security")
                // Switching on only opens the PIN dialog; the lock turns on once a PIN is saved.
                SettingsSwitchRow(
                    label = "App Lock",
                    checked = isAppLockEnabled,
                    onCheckedChange = { checked ->
                        SoundVibrationManager.playButtonClick(context)
                        if (checked) {
                            pin = ""
                            confirmPin = ""
                            pinError = null
                            showPinDialog = true
                        } else {
                            viewModel.setAppLock(false)
                        }
                    },
                    testTag = "app_lock_switch"
                )
                if (isAppLockEnabled) {
                    TextButton(
                        onClick = {
                            SoundVibrationManager.playButtonClick(context)
                            pin = ""
                            confirmPin = ""
                            pinError = null
                            showPinDialog = true
                        },
                        modifier = Modifier.testTag("change_pin_button"),
                        content = changePinButtonContent
                    )
                }
            }

            // Alerts and Sources Card
            SettingsCard {
                SectionTitle("Alerts & Sources")
                SettingsSwitchRow("Sound Alerts", isSoundEnabled, {
                    SoundVibrationManager.playButtonClick(context)
                    viewModel.setSoundEnabled(it)
                }, "sound_switch")
                SettingsSwitchRow("Vibration", isVibrationEnabled, {
                    SoundVibrationManager.playButtonClick(context)
                    viewModel.setVibrationEnabled(it)
                }, "vibration_switch")
                SettingsSwitchRow("Offline SMS Sync", isOfflineSmsSyncEnabled, {
                    SoundVibrationManager.playButtonClick(context)
                    viewModel.setOfflineSmsSync(it)
                }, "offline_sync_switch")
                SettingsSwitchRow("Read SIM 1", isSim1Enabled, {
                    SoundVibrationManager.playButtonClick(context)
                    viewModel.setSim1Enabled(it)
                }, "sim1_switch")
                SettingsSwitchRow("Read SIM 2", isSim2Enabled, {
                    SoundVibrationManager.playButtonClick(context)
                    viewModel.setSim2Enabled(it)
                }, "sim2_switch")
            }

            // Permissions Card
            SettingsCard {
                SectionTitle("Permissions")
                PermissionRow(
                    label = "SMS Access",
                    isGranted = hasSmsPermission,
                    grantedText = "Granted",
                    onRequest = {
                        SoundVibrationManager.playButtonClick(context)
                        PermissionUtils.requestPermissions(
                            context,
                            arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS),
                            101
                        )
                    },
                    testTag = "sms_permission_button"
                )
                PermissionRow(
                    label = "Notifications",
                    isGranted = hasNotificationPermission,
                    grantedText = "Granted",
                    onRequest = {
                        SoundVibrationManager.playButtonClick(context)
                        // Only reachable on API 33+, as lower versions count as granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            PermissionUtils.requestPermissions(
                                context,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                102
                            )
                        }
                    },
                    testTag = "notification_permission_button"
                )
                PermissionRow(
                    label = "Notification Access",
                    isGranted = isListenerEnabled,
                    grantedText = "Granted",
                    onRequest = {
                        SoundVibrationManager.playButtonClick(context)
                        PermissionUtils.openNotificationListenerSettings(context)
                    },
                    testTag = "notification_listener_button"
                )
                PermissionRow(
                    label = "Background Running",
                    isGranted = isBackgroundAllowed,
                    grantedText = "Allowed",
                    onRequest = {
                        SoundVibrationManager.playButtonClick(context)
                        try {
                            val intent = Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + context.packageName)
                            )
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            // No screen can handle the request
                        }
                        // Marked allowed once asked; the system answer is not read back.
                        viewModel.setBackgroundAllowed(true)
                    },
                    testTag = "background_allow_button",
                    buttonContent = allowButtonContent
                )
            }

            // App Updates Card
            SettingsCard {
                SectionTitle("App Updates")
                Button(
                    onClick = {
                        SoundVibrationManager.playButtonClick(context)
                        isCheckingUpdates.value = true
                        coroutineScope.launch {
                            checkForManualUpdate(
                                viewModel,
                                isCheckingUpdates,
                                manualUpdateInfo,
                                showManualUpdateDialog,
                                showUpToDateDialog
                            )
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("check_updates_button"),
                    enabled = !isCheckingUpdates.value,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = iosSolidBlue)
                ) {
                    Text(
                        text = if (isCheckingUpdates.value) "Checking..." else "Check for Updates",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }

    // Set Security PIN Dialog
    if (showPinDialog) {
        AlertDialog(
            onDismissRequest = { showPinDialog = false },
            title = setPinDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = pin,
                        onValueChange = { pin = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("pin_input"),
                        label = pinFieldLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        visualTransformation = PasswordVisualTransformation(),
                        colors = fieldColors
                    )
                    OutlinedTextField(
                        value = confirmPin,
                        onValueChange = { confirmPin = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("confirm_pin_input"),
                        label = confirmPinFieldLabel,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        visualTransformation = PasswordVisualTransformation(),
                        colors = fieldColors
                    )
                    pinError?.let { error ->
                        Text(
                            text = error,
                            modifier = Modifier.testTag("pin_error"),
                            color = iosSolidRed,
                            fontSize = 12.sp
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // A refused PIN keeps the dialog open and saves nothing.
                        if (!isValidPin(pin)) {
                            SoundVibrationManager.playButtonClick(context)
                            pinError = "PIN must be exactly 4 digits."
                        } else if (confirmPin != pin) {
                            SoundVibrationManager.playButtonClick(context)
                            pinError = "PINs do not match."
                        } else {
                            viewModel.setAppLock(true, pin)
                            SoundVibrationManager.playPinSet(context)
                            showPinDialog = false
                        }
                    },
                    content = savePinButtonContent
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        SoundVibrationManager.playButtonClick(context)
                        showPinDialog = false
                    },
                    content = cancelButtonContent
                )
            },
            containerColor = iosCardWhite
        )
    }

    // Manual update found
    val updateInfo = manualUpdateInfo.value
    if (showManualUpdateDialog.value && updateInfo != null) {
        AppUpdateDialog(updateInfo)
    }

    // Manual check found nothing newer
    if (showUpToDateDialog.value) {
        AlertDialog(
            onDismissRequest = { showUpToDateDialog.value = false },
            icon = upToDateIcon,
            title = upToDateTitle,
            text = upToDateMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        SoundVibrationManager.playButtonClick(context)
                        showUpToDateDialog.value = false
                    },
                    content = okButtonContent
                )
            },
            containerColor = iosCardWhite
        )
    }
}

@Composable
private fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = iosCardWhite),
        border = BorderStroke(1.dp, iosBorderSoft)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text = text, color = iosTextBlack, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun ConfigField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    testTag: String,
    colors: TextFieldColors
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = colors
    )
}

/**
 * The value is plain Text, so tests can find it by its text. An empty value shows "Not set".
 */
@Composable
private fun SavedValueRow(
    label: String,
    value: String,
    onCopy: () -> Unit,
    copyIcon: @Composable () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = iosTextSecondary, fontSize = 12.sp)
            Text(
                text = value.ifBlank { "Not set" },
                color = if (value.isBlank()) iosTextSecondary else iosTextBlack,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
        IconButton(onClick = onCopy, content = copyIcon)
    }
}

@Composable
private fun SettingsSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    testTag: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = iosTextBlack, fontSize = 14.sp)
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag(testTag),
            colors = SwitchDefaults.colors(checkedTrackColor = iosSolidGreen)
        )
    }
}

/**
 * Shows the granted text in green, or the request button while not granted.
 */
@Composable
private fun PermissionRow(
    label: String,
    isGranted: Boolean,
    grantedText: String,
    onRequest: () -> Unit,
    testTag: String,
    buttonContent: @Composable RowScope.() -> Unit = {
        Text("Grant", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = iosTextBlack, fontSize = 14.sp)
        if (isGranted) {
            Text(text = grantedText, color = iosSolidGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        } else {
            Button(
                onClick = onRequest,
                modifier = Modifier.testTag(testTag),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = iosSolidBlue),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                content = buttonContent
            )
        }
    }
}
