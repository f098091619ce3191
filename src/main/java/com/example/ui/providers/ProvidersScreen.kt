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

/**
 * Kept as a composable lambda value so it can be passed directly as the TopAppBar title slot
 * below.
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
 * TopAppBar is an experimental Material3 API, so this opt-in is required for the lambda to compile
 * without an opt-in error.
 */
@OptIn(ExperimentalMaterial3Api::class)
val providersTopAppBar: @Composable () -> Unit = {
    TopAppBar(
        title = providersTitle,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = iosIcyWhite)
    )
}

/**
 * Declared with LazyItemScope as receiver, so it can only be invoked from inside a lazy list item;
 * the scope itself is not used.
 */
val configProvidersItem: @Composable LazyItemScope.() -> Unit = {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(Icons.Default.AccountBalanceWallet, contentDescription = "Config Active Providers", tint = iosSolidBlue, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Config Active Providers", color = iosTextBlack, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}

/**
 * The leading 4dp spacer adds a small gap above this row.
 */
val customSmsItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(4.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(Icons.Default.Message, contentDescription = "Custom SMS Verification", tint = iosSolidBlue, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Custom SMS Verification", color = iosTextBlack, fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
}

val pasteHint: @Composable () -> Unit = { Text(text = "Paste complete payment SMS here...", color = iosTextLightGray, fontSize = 13.sp) }

val clearIcon: @Composable () -> Unit = { Icon(Icons.Default.Clear, contentDescription = "Clear", tint = iosTextGray) }

/**
 * Same Clear glyph as clearIcon, but a distinct content description for accessibility services,
 * and sized 16dp.
 */
val dismissIcon: @Composable () -> Unit = { Icon(Icons.Default.Clear, contentDescription = "Dismiss", tint = iosTextSecondary, modifier = Modifier.size(16.dp)) }
