/*
 * Shows the view model's file message as small, localized text that fades out when it becomes
 * hidden.
 */
package com.example.calnevan

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

@Composable
fun FileOperationMessage(model: ConnectionViewModel) {
    // A zero-length tween makes the text appear at once, while hiding animates opacity from 1 to 0
    // over 300 ms.
    val opacity by animateFloatAsState(
        targetValue = if (model.fileMessageVisible) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (model.fileMessageVisible) 0 else 300
        ),
        label = "Completed operation message"
    )
    // Blank messages compose no Text, but a hidden non-blank message still takes up layout space
    // at zero alpha.
    if (model.fileMessage.isNotBlank()) Text(
        text = localizedAppMessage(model.fileMessage, LocalAppLanguage.current),
        modifier = Modifier.alpha(opacity),
        style = MaterialTheme.typography.bodySmall
    )
}
