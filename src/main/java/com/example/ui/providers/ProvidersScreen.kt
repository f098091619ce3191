/*
 * Builds the Providers screen in Jetpack Compose. It has a grid of four payment-provider logo
 * tiles that switch providers on and off, and a card where a pasted SMS is sent to the view model
 * for checking, followed by a result card when a result exists. Data flows one way: the screen
 * reads the provider flags and customVerificationState from MainViewModel as lifecycle-aware
 * state. User actions go back through toggleProvider, verifyAndSyncCustomSms and
 * clearCustomVerification. Only the pasted text is held locally. ProviderLogoToggleItem draws each
 * tile from nothing but its isActive flag, so a tile changes look only when the view model emits a
 * new flag.
 */
package com.example.ui.providers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Message
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.iosIcyWhite
import com.example.ui.theme.iosSolidBlue
import com.example.ui.theme.iosTextBlack
import com.example.ui.theme.iosTextGray
import com.example.ui.theme.iosTextLightGray
import com.example.ui.theme.iosTextSecondary
import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.data.model.PaymentProvider
import com.example.domain.parser.ParseResult
import com.example.ui.MainViewModel
import com.example.ui.home.DetailRow
import com.example.ui.theme.iosBorderSoft
import com.example.ui.theme.iosCardWhite
import com.example.ui.theme.iosSolidGreen
import com.example.ui.theme.iosSolidGreenBg
import com.example.ui.theme.iosSolidRed
import com.example.ui.theme.iosSolidRedBg
import com.example.ui.theme.iosSurfaceElevated
import com.example.ui.util.SoundVibrationManager
import kotlinx.coroutines.launch

/**
 * Stored as a composable lambda value rather than a function, so it can be passed directly into a
 * slot parameter, as providersTopAppBar does with TopAppBar's title.
 */
val providersTitle: @Composable () -> Unit = {
    Text(
        "Providers",
        color = iosTextBlack,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The opt-in is needed because Material 3 marks TopAppBar as experimental. The container color
 * matches the screen's iosIcyWhite background, so the bar blends into the page instead of showing
 * as a separate band.
 */
@OptIn(ExperimentalMaterial3Api::class)
val providersTopAppBar: @Composable () -> Unit = {
    TopAppBar(
        title = providersTitle,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = iosIcyWhite)
    )
}

/**
 * The LazyItemScope receiver lets this lambda be handed straight to a LazyColumn item call. The
 * icon and bold label sit side by side, vertically centred, starting at the left edge.
 */
val configProvidersItem: @Composable LazyItemScope.() -> Unit = {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(Icons.Default.AccountBalanceWallet, contentDescription = "Config Active Providers", tint = iosSolidBlue, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Config Active Providers", color = iosTextBlack, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}

/**
 * Same icon-and-label row shape as configProvidersItem, with a 4dp spacer emitted before the row
 * inside the same item.
 */
val customSmsItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(4.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(Icons.Default.Message, contentDescription = "Custom SMS Verification", tint = iosSolidBlue, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Custom SMS Verification", color = iosTextBlack, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}

/**
 * Placeholder slot content for a text field; it uses the lighter gray and smaller 13sp type so it
 * reads as a hint rather than entered text.
 */
val pasteHint: @Composable () -> Unit = { Text(text = "Paste complete payment SMS here...", color = iosTextLightGray, fontSize = 13.sp) }

val clearIcon: @Composable () -> Unit = { Icon(Icons.Default.Clear, contentDescription = "Clear", tint = iosTextGray) }

/**
 * Same Clear glyph as clearIcon, but with the "Dismiss" description, the secondary tint and a
 * fixed 16dp size, for use as a small close control.
 */
val dismissIcon: @Composable () -> Unit = { Icon(Icons.Default.Clear, contentDescription = "Dismiss", tint = iosTextSecondary, modifier = Modifier.size(16.dp)) }

/**
 * Draws one provider logo as a fixed-height 72dp tile and reports taps through onToggle without
 * changing anything itself. The caller owns the on/off state and passes it back in as isActive, so
 * the tile is purely a view of that flag. Active tiles get a white background, a thicker 1.5dp
 * border and the logo in full color. Inactive tiles get a lighter background, a 1dp border and a
 * faded, desaturated logo. testTag is required so UI tests can find each tile by name.
 */
@Composable
fun ProviderLogoToggleItem(
    @DrawableRes logoRes: Int,
    contentDescription: String,
    isActive: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String
) {
    // Grayscale matrix for desaturated icons
    val grayscaleMatrix = remember {
        // remember keeps one matrix per tile across recompositions instead of allocating a new one
        // on every frame that recomposes. A saturation of 0 maps every pixel to its gray level
        // while keeping its brightness.
        ColorMatrix().apply {
            setToSaturation(0f)
        }
    }

    // Modifier order matters here. clip comes before background so the fill follows the 12dp
    // rounded corners, and it also bounds the click ripple to that shape. clickable is placed
    // before padding, so the whole 72dp tile including its padding reacts to taps. The 14dp/10dp
    // padding then insets only the logo.
    Box(
        modifier = modifier
            .height(72.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (isActive) Color.White else Color(0xFFF8FAFC))
            .border(
                width = if (isActive) 1.5.dp else 1.dp,
                color = if (isActive) Color(0xFFCBD5E1) else Color(0xFFE2E8F0),
                shape = RoundedCornerShape(12.dp)
            )
            .clickable { onToggle() }
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        // ContentScale.Fit scales the logo to fit inside the padded box while keeping its aspect
        // ratio, so wide and tall logos both stay whole. When isActive is false, two effects
        // combine: alpha 0.3 and the grayscale filter. When it is true, the filter is null and
        // alpha is 1, so the drawable is drawn unchanged.
        Image(
            painter = painterResource(id = logoRes),
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            alpha = if (isActive) 1.0f else 0.3f,
            colorFilter = if (isActive) null else ColorFilter.colorMatrix(grayscaleMatrix)
        )
    }
}

/**
 * Composes the whole Providers page from MainViewModel state. The four isXEnabled flags feed the
 * logo tiles. customVerificationState drives the verify button's busy state and whether the result
 * card appears. The screen owns only the pasted SMS text and a snackbar host, and a coroutine
 * scope is used to show snackbars from click handlers.
 */
@Composable
fun ProvidersScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier
) {
    // The current context is captured once here, because the click lambdas below cannot read
    // composition locals; each handler passes it to SoundVibrationManager for click feedback.
    val context = LocalContext.current
    // This scope is tied to the composition, so snackbars launched from it are cancelled if the
    // screen leaves composition. It is needed because showSnackbar is a suspend function and click
    // handlers are not coroutines.
    val coroutineScope = rememberCoroutineScope()
    // remember keeps a single host across recompositions; a new host on each recomposition would
    // drop a snackbar that is currently showing.
    val snackbarHostState = remember { SnackbarHostState() }

    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED. Each new
    // emission recomposes the matching tile, and that is the only way a tile's look changes after
    // a tap.
    val isBkashEnabled by viewModel.isBkashEnabled.collectAsStateWithLifecycle()
    val isNagadEnabled by viewModel.isNagadEnabled.collectAsStateWithLifecycle()
    val isUpayEnabled by viewModel.isUpayEnabled.collectAsStateWithLifecycle()
    val isRocketEnabled by viewModel.isRocketEnabled.collectAsStateWithLifecycle()
    // This one state object drives three things: the isSimulating flag for the button's spinner
    // and enabled state, parseResult for whether the result card exists and which branch it shows,
    // and isSynced/syncMessage for the card's success styling.
    val customVerificationState by viewModel.customVerificationState.collectAsStateWithLifecycle()

    // Held with plain remember, so the text survives recomposition but resets to empty whenever
    // the screen leaves composition. Clearing it does not touch the view model's verification
    // result.
    var pastedSmsText by remember { mutableStateOf("") }

    // The top bar slot holds a plain padded Text rather than a TopAppBar. Scaffold still measures
    // it and passes its height through paddingValues, which the list applies so its first item
    // starts below the title.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            Text(
                text = "Providers",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = iosIcyWhite
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Section header
            item {
                Text(
                    text = "Payment Providers",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Logo grid container
            item {
                // The card holds both logo rows separated by a divider. Each Row splits its width
                // between two tiles with weight(1f), so the tiles are equal in width with a 12dp
                // gap between them.
                Card(
                    modifier = Modifier
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = iosCardWhite),
                    border = BorderStroke(1.dp, iosBorderSoft)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp)
                    ) {
                        // Row 1: bKash and Nagad
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The handler reads newState from isBkashEnabled as captured at the
                            // last recomposition, and does so before calling toggleProvider. This
                            // way the snackbar text does not depend on when the view model's flow
                            // re-emits. Example: if the tile was drawn with isBkashEnabled =
                            // false, newState is true and the message is "bKash enabled", even if
                            // the flow has not updated yet. The click sound plays first, then the
                            // toggle is requested, then the snackbar is launched.
                            ProviderLogoToggleItem(
                                logoRes = R.drawable.logo_bkash,
                                contentDescription = "bKash Provider",
                                isActive = isBkashEnabled,
                                onToggle = {
                                    val newState = !isBkashEnabled
                                    SoundVibrationManager.playButtonClick(context)
                                    viewModel.toggleProvider(PaymentProvider.BKASH)
                                    coroutineScope.launch {
                                        // showSnackbar suspends until the snackbar is dismissed or
                                        // times out, which is why it runs in a launched coroutine.
                                        // A second tap while one is showing waits its turn on the
                                        // same host.
                                        snackbarHostState.showSnackbar(
                                            if (newState) "bKash enabled" else "bKash disabled"
                                        )
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                testTag = "toggle_bkash"
                            )
                            // Same tap sequence as the bKash tile, reading isNagadEnabled and
                            // toggling PaymentProvider.NAGAD.
                            ProviderLogoToggleItem(
                                logoRes = R.drawable.logo_nagad,
                                contentDescription = "Nagad Provider",
                                isActive = isNagadEnabled,
                                onToggle = {
                                    val newState = !isNagadEnabled
                                    SoundVibrationManager.playButtonClick(context)
                                    viewModel.toggleProvider(PaymentProvider.NAGAD)
                                    coroutineScope.launch {
                                        snackbarHostState.showSnackbar(
                                            if (newState) "Nagad enabled" else "Nagad disabled"
                                        )
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                testTag = "toggle_nagad"
                            )
                        }

                        // The 12dp vertical padding gives equal space above and below the thin
                        // line, separating the two tile rows.
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 12.dp),
                            thickness = 0.8.dp,
                            color = iosBorderSoft
                        )

                        // Row 2: Upay and Rocket
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Same tap sequence as the first row's tiles, reading isUpayEnabled
                            // and toggling PaymentProvider.UPAY.
                            ProviderLogoToggleItem(
                                logoRes = R.drawable.logo_upay,
                                contentDescription = "Upay Provider",
                                isActive = isUpayEnabled,
                                onToggle = {
                                    val newState = !isUpayEnabled
                                    SoundVibrationManager.playButtonClick(context)
                                    viewModel.toggleProvider(PaymentProvider.UPAY)
                                    coroutineScope.launch {
                                        snackbarHostState.showSnackbar(
                                            if (newState) "Upay enabled" else "Upay disabled"
                                        )
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                testTag = "toggle_upay"
                            )
                            // Same tap sequence again, reading isRocketEnabled and toggling
                            // PaymentProvider.ROCKET.
                            ProviderLogoToggleItem(
                                logoRes = R.drawable.logo_rocket,
                                contentDescription = "Rocket Provider",
                                isActive = isRocketEnabled,
                                onToggle = {
                                    val newState = !isRocketEnabled
                                    SoundVibrationManager.playButtonClick(context)
                                    viewModel.toggleProvider(PaymentProvider.ROCKET)
                                    coroutineScope.launch {
                                        snackbarHostState.showSnackbar(
                                            if (newState) "Rocket enabled" else "Rocket disabled"
                                        )
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                testTag = "toggle_rocket"
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "Tap on a provider logo to enable or disable it. Supported official SMS senders: bKash, NAGAD, 16216 (Rocket), upay.",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = iosTextSecondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
            }

            // Section header
            item {
                Text(
                    text = "Verify Custom SMS",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Custom SMS Verification Card
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = iosCardWhite),
                    border = BorderStroke(1.dp, iosBorderSoft)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp)
                    ) {
                        // Fixed at 120dp high, so a long SMS scrolls inside the field instead of
                        // pushing the button down. Every keystroke writes straight into
                        // pastedSmsText, which recomposes the trailing icon and the verify
                        // button's enabled state.
                        OutlinedTextField(
                            value = pastedSmsText,
                            onValueChange = { pastedSmsText = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(120.dp)
                                .testTag("custom_sms_input"),
                            placeholder = {
                                Text(
                                    text = "e.g. You have received Tk 100.00 from 01XXXXXXXXX. TrxID: ABC123 at 10:00.",
                                    color = iosTextSecondary,
                                    fontSize = 13.sp
                                )
                            },
                            trailingIcon = {
                                if (pastedSmsText.isNotEmpty()) {
                                    // Shown only while the raw text is non-empty, so a field
                                    // holding only spaces still shows it even though the verify
                                    // button stays disabled. Tapping it empties the local text
                                    // only.
                                    IconButton(
                                        onClick = { 
                                            SoundVibrationManager.playButtonClick(context)
                                            pastedSmsText = "" 
                                        }
                                    ) {
                                        Icon(
                                            imageVector = Icons.Default.Close,
                                            contentDescription = "Clear text input"
                                        )
                                    }
                                }
                            },
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedContainerColor = iosSurfaceElevated,
                                unfocusedContainerColor = iosSurfaceElevated,
                                focusedBorderColor = iosSolidBlue,
                                unfocusedBorderColor = iosBorderSoft
                            )
                        )

                        Spacer(modifier = Modifier.height(14.dp))

                        // The trim is only used for this check. For example, "   " gives hasText =
                        // false, but when text is present the untrimmed pastedSmsText is what gets
                        // passed to verifyAndSyncCustomSms.
                        val hasText = pastedSmsText.trim().isNotEmpty()
                        // The button is enabled only when there is non-blank text and no
                        // verification is running, which stops repeat submissions while
                        // isSimulating is true.
                        val canVerify = hasText && !customVerificationState.isSimulating
                        // The enabled container color depends only on hasText. Once canVerify is
                        // false, the disabled colors take over instead, so a running verification
                        // shows the faded blue with 70% opaque content.
                        Button(
                            onClick = {
                                SoundVibrationManager.playButtonClick(context)
                                viewModel.verifyAndSyncCustomSms(pastedSmsText)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("verify_and_sync_button"),
                            enabled = canVerify,
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (hasText) iosSolidBlue else iosSolidBlue.copy(alpha = 0.35f),
                                contentColor = iosCardWhite,
                                disabledContainerColor = iosSolidBlue.copy(alpha = 0.35f),
                                disabledContentColor = iosCardWhite.copy(alpha = 0.7f)
                            ),
                            contentPadding = PaddingValues(vertical = 12.dp)
                        ) {
                            // While isSimulating is true, the spinner and "Verifying..." label
                            // replace the send icon and "Verify & Sync" label. The width stays
                            // fixed through fillMaxWidth, so the button does not jump in size.
                            if (customVerificationState.isSimulating) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = iosCardWhite,
                                    strokeWidth = 2.dp
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(text = "Verifying...", fontSize = 14.sp)
                            } else {
                                Icon(
                                    imageVector = Icons.Default.Send,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "Verify & Sync",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            }

            // Verification Result Card
            val resultState = customVerificationState.parseResult
            // The result card is added as a list item only while parseResult is non-null. Once the
            // view model clears it, the item drops out of the list entirely.
            if (resultState != null) {
                item {
                    // Green styling needs both a Success parse and isSynced. Example: a Success
                    // parse with isSynced = false still lists the provider, amount, sender and ID,
                    // but inside a red "Verification Failed" card. Every non-Success result is
                    // always red.
                    val isSuccess = customVerificationState.isSynced && resultState is ParseResult.Success

                    // The testTag lets UI tests check both that the card is present and which
                    // style it has after a verification.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("custom_verification_result"),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (isSuccess) iosSolidGreenBg else iosSolidRedBg
                        ),
                        border = BorderStroke(
                            1.dp,
                            if (isSuccess) iosSolidGreen else iosSolidRed
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(
                                        imageVector = if (isSuccess) Icons.Default.CheckCircle else Icons.Default.Error,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = if (isSuccess) iosSolidGreen else iosSolidRed
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(
                                        text = if (isSuccess) "Verification Succeeded" else "Verification Failed",
                                        color = if (isSuccess) iosSolidGreen else iosSolidRed,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }

                                // Tapping close asks the view model to clear its verification
                                // state. The card goes away only when customVerificationState next
                                // emits a null parseResult. The pasted text is left as it is.
                                IconButton(
                                    onClick = { 
                                        SoundVibrationManager.playButtonClick(context)
                                        viewModel.clearCustomVerification() 
                                    },
                                    modifier = Modifier.size(28.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Close,
                                        contentDescription = "Close result card",
                                        modifier = Modifier.size(16.dp),
                                        tint = iosTextSecondary
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.height(10.dp))

                            // Each result kind gets its own body. Only Success shows the
                            // structured detail rows; the other kinds show a single red
                            // explanatory line.
                            when (resultState) {
                                is ParseResult.Success -> {
                                    // The parsed transaction supplies the four detail rows.
                                    // Provider and amount are highlighted as the key facts.
                                    val tx = resultState.transaction
                                    DetailRow(
                                        label = "Provider",
                                        value = tx.provider.displayName,
                                        highlight = true
                                    )
                                    DetailRow(
                                        label = "Amount",
                                        value = "Tk ${tx.amount}",
                                        highlight = true
                                    )
                                    DetailRow(
                                        label = "Sender Number",
                                        value = tx.senderNumber
                                    )
                                    DetailRow(
                                        label = "Transaction ID",
                                        value = tx.transactionId
                                    )
                                    // The Server Sync row appears only when syncMessage is
                                    // non-null. Its color follows isSuccess, so a parsed but
                                    // unsynced message shows its sync status in red.
                                    customVerificationState.syncMessage?.let { status ->
                                        Spacer(modifier = Modifier.height(6.dp))
                                        DetailRow(
                                            label = "Server Sync",
                                            value = status,
                                            valueColor = if (isSuccess) iosSolidGreen else iosSolidRed
                                        )
                                    }
                                }
                                is ParseResult.ProviderDisabled -> {
                                    // Names the provider that matched but is switched off, and
                                    // points the user to the tile grid above, where tapping that
                                    // logo enables it.
                                    Text(
                                        text = "${resultState.provider.displayName} is currently toggled OFF. Turn it ON above to verify.",
                                        color = iosSolidRed,
                                        fontSize = 12.sp
                                    )
                                }
                                is ParseResult.UnrecognizedSender -> {
                                    // The rejected sender is quoted between single quotes so that
                                    // blank or odd sender values are visible in the message.
                                    Text(
                                        text = "Unapproved sender: '${resultState.sender}'. Only official MFS senders are accepted.",
                                        color = iosSolidRed,
                                        fontSize = 12.sp
                                    )
                                }
                                is ParseResult.InvalidContent -> {
                                    // The reason text comes straight from the parse result with no
                                    // added wording, so whatever explanation the parser gives is
                                    // what the user sees.
                                    Text(
                                        text = resultState.reason,
                                        color = iosSolidRed,
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
