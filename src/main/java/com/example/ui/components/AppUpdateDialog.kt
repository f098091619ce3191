package com.example.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.update.AppUpdateInfo
import com.example.ui.theme.iosSolidBlue
import com.example.ui.theme.iosTextBlack
import com.example.ui.theme.iosTextSecondary

/**
 * Offers the newer version. It has no dismiss action: the update is required to go on.
 */
@Composable
fun AppUpdateDialog(info: AppUpdateInfo) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = {},
        title = {
            Text(
                text = "Update Available: v${info.latestVersion}",
                color = iosTextBlack,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = { Text(text = info.updateMessage, color = iosTextSecondary, fontSize = 13.sp) },
        confirmButton = {
            Button(
                onClick = {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadLink))
                        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (e: Exception) {
                        // No app can open the link
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = iosSolidBlue),
                shape = RoundedCornerShape(8.dp)
            ) {
                Text("Update Now")
            }
        }
    )
}
