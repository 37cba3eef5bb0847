/*
 * Draws one entry of a file listing in one of two layouts chosen by grid: a square tile with the
 * name optionally underneath, or a full-width row with icon, name and a line of size and date.
 * Both layouts take their fallback icon from fileIcon and route taps and long presses through
 * combinedClickable. The checkbox also calls onClick, so ticking it and tapping the entry behave
 * the same. fileIcon classifies by the folder flag first, then by the image and video checks, and
 * last by the lowercased extension.
 */
package com.example.calnevan

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/**
 * One file or folder, as a list row or as a grid tile. A thumbnail, when there is one, replaces
 * the type icon. selected is null outside selection, where no checkbox is drawn.
 */
@Composable
internal fun FileItem(
    name: String,
    directory: Boolean,
    size: Long,
    modified: Long,
    thumbnail: Bitmap?,
    grid: Boolean,
    showName: Boolean,
    selected: Boolean?,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Worked out on every call, also when a thumbnail will hide the icon.
    val (icon, tint) = fileIcon(name, directory)
    if (grid) {
        Column(Modifier.padding(2.dp).combinedClickable(onLongClick = onLongClick, onClick = onClick)) {
            // aspectRatio(1f) makes each tile square, so with ContentScale.Crop a thumbnail of any
            // shape is cropped around its centre.
            Box(Modifier.fillMaxWidth().aspectRatio(1f), contentAlignment = Alignment.Center) {
                if (thumbnail != null) {
                    Image(thumbnail.asImageBitmap(), name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    // The icon fills half the tile, leaving an even margin around it.
                    Icon(icon, name, Modifier.fillMaxSize(0.5f), tint = tint)
                }
                // The checkbox ignores the value it is given and calls onClick, so the caller
                // toggles the selection the same way it does for a tap.
                if (selected != null) Checkbox(selected, { onClick() }, Modifier.align(Alignment.TopEnd))
            }
            if (showName) {
                // A single line with an ellipsis keeps every named tile the same height.
                Text(name, color = AppUiTokens.textPrimary, fontSize = AppUiTokens.fileSizeFontSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    } else {
        Row(
            Modifier
                .fillMaxWidth()
                .combinedClickable(onLongClick = onLongClick, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (thumbnail != null) {
                Image(thumbnail.asImageBitmap(), name, Modifier.size(AppUiTokens.fileListRemoteThumbnailSize), contentScale = ContentScale.Crop)
            } else {
                Icon(icon, name, Modifier.size(AppUiTokens.fileListIconSize), tint = tint)
            }
            // weight(1f) gives the text the space left between the icon and the checkbox, so a
            // long name is cut with an ellipsis instead of pushing the checkbox out.
            Column(Modifier.weight(1f)) {
                Text(
                    name,
                    color = AppUiTokens.textPrimary,
                    fontSize = if (directory) AppUiTokens.folderNameFontSize else AppUiTokens.fileNameFontSize,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Folders show no size; a date of 0 means unknown.
                val details = listOfNotNull(
                    if (directory) null else transferSize(size),
                    if (modified > 0L) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(modified)) else null
                ).joinToString(" · ")
                // A file with a date reads like size · date; a folder with a date of 0 gives an
                // empty string, and then no line is drawn.
                if (details.isNotEmpty()) Text(details, color = AppUiTokens.textSearchHint, fontSize = AppUiTokens.fileDateFontSize)
            }
            if (selected != null) Checkbox(selected, { onClick() })
        }
    }
}

/** Type icon and its colour, from the folder flag or the name's extension. */
private fun fileIcon(name: String, directory: Boolean): Pair<ImageVector, androidx.compose.ui.graphics.Color> {
    val extension = name.substringAfterLast('.', "").lowercase()
    // Order settles overlaps: a folder named photo.jpg still gets the folder icon, and the image
    // and video checks win over the extension lists below.
    return when {
        directory -> Icons.Outlined.Folder to AppUiTokens.iconFolder
        RemoteThumbnailLoader.supported(name) -> Icons.Outlined.Image to AppUiTokens.iconImage
        isVideo(name) -> Icons.Outlined.Movie to AppUiTokens.iconVideo
        extension == "pdf" -> Icons.Outlined.PictureAsPdf to AppUiTokens.iconPdf
        // The extension is compared in lowercase, so SONG.MP3 matches mp3; a name with no dot has
        // an empty extension and ends at the generic file icon.
        extension in setOf("mp3", "wav", "flac", "aac", "ogg", "m4a") -> Icons.Outlined.MusicNote to AppUiTokens.iconMusic
        extension in setOf("zip", "rar", "7z", "tar", "gz") -> Icons.Outlined.FolderZip to AppUiTokens.iconArchive
        extension in setOf("doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "odt", "rtf") -> Icons.Outlined.Description to AppUiTokens.iconDocument
        else -> Icons.Outlined.InsertDriveFile to AppUiTokens.iconOtherFile
    }
}
