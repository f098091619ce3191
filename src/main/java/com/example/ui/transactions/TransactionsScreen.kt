/*
 * Shows the payment transactions held by MainViewModel as a searchable, filterable list, with a
 * detail dialog for the tapped entry. The view model's transaction flow feeds filteredList,
 * together with three pieces of screen-local state: the search text, an optional status and an
 * optional provider. Tapping a row stores that transaction in selectedTransaction, and a non-null
 * selection draws the dialog. The dialog's Retry and Delete buttons call back into the view model
 * and then clear the selection. A status filter can also be pushed in from outside through
 * targetStatusFilter; the screen applies it once and then asks the view model to clear it.
 */
package com.example.ui.transactions

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.PaymentTransaction
import com.example.data.model.TransactionStatus
import com.example.ui.MainViewModel
import com.example.ui.home.DetailRow
import com.example.ui.theme.iosCardWhite
import com.example.ui.theme.iosBorderSoft
import com.example.ui.theme.iosIcyWhite
import com.example.ui.theme.iosSolidAmber
import com.example.ui.theme.iosSolidBlue
import com.example.ui.theme.iosSolidGreen
import com.example.ui.theme.iosSolidRed
import com.example.ui.theme.iosTextBlack
import com.example.ui.theme.iosTextSecondary
import com.example.ui.theme.iosTextTertiary
import com.example.ui.util.SoundVibrationManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stateful screen composable: everything it keeps besides the view model's flows lives in
 * remember, so the query, filters and open dialog reset whenever the screen leaves composition or
 * the activity is recreated.
 */
@Composable
fun TransactionsScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier
) {
    // Read here, during composition, because CompositionLocal values cannot be read inside the
    // onClick lambdas that pass the context to SoundVibrationManager.
    val context = LocalContext.current
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // list stops updating while the screen is in the background.
    val allTransactions by viewModel.allTransactions.collectAsStateWithLifecycle()
    val targetFilter by viewModel.targetStatusFilter.collectAsStateWithLifecycle()

    var searchQuery by remember { mutableStateOf("") }
    // null means no status restriction; the "All" chip and a second tap on a selected status chip
    // both set it back to null.
    var statusFilter by remember { mutableStateOf<TransactionStatus?>(null) }
    // null means no provider restriction; otherwise it holds one of the preset chip labels.
    var providerFilter by remember { mutableStateOf<String?>(null) }
    // The dialog is shown exactly while this is non-null, and it holds the object captured at tap
    // time rather than a live lookup into allTransactions.
    var selectedTransaction by remember { mutableStateOf<PaymentTransaction?>(null) }

    // Apply a status filter requested from elsewhere, then clear the request
    LaunchedEffect(targetFilter) {
        // The effect reruns every time the request changes, including when it changes to null, so
        // this check turns those runs into no-ops and leaves the user's current filter alone.
        if (targetFilter != null) {
            statusFilter = targetFilter
            // Runs after the local filter is set so that the request is consumed once; if it were
            // left set, a later change to the same value would not restart the effect.
            viewModel.clearTargetStatusFilter()
        }
    }

    // Keyed on the list and all three filters, so the filtering pass reruns only when one of them
    // changes and is reused on other recompositions, such as opening the dialog.
    val filteredList = remember(allTransactions, searchQuery, statusFilter, providerFilter) {
        allTransactions.filter { tx ->
            val trimmedQuery = searchQuery.trim()
            // A query made only of spaces counts as blank and matches everything. Other queries
            // are trimmed and substring-matched: " 500 " becomes "500" and matches an amount of
            // "1500" as well as "500". The ID and the sender number ignore case, while the amount
            // is compared as an exact substring.
            val matchesSearch = searchQuery.isBlank() ||
                tx.transactionId.contains(trimmedQuery, ignoreCase = true) ||
                tx.senderNumber.contains(trimmedQuery, ignoreCase = true) ||
                tx.amount.contains(trimmedQuery)

            // A transaction must pass all three tests. For example, the Pending status together
            // with a provider chip keeps only the pending transactions from that provider.
            val matchesStatus = statusFilter == null || tx.status == statusFilter
            // Ignoring case lets a chip label match a stored provider name written in any letter
            // case.
            val matchesProvider = providerFilter == null || tx.provider.equals(providerFilter, ignoreCase = true)

            matchesSearch && matchesStatus && matchesProvider
        }
    }

    // The Scaffold's padding is applied to the Column so that the search bar and list start below
    // the plain-text title bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            Text(
                "Transactions",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = iosTextBlack,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
        },
        containerColor = iosIcyWhite
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Quick Search Bar (Always Active)
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 6.dp)
                    .testTag("transaction_search_input"),
                placeholder = { Text("Search by ID, number or amount") },
                leadingIcon = {
                    Icon(Icons.Default.Search, contentDescription = null)
                },
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = iosCardWhite,
                    unfocusedContainerColor = iosCardWhite,
                    focusedBorderColor = iosSolidBlue,
                    unfocusedBorderColor = iosBorderSoft
                ),
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) {
                        // Shown only while the query is non-empty. Clearing the query changes a
                        // key of filteredList, so the full list comes back on the next
                        // recomposition.
                        IconButton(
                            onClick = {
                                SoundVibrationManager.playButtonClick(context)
                                searchQuery = ""
                            }
                        ) {
                            Icon(Icons.Default.Clear, contentDescription = null)
                        }
                    }
                }
            )

            // Interactive Filter Row chips
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Status Filter Chips
                FilterChip(
                    selected = statusFilter == null && providerFilter == null,
                    onClick = {
                        statusFilter = null
                        providerFilter = null
                    },
                    label = { Text("All") },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = iosSolidBlue,
                        selectedLabelColor = iosCardWhite
                    )
                )
                // Each status chip toggles: tapping the active one clears the status filter.
                // Because all three share statusFilter, choosing one drops any other, and the
                // provider filter is left unchanged.
                FilterChip(
                    selected = statusFilter == TransactionStatus.COMPLETED,
                    onClick = {
                        statusFilter = if (statusFilter == TransactionStatus.COMPLETED) null else TransactionStatus.COMPLETED
                    },
                    label = { Text("Completed") },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = iosSolidGreen,
                        selectedLabelColor = iosCardWhite
                    )
                )
                FilterChip(
                    selected = statusFilter == TransactionStatus.PENDING,
                    onClick = {
                        statusFilter = if (statusFilter == TransactionStatus.PENDING) null else TransactionStatus.PENDING
                    },
                    label = { Text("Pending") },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = iosSolidAmber,
                        selectedLabelColor = iosCardWhite
                    )
                )
                FilterChip(
                    selected = statusFilter == TransactionStatus.FAILED,
                    onClick = {
                        statusFilter = if (statusFilter == TransactionStatus.FAILED) null else TransactionStatus.FAILED
                    },
                    label = { Text("Failed") },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = iosSolidRed,
                        selectedLabelColor = iosCardWhite
                    )
                )

                // Provider Filter Chips
                val presetProviders = listOf("bKash", "Nagad", "Upay", "Rocket")
                // Only one provider can be active at a time, and tapping the active chip clears
                // it. Transactions whose provider is not one of these labels can only appear while
                // the provider filter is null.
                presetProviders.forEach { provider ->
                    FilterChip(
                        selected = providerFilter == provider,
                        onClick = {
                            providerFilter = if (providerFilter == provider) null else provider
                        },
                        label = { Text(provider, fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = iosSolidBlue,
                            selectedLabelColor = iosCardWhite
                        )
                    )
                }
            }

            // Small gap between the scrolling chip row and either the empty state or the list
            // below it.
            Spacer(modifier = Modifier.height(4.dp))

            // Iterative Transaction List
            if (filteredList.isEmpty()) {
                // The same message appears whether there are no transactions at all or the filters
                // exclude every one.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            Icons.Default.HourglassEmpty,
                            contentDescription = "No transactions",
                            modifier = Modifier.size(44.dp),
                            tint = iosTextTertiary
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            "No matching records found",
                            color = iosTextBlack,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keys must be unique within the list, so two transactions with the same
                    // transactionId would make LazyColumn throw. Keys also let rows keep their
                    // identity when filtering reorders or removes items.
                    items(filteredList, key = { it.transactionId }) { tx ->
                        TransactionRowCard(
                            transaction = tx,
                            onClick = {
                                SoundVibrationManager.playButtonClick(context)
                                selectedTransaction = tx
                            }
                        )
                    }
                }
            }
        }
    }

    // Transaction Detail Dialog
    selectedTransaction?.let { tx ->
        AlertDialog(
            onDismissRequest = { selectedTransaction = null },
            confirmButton = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Action to retry synchronization of FAILED or PENDING entries
                    if (tx.status != TransactionStatus.COMPLETED) {
                        // Offered only for PENDING and FAILED entries. The dialog closes
                        // immediately instead of waiting for the view model's call to finish.
                        Button(
                            onClick = {
                                viewModel.retryTransactionSync(tx)
                                selectedTransaction = null
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = iosSolidBlue),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text("Retry")
                        }
                    }
                    // Only clears the selection and leaves the transaction data untouched, which
                    // is the same effect as dismissing the dialog from outside.
                    Button(
                        onClick = {
                            selectedTransaction = null
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = iosSolidBlue),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("Close")
                    }
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        viewModel.deleteTransaction(tx.transactionId)
                        selectedTransaction = null
                    },
                    shape = RoundedCornerShape(8.dp)
                ) {
                    // Sits in the dismiss slot and deletes by ID through the view model at once,
                    // with no confirmation step, then closes the dialog.
                    Text("Delete")
                }
            },
            title = {
                Text(
                    "${tx.provider} Transaction Details",
                    color = iosTextBlack,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The amount is a String, so it is shown exactly as stored after the currency
                    // prefix, with no number formatting.
                    DetailRow(label = "Amount", value = "Tk ${tx.amount}", highlight = true)
                    DetailRow(label = "Sender Number", value = tx.senderNumber)
                    DetailRow(label = "Transaction ID", value = tx.transactionId)
                    
                    // A when used as an expression over the enum with no else branch, so adding a
                    // TransactionStatus value stops this from compiling until a colour is chosen.
                    val statusColor = when (tx.status) {
                        TransactionStatus.COMPLETED -> iosSolidGreen
                        TransactionStatus.PENDING -> iosSolidAmber
                        TransactionStatus.FAILED -> iosSolidRed
                    }
                    // Shows the enum constant's name as it stands, for example "FAILED", in the
                    // colour chosen above.
                    DetailRow(label = "Status", value = tx.status.name, valueColor = statusColor)
                    
                    // createdAt is taken as epoch milliseconds and formatted in the device's
                    // default locale and time zone, using a 12-hour clock with an AM/PM marker. A
                    // new formatter is built on each recomposition of the dialog.
                    val dateText = SimpleDateFormat("dd MMM yyyy, hh:mm:ss a", Locale.getDefault()).format(Date(tx.createdAt))
                    DetailRow(label = "Received At", value = dateText)
                    
                    // Skipped when the message is null, empty or only whitespace, so the Error row
                    // appears only when there is visible text to show.
                    if (!tx.errorMessage.isNullOrBlank()) {
                        DetailRow(label = "Error", value = tx.errorMessage, valueColor = iosSolidRed)
                    }
                    
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "Original SMS:",
                        color = iosTextSecondary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The raw message is printed exactly as stored, with no parsing or truncation,
                    // so a long message makes the dialog taller.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            tx.rawSms,
                            color = iosTextBlack,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        )
    }
}
