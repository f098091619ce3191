/*
 * Holds reusable composable lambdas: a padded top header, a bordered card shown when there are no
 * payment records, a small copy icon and three plain button labels. Each lambda is created once as
 * a property of the object, so callers can pass the same instance into composable slots. The
 * receiver types decide where each lambda can be used: lazy list item bodies, column content or
 * row content such as a button's label slot. noPaymentsItem depends on noPaymentsContent and calls
 * it inside its card.
 */
package com.example.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.EpayDeshiHeader
import com.example.ui.theme.iosBorderSoft
import com.example.ui.theme.iosCardWhite
import com.example.ui.theme.iosTextBlack
import com.example.ui.theme.iosTextLightGray
import com.example.ui.theme.iosTextSecondary

object ComposableSingletons {
    /**
     * statusBarsPadding comes before padding, so the 14dp top spacing is added below the system
     * status bar rather than overlapping it.
     */
    internal val headerLambda: @Composable (() -> Unit) =    @Composable {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 4.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // logoHeightDp takes a plain Int rather than a Dp value; the header fills whatever
                // width is left after the 16dp side padding.
                EpayDeshiHeader(
                    modifier = Modifier.fillMaxWidth(),
                    logoHeightDp = 34
                )
            }
        }

    /**
     * Private, with a ColumnScope receiver, so it can only be invoked where a column scope is
     * available, as inside the Card content below.
     */
    private val noPaymentsContent: @Composable ColumnScope.() -> Unit =    @Composable {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Icon(
                    imageVector = Icons.Default.HourglassEmpty,
                    contentDescription = "No payments icon",
                    modifier = Modifier.size(36.dp),
                    tint = iosTextLightGray
                )
                // Adds an 8dp gap between the 36dp icon and the message text.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "No payment records yet",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = iosTextBlack
                )
            }
        }

    /**
     * The LazyItemScope receiver makes this usable as the body of a lazy list item, for example
     * when the payment list is empty.
     */
    internal val noPaymentsItem: @Composable LazyItemScope.() -> Unit =    @Composable {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = iosCardWhite),
                border = BorderStroke(1.dp, iosBorderSoft)
            ) {
                // Runs with the Card's ColumnScope as receiver, which satisfies
                // noPaymentsContent's receiver type.
                noPaymentsContent()
            }
        }

    /**
     * The contentDescription gives screen readers a label for this small 16dp icon.
     */
    internal val copyIcon: @Composable (() -> Unit) =    @Composable {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copy TrxID",
            modifier = Modifier.size(16.dp),
            tint = iosTextSecondary
        )
    }

    /**
     * Uses a RowScope receiver to match the content slot of Material3 buttons; the other two
     * labels below follow the same pattern.
     */
    internal val resyncButtonText: @Composable RowScope.() -> Unit =    @Composable {
        Text("Re-sync")
    }

    internal val closeButtonText: @Composable RowScope.() -> Unit =    @Composable {
        Text("Close")
    }

    internal val dismissButtonText: @Composable RowScope.() -> Unit =    @Composable {
        Text("Dismiss")
    }
}
