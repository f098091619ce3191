/*
 * Draws a full-screen welcome page with a logo, title, description and a single full-width button,
 * all centred. The content is first inset past the status and navigation bars, and the 28 dp
 * horizontal and 24 dp vertical padding is added inside that inset, so nothing sits under the
 * system bars. A click first calls SoundVibrationManager.playButtonClick with the composition's
 * Context, then hands control to the caller's onContinue. What follows the click is decided
 * entirely by the caller.
 */
package com.example.ui.welcome

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.iosCardWhite
import com.example.ui.theme.iosIcyWhite
import com.example.ui.theme.iosSolidBlue
import com.example.ui.theme.iosTextSecondary
import com.example.ui.theme.moldieFontFamily
import com.example.ui.util.SoundVibrationManager

/**
 * First-run screen. onContinue records that it was seen, after which it never shows again.
 */
@Composable
fun WelcomeLandingScreen(onContinue: () -> Unit) {
    // Context is read here during composition because the click lambda is not composable and
    // cannot read LocalContext itself; the lambda captures this value.
    val context = LocalContext.current
    // Arrangement.Center centres the whole group vertically, so the spacers' fixed heights of 18,
    // 10 and 36 dp set only the gaps between items, not where the group sits on screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(iosIcyWhite)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The drawable is drawn at 96 dp square and clipped to 24 dp rounded corners;
        // contentDescription gives screen readers a label for it.
        Image(
            painter = painterResource(id = R.drawable.apps_logo),
            contentDescription = "PayNova Logo",
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(24.dp))
        )
        Spacer(modifier = Modifier.height(18.dp))
        Text(
            text = "PayNova",
            color = Color.Black,
            fontSize = 32.sp,
            fontFamily = moldieFontFamily,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Centred alignment and a 20 sp line height keep the wrapped 14 sp description even across
        // several lines.
        Text(
            text = "Reads your bKash, Nagad, Upay and Rocket payment SMS, keeps a record of each payment and syncs it to your Firebase database.",
            color = iosTextSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
        Spacer(modifier = Modifier.height(36.dp))
        // Feedback is triggered before onContinue, so it is not skipped if the caller's navigation
        // removes this screen from composition.
        Button(
            onClick = {
                SoundVibrationManager.playButtonClick(context)
                onContinue()
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("welcome_continue_button"),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = iosSolidBlue, contentColor = iosCardWhite),
            contentPadding = PaddingValues(vertical = 14.dp)
        ) {
            // The 14 dp vertical contentPadding, not a fixed height, sets how tall the button is
            // around this 15 sp label.
            Text(text = "Get Started", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
