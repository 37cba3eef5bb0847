/*
 * Renders an active upload or download from fields read off ConnectionViewModel, and draws nothing
 * while no transfer runs. When the total is known it shows a determinate bar and a line with bytes
 * and percent. When it is not known it shows an indeterminate bar and a preparing label. The
 * cancel button calls back into the model.
 */
package com.example.calnevan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TransferProgressCard(model: ConnectionViewModel) {
    if (!model.transferring) return
    val total = model.transferTotal
    val done = model.transferred
    // Percent is null when the total is zero or less, which means unknown. Done is capped at
    // total, and integer division truncates: 3 of 4 MB gives 75, 999 of 1000 bytes gives 99, and 5
    // of 4 MB gives 100.
    val percent = if (total > 0L) (done.coerceAtMost(total) * 100 / total).toInt() else null
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                appString(if (model.transferUpload) R.string.upload_in_progress else R.string.download_in_progress),
                style = MaterialTheme.typography.titleMedium,
            )
            if (model.transferName.isNotBlank()) Text(model.transferName, maxLines = 2)
            // A null percent gives an indeterminate bar, and otherwise the bar takes a fraction
            // from 0 to 1.
            if (percent == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            else LinearProgressIndicator(
                progress = { percent / 100f }, modifier = Modifier.fillMaxWidth(),
            )
            val size = if (total > 0L) {
                "${transferSize(done)} / ${transferSize(total)} · $percent%"
            } else {
                appString(R.string.transfer_preparing)
            }
            Text(size, style = MaterialTheme.typography.bodySmall)
            // At 100 percent a saving message replaces the remaining-time line, so the time left
            // shows only while bytes are still counted and the model has a value for it.
            if (percent == 100) {
                Text(
                    appString(R.string.transfer_saving),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                model.transferRemainingSeconds?.let {
                    Text(
                        appString(R.string.transfer_remaining, it),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            TextButton(onClick = model::cancelTransfer) { Text(appString(R.string.cancel_action)) }
        }
    }
}

/**
 * Picks the largest power-of-1024 unit the value reaches, so 1_572_864 bytes gives "1.5 MB".
 * Kilobytes show no decimal, and values under 1024 show raw bytes.
 */
internal fun transferSize(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.1f GB".format(bytes.toDouble() / (1L shl 30))
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes.toDouble() / (1L shl 20))
    bytes >= 1L shl 10 -> "%.0f KB".format(bytes.toDouble() / (1L shl 10))
    else -> "$bytes B"
}
