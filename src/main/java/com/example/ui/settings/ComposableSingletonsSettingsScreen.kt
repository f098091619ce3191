/*
 * Holds fixed composable lambdas for the settings screen: the top bar, button labels, copy icons,
 * PIN dialog text and an up-to-date notice. Each is a top-level value, so callers pass the same
 * instance rather than building a new lambda on every recomposition. None reads parameters or
 * state, and all text, sizes and colours are fixed here. Values with a RowScope receiver fill
 * row-based slots such as button content, while the plain ones fill title, label and icon slots.
 */
package com.example.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.iosIcyWhite
import com.example.ui.theme.iosSolidBlue
import com.example.ui.theme.iosTextBlack
import com.example.ui.theme.iosTextSecondary

internal val settingsTitle: @Composable () -> Unit = { Text(
    text = "Settings",
    color = iosTextBlack,
    fontSize = 18.sp,
    fontWeight = FontWeight.Bold
) }

/**
 * The opt-in covers the Material 3 top bar API, which the library marks experimental.
 * settingsTitle is read only when this lambda runs, so the order of the two declarations does not
 * matter.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal val settingsTopBar: @Composable () -> Unit = { TopAppBar(title = settingsTitle, colors = TopAppBarDefaults.topAppBarColors(containerColor = iosIcyWhite)) }

internal val clearButtonContent: @Composable RowScope.() -> Unit = { Text("Clear", fontSize = 12.sp) }

/**
 * The RowScope receiver lays out the 13 dp icon, the 4 dp gap and the 12 sp label from left to
 * right.
 */
internal val editButtonContent: @Composable RowScope.() -> Unit = { Icon(
    imageVector = Icons.Filled.Edit,
    contentDescription = "Edit",
    modifier = Modifier.size(13.dp)
)
Spacer(modifier = Modifier.width(4.dp))
Text("Edit", fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }

/**
 * Both copy icons use the same glyph and differ only in size, tint and content description; screen
 * readers announce the description, so it must name the specific action.
 */
internal val copyUrlIcon: @Composable () -> Unit = { Icon(
    imageVector = Icons.Filled.ContentCopy,
    contentDescription = "Copy URL",
    modifier = Modifier.size(15.dp),
    tint = iosSolidBlue
) }

internal val copyProjectIdIcon: @Composable () -> Unit = { Icon(
    imageVector = Icons.Filled.ContentCopy,
    contentDescription = "Copy Project ID",
    modifier = Modifier.size(14.dp),
    tint = iosTextSecondary
) }

internal val saveConfigButtonContent: @Composable RowScope.() -> Unit = { Text("Save Config", fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }

internal val changePinButtonContent: @Composable RowScope.() -> Unit = { Text(
    text = "Change Security PIN",
    color = iosSolidBlue,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold
) }

/**
 * No style is given here or in cancelButtonContent, so the text takes LocalTextStyle from the
 * enclosing button.
 */
internal val savePinButtonContent: @Composable RowScope.() -> Unit = { Text("Save PIN") }

internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val setPinDialogTitle: @Composable () -> Unit = { Text(
    text = "Set Security PIN",
    color = iosTextBlack,
    fontSize = 17.sp,
    fontWeight = FontWeight.Bold
) }

/**
 * Plain Text labels let the text field apply its own label styling.
 */
internal val pinFieldLabel: @Composable () -> Unit = { Text("4-Digit PIN") }

internal val confirmPinFieldLabel: @Composable () -> Unit = { Text("Confirm PIN") }

internal val okButtonContent: @Composable RowScope.() -> Unit = { Text("OK", fontWeight = FontWeight.Bold) }

/**
 * The clip comes before background so the fill is drawn inside the circle; in the reverse order
 * the 54 dp fill would be square.
 */
internal val upToDateIcon: @Composable () -> Unit = { Box(
    modifier = Modifier.size(54.dp).clip(CircleShape).background(Color(0xFFDCFCE7)),
    contentAlignment = Alignment.Center
) {
    // contentAlignment centres the 30 dp icon, leaving (54 - 30) / 2 = 12 dp of circle on each
    // side.
    Icon(
        imageVector = Icons.Filled.CheckCircle,
        contentDescription = "Up to date",
        modifier = Modifier.size(30.dp),
        tint = Color(0xFF16A34A)
    )
} }

/**
 * Full width lets CenterHorizontally and the text's centre alignment use the whole slot instead of
 * only the text's own width.
 */
internal val upToDateMessage: @Composable () -> Unit = { Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
) {
    // An 18 sp line height over 13 sp text adds 5 sp of spacing per wrapped line.
    Text(
        text = "You are currently running the latest version of EpayDeshi (v1.0.3). No new updates are available right now.",
        color = iosTextSecondary,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        lineHeight = 18.sp
    )
} }

internal val upToDateTitle: @Composable () -> Unit = { Text(
    text = "App is Up to Date",
    color = iosTextBlack,
    fontSize = 18.sp,
    fontWeight = FontWeight.Bold,
    textAlign = TextAlign.Center
) }

/**
 * At 11 sp, this label uses the smallest text size among these values.
 */
internal val allowButtonContent: @Composable RowScope.() -> Unit = { Text("Allow", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
