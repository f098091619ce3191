/*
 * Renders one stored transaction as a tappable card in a list, and maps each transaction status to
 * a theme colour. The card's left column stacks provider with amount, then sender, then
 * transaction ID. The right side shows the status name in the colour that statusColor returns, so
 * any other caller of statusColor gets the same colour for each status. The card keeps no state of
 * its own and calls the caller's onClick on every tap.
 */
package com.example.ui.transactions

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.PaymentTransaction
import com.example.data.model.TransactionStatus
import com.example.ui.theme.iosBorderSoft
import com.example.ui.theme.iosCardWhite
import com.example.ui.theme.iosSolidAmber
import com.example.ui.theme.iosSolidGreen
import com.example.ui.theme.iosSolidRed
import com.example.ui.theme.iosTextBlack
import com.example.ui.theme.iosTextSecondary

/**
 * The colour of a status, as its filter chip shows it.
 */
fun statusColor(status: TransactionStatus): Color = when (status) {
    // This when has no else branch, so it compiles only while these three cases cover every
    // TransactionStatus; adding a status needs a colour here.
    TransactionStatus.COMPLETED -> iosSolidGreen
    TransactionStatus.PENDING -> iosSolidAmber
    TransactionStatus.FAILED -> iosSolidRed
}

/**
 * One stored transaction in the list: provider and amount, sender and TrxID, and its status.
 */
@Composable
fun TransactionRowCard(transaction: PaymentTransaction, onClick: () -> Unit) {
    // The test tag embeds transactionId so each row can be found in UI tests; two transactions
    // with the same ID would get identical tags.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .testTag("transaction_row_${transaction.transactionId}"),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = iosCardWhite),
        border = BorderStroke(1.dp, iosBorderSoft)
    ) {
        // SpaceBetween pushes the text column to the start and the status label to the end of the
        // padded row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                // The amount is interpolated through its toString with no formatting, so how it
                // looks depends on the amount's type.
                Text(
                    text = "${transaction.provider} • Tk ${transaction.amount}",
                    color = iosTextBlack,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(text = "From ${transaction.senderNumber}", color = iosTextSecondary, fontSize = 12.sp)
                Text(text = "TrxID: ${transaction.transactionId}", color = iosTextSecondary, fontSize = 12.sp)
            }
            // Shows the status constant's name exactly as declared, for example COMPLETED drawn in
            // green, rather than a display label.
            Text(
                text = transaction.status.name,
                color = statusColor(transaction.status),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
