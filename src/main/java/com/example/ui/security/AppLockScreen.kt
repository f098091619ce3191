/*
 * Draws a full-screen PIN lock with a four-dot indicator, an error line and a numeric keypad, and
 * unlocks through either a four-digit PIN or a biometric prompt. AppLockScreen holds the entered
 * PIN, the error text and an error flag as Compose state. It hands setter lambdas to the private
 * helpers, which change that state from clicks and coroutines. Digit presses go through
 * onDigitPress, which checks the PIN with the view model once four digits are in. Biometric
 * attempts go through triggerBiometric, both at first composition and from the fingerprint key. On
 * either kind of success the view model is told to unlock before onUnlock runs, and both paths
 * keep that order.
 */
package com.example.ui.security

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.example.EpayDeshiApplication
import com.example.R
import com.example.security.AppLockManager
import com.example.ui.MainViewModel
import com.example.ui.theme.iosCardWhite
import com.example.ui.theme.iosBorderSoft
import com.example.ui.theme.iosIcyWhite
import com.example.ui.theme.iosSolidBlue
import com.example.ui.theme.iosSolidRed
import com.example.ui.theme.iosTextBlack
import com.example.ui.theme.iosTextGray
import com.example.ui.theme.moldieFontFamily
import com.example.ui.util.SoundVibrationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The screen reports success only through viewModel.unlockApp(true) and onUnlock and never removes
 * itself, so it stays on screen until the caller acts on onUnlock.
 */
@Composable
fun AppLockScreen(viewModel: MainViewModel, onUnlock: () -> Unit) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless the application object is that class; its
    // preferences are what the lock manager is built from.
    val app = context.applicationContext as EpayDeshiApplication
    // remember keeps one AppLockManager across recompositions, so the initial prompt, the
    // keypad-row check and the fingerprint key all use the same instance.
    val appLockManager = remember { AppLockManager(app.preferences) }
    // This scope is tied to the screen's composition, so a PIN check still running when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // Holds 0 to 4 digit characters, because onDigitPress stops appending at four. The keypad
    // lambdas read it when tapped, not when they are built, because a delegated local is read
    // through its getter on each access.
    var enteredPin by remember { mutableStateOf("") }
    // Null means no error line is shown. A wrong PIN or a biometric failure sets it, and the next
    // digit, or a backspace that removes a digit, clears it.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Only turns the dots red. It is on during the 500 ms pause after a wrong PIN; biometric
    // errors leave it off.
    var isErrorState by remember { mutableStateOf(false) }

    // Trigger biometric prompt at very beginning
    LaunchedEffect(Unit) {
        // With Unit as the key, the effect runs once each time the screen enters composition, not
        // on recomposition. If biometrics cannot be used, triggerBiometric does nothing and the
        // keypad is the only way in.
        triggerBiometric(context, appLockManager, viewModel, onUnlock) { errMsg ->
            errorMessage = errMsg
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFFF8FAFC),
                        iosIcyWhite,
                        Color(0xFFEEF2F6)
                    )
                )
            )
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.Center
    ) {
        // SpaceBetween with three children puts the 10 dp spacer at the top, the logo, title and
        // dots block in the middle, and the keypad at the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top spacer for the SpaceBetween layout
            Spacer(modifier = Modifier.height(10.dp))

            // Logo and title
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // App logo in a rounded white box
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(iosCardWhite)
                        .border(1.2.dp, iosBorderSoft, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.apps_logo),
                        contentDescription = "PayNova Logo",
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Fit
                    )
                }

                Spacer(modifier = Modifier.height(14.dp))

                Text(
                    text = "PayNova",
                    color = Color.Black,
                    fontSize = 28.sp,
                    fontFamily = moldieFontFamily,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(8.dp))

                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = iosSolidBlue
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "Enter 4-Digit Security PIN",
                        color = iosTextBlack,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))

                // PIN Dot row indicator
                Row(
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Dot i counts as filled when i is below the PIN length. For example,
                    // enteredPin "12" fills dots 0 and 1 and leaves dots 2 and 3 as empty gray
                    // rings.
                    for (i in 0 until 4) {
                        val isFilled = i < enteredPin.length
                        // The error state wins over fill, so during the wrong-PIN pause all four
                        // dots are red while the PIN still holds four digits.
                        val dotColor = if (isErrorState) iosSolidRed else if (isFilled) iosSolidBlue else Color.Transparent
                        val strokeColor = if (isErrorState) iosSolidRed else if (isFilled) iosSolidBlue else Color(0xFFCBD5E1)

                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(CircleShape)
                                .background(dotColor)
                                .border(2.dp, strokeColor, CircleShape)
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                // Error message
                Box(
                    modifier = Modifier.height(20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The wrapping box has a fixed 20 dp height, so the keypad below does not
                    // shift when this text appears or goes away.
                    if (errorMessage != null) {
                        Text(
                            text = errorMessage ?: "",
                            color = iosSolidRed,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // Keypad anchored at the bottom
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Keypad rows
                Row(
                    modifier = Modifier.fillMaxWidth(0.85f),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each key passes its own digit plus setters for the three state values.
                    // onDigitPress receives the current PIN by value and can change screen state
                    // only through these lambdas.
                    PinKeyButton("1") { onDigitPress(scope, enteredPin, { enteredPin = it }, { errorMessage = it }, { isErrorState = it }, viewModel, onUnlock, context, "1") }
                    PinKeyButton("2") { onDigitPress(scope, enteredPin, { enteredPin = it }, { errorMessage = it }, { isErrorState = it }, viewModel, onUnlock, context, "2") }
                    PinKeyButton("3") { onDigitPress(scope, enteredPin, { enteredPin = it }, { errorMessage = it }, { isErrorState = it }, viewModel, onUnlock, context, "3") }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(0.85f),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    PinKeyButton("4") { onDigitPress(scope, enteredPin, { enteredPin = it }, { errorMessage = it }, { isErrorState = it }, viewModel, onUnlock, context, "4") }
                    PinKeyButton("5") { onDigitPress(scope, enteredPin, { enteredPin = it }, { errorMessage = it }, { isErrorState = it }, viewModel, onUnlock, context, "5") }
                    PinKeyButton("6") { onDigitPress(scope, enteredPin, { enteredPin = it }, { errorMessage = it }, { isErrorState = it }, viewModel, onUnlock, context, "6") }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(0.85f),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    PinKeyButton("7") { onDigitPress(scope, enteredPin, { enteredPin = it }, { errorMessage = it }, { isErrorState = it }, viewModel, onUnlock, context, "7") }
                    PinKeyButton("8") { onDigitPress(scope, enteredPin, { enteredPin = it }, { errorMessage = it }, { isErrorState = it }, viewModel, onUnlock, context, "8") }
                    PinKeyButton("9") { onDigitPress(scope, enteredPin, { enteredPin = it }, { errorMessage = it }, { isErrorState = it }, viewModel, onUnlock, context, "9") }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(0.85f),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Biometric button, or an empty slot when biometrics are unavailable
                    if (context is FragmentActivity && appLockManager.canAuthenticateWithBiometrics(context)) {
                        // This is the same check that triggerBiometric makes, so the key shows
                        // only when the prompt can actually open. Tapping it retries after a
                        // failed or dismissed prompt.
                        Box(
                            modifier = Modifier
                                .size(68.dp)
                                .clip(CircleShape)
                                .background(iosCardWhite)
                                .border(1.dp, iosBorderSoft, CircleShape)
                                .clickable {
                                    // Plays the click before opening the prompt, as the digit keys
                                    // do before their handler.
                                    SoundVibrationManager.playButtonClick(context)
                                    triggerBiometric(context, appLockManager, viewModel, onUnlock) { errMsg ->
                                        errorMessage = errMsg
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Fingerprint,
                                contentDescription = "Biometric Unlock",
                                modifier = Modifier.size(32.dp),
                                tint = iosSolidBlue
                            )
                        }
                    } else {
                        // An empty spacer of the same 68 dp keeps the 0 key in the middle slot
                        // when there is no biometric key.
                        Spacer(modifier = Modifier.size(68.dp))
                    }

                    PinKeyButton("0") { onDigitPress(scope, enteredPin, { enteredPin = it }, { errorMessage = it }, { isErrorState = it }, viewModel, onUnlock, context, "0") }

                    // Backspace
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(CircleShape)
                            .background(iosCardWhite)
                            .border(1.dp, iosBorderSoft, CircleShape)
                            .clickable {
                                SoundVibrationManager.playButtonClick(context)
                                // Error clearing is passed here as no-argument lambdas, unlike the
                                // value setters the digit keys pass.
                                onBackspacePress(enteredPin, { enteredPin = it }, { errorMessage = null }, { isErrorState = false })
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Backspace,
                            contentDescription = "Backspace",
                            modifier = Modifier.size(24.dp),
                            tint = iosTextGray
                        )
                    }
                }
            }
        }
    }
}

/**
 * One round 68 dp key. The click sound plays before the handler runs, and the tag pin_key_
 * followed by the digit lets UI tests find each key.
 */
@Composable
fun PinKeyButton(digit: String, onClick: () -> Unit) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .size(68.dp)
            .clip(CircleShape)
            .background(iosCardWhite)
            .border(1.2.dp, iosBorderSoft, CircleShape)
            .clickable {
                SoundVibrationManager.playButtonClick(context)
                onClick()
            }
            .testTag("pin_key_$digit"),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = digit,
            color = iosTextBlack,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Prompts only when the context is a FragmentActivity and the manager reports biometrics usable.
 * Otherwise it returns without calling either callback, so the screen shows no error for that
 * case.
 */
private fun triggerBiometric(
    context: Context,
    appLockManager: AppLockManager,
    viewModel: MainViewModel,
    onUnlock: () -> Unit,
    onError: (String) -> Unit
) {
    if (context is FragmentActivity && appLockManager.canAuthenticateWithBiometrics(context)) {
        appLockManager.promptBiometric(
            context,
            {
                // Marks the view model unlocked before handing control back, the same order the
                // PIN path uses.
                viewModel.unlockApp(true)
                onUnlock()
            },
            { errMsg ->
                onError(errMsg)
            }
        )
    }
}

/**
 * Appends one digit and, when that makes four, checks the PIN asynchronously. Presses while the
 * PIN already has four digits are ignored, including during a check or the wrong-PIN pause.
 */
private fun onDigitPress(
    scope: CoroutineScope,
    enteredPin: String,
    setPin: (String) -> Unit,
    setErrorMessage: (String?) -> Unit,
    setErrorState: (Boolean) -> Unit,
    viewModel: MainViewModel,
    onUnlock: () -> Unit,
    context: Context,
    digit: String
) {
    if (enteredPin.length < 4) {
        val newPin = enteredPin + digit
        setPin(newPin)
        // A new digit clears any earlier error text, including one left by a failed biometric
        // prompt.
        setErrorMessage(null)
        setErrorState(false)

        // Only the press that completes the fourth digit starts a check. For example, "123" plus
        // "4" gives "1234" and launches verifyPin once.
        if (newPin.length == 4) {
            // check verification
            scope.launch {
                // verifyPin runs inside the coroutine, so the UI keeps responding while it works,
                // and further digit presses are dropped by the length check.
                val isCorrect = viewModel.verifyPin(newPin)
                if (isCorrect) {
                    viewModel.unlockApp(true)
                    onUnlock()
                } else {
                    // Wrong PIN: show the error, then reset after a short pause
                    setErrorState(true)
                    setErrorMessage("Incorrect PIN. Try again.")
                    SoundVibrationManager.playWrongPin(context)
                    // The 500 ms pause keeps the four red dots visible before the field empties.
                    // The message itself stays until the next digit or a backspace.
                    delay(500)
                    // Sets the PIN to empty after the pause regardless of any backspace pressed
                    // during it. For example, "1234" trimmed to "123" mid-pause still ends as "".
                    setPin("") // Clear PIN on failure
                    setErrorState(false)
                }
            }
        }
    }
}

/**
 * Removes the last digit, so "123" becomes "12", and clears both error values. On an empty PIN
 * nothing happens, so an error message left after a wrong attempt stays visible.
 */
private fun onBackspacePress(
    enteredPin: String,
    setPin: (String) -> Unit,
    onClearError: () -> Unit,
    onClearErrorState: () -> Unit
) {
    if (enteredPin.isNotEmpty()) {
        setPin(enteredPin.dropLast(1))
        onClearError()
        onClearErrorState()
    }
}
