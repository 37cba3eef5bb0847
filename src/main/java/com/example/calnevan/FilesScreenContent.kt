/*
 * Builds the top bar of the file-browsing screen: a back button, a title, a view-options menu, a
 * search toggle, and a home button with a phone/computer label under it, plus a search field that
 * only shows when search is on. The class is a composable function object holding many shared
 * state holders. Each tap creates a small action object (BackAction, OpenViewMenu, CloseViewMenu,
 * FilesScreenToggleSearch) and passes it the same MutableState instances. Whatever those objects
 * write lands in shared state, and Compose then recomposes this bar from it. The title text is
 * worked out again on every composition from the flags.
 */
package com.example.calnevan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The plain Boolean parameters are fixed when the object is built, so changing one of them needs a
 * new instance. The MutableState and MutableIntState parameters are shared with the caller and the
 * action objects, so writes from any of them show up here on the next recomposition.
 */
internal class FilesScreenContent(
    private val gridMode: Boolean,
    private val backup: Boolean,
    private val sending: Boolean,
    private val showSearch: MutableState<Boolean>,
    private val search: MutableState<String>,
    private val model: ConnectionViewModel,
    private val onHome: () -> Unit,
    private val selecting: MutableState<Boolean>,
    private val suppressPhotoRestore: MutableState<Boolean>,
    private val viewStack: MutableState<List<Pair<Boolean, Int>>>,
    private val photoGrid: MutableState<Boolean>,
    private val photoPreparing: MutableState<Boolean>,
    private val photoPrepared: MutableIntState,
    private val photoFailures: MutableIntState,
    private val gridLayout: MutableState<Boolean>,
    private val gridColumns: MutableIntState,
    private val selected: MutableState<List<String>>,
    private val choosingPc: MutableState<Boolean>,
    private val showGridNames: MutableState<Boolean>,
    private val showNamesRestoreDialog: MutableState<Boolean>,
    private val uploadUris: MutableState<List<String>>,
    private val choosingPhone: MutableState<Boolean>,
    private val parents: MutableState<List<String>>,
    private val current: MutableState<String>,
    private val title: MutableState<String>,
    private val pendingReceive: MutableState<List<String>>,
    private val showViewMenu: MutableState<Boolean>,
    private val photoGridRun: MutableIntState,
    private val photoGridOptOut: MutableState<Set<String>>,
    private val photoViewFolder: MutableState<String>,
    private val showGridNamesDialog: MutableState<Boolean>,
    private val remote: Boolean,
    private val folderLoading: Boolean
) : @Composable () -> Unit {
    // Reads showViewMenu, showSearch, choosingPc and choosingPhone through .value, so a change to
    // any of them recomposes the whole bar.
    @Composable
    override operator fun invoke() {
        // Grid mode shows the phone title only while no destination is being picked. When a
        // destination is being picked, that wins over backup and sending. For example, with
        // gridMode true and choosingPc true the first branch is skipped, choosingPhone is false,
        // and the title becomes "PC destination".
        val title = if (gridMode && !choosingPc.value && !choosingPhone.value) {
            appText("Telefono", "Phone")
        } else {
            when {
                // The order of the branches matters: if choosingPhone and choosingPc are both
                // true, the phone destination title is shown.
                choosingPhone.value -> appText("Destinazione telefono", "Phone destination")
                choosingPc.value -> appText("Destinazione PC", "PC destination")
                backup -> appText("Backup PC", "PC backup")
                sending -> appText("Invia a PC", "Send to PC")
                else -> appText("Ricevi da PC", "Receive from PC")
            }
        }
        // A vertical stack that holds the fixed bar row and, below it, the optional search field.
        Column(modifier = Modifier) {
            // The bar is a fixed 72dp tall with 8dp between children, so the home box, whose
            // height fills the row, is also 72dp tall.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .height(72.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                IconButton(
                    modifier = Modifier
                        .size(48.dp),
                    onClick = {
                        BackAction(
                            model = model,
                            sending = sending,
                            onHome = onHome,
                            selecting = selecting,
                            suppressPhotoRestore = suppressPhotoRestore,
                            viewStack = viewStack,
                            photoGrid = photoGrid,
                            photoPreparing = photoPreparing,
                            photoPrepared = photoPrepared,
                            photoFailures = photoFailures,
                            gridLayout = gridLayout,
                            gridColumns = gridColumns,
                            selected = selected,
                            choosingPc = choosingPc,
                            showGridNames = showGridNames,
                            showNamesRestoreDialog = showNamesRestoreDialog,
                            uploadUris = uploadUris,
                            choosingPhone = choosingPhone,
                            parents = parents,
                            current = current,
                            title = this@FilesScreenContent.title,
                            pendingReceive = pendingReceive
                        ).invoke()
                    }
                ) {
                    Icon(
                        imageVector = Icons.Rounded.ArrowBack,
                        contentDescription = appText("Indietro", "Back")
                    )
                }
                // weight(1f) lets the title take whatever width the buttons leave, which keeps the
                // buttons at the right edge. Long titles stay on one line and end in an ellipsis.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    color = AppUiTokens.textPrimary,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Wrapping the button and the DropdownMenu in one Box makes the menu pop up
                // anchored at the button's position.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(
                        modifier = Modifier.size(44.dp),
                        onClick = {
                            OpenViewMenu(showViewMenu).invoke()
                        }
                    ) {
                        // The icon gets the gridLayout holder, not a snapshot of its value.
                        ViewOptionIcon(gridLayout = gridLayout)
                    }
                    // Visibility is driven only by showViewMenu. Dismissing by tapping outside or
                    // pressing back must clear it through CloseViewMenu, or the menu would
                    // reopen on the next recomposition.
                    DropdownMenu(
                        expanded = showViewMenu.value,
                        onDismissRequest = { CloseViewMenu(showViewMenu).invoke() }
                    ) {
                        // invoke(this) passes the menu's column scope, so the menu items are laid
                        // out inside the dropdown. showViewMenu is passed along with the
                        // photo-grid and layout state.
                        FilesScreenDropdownContent(
                            photoPreparing = photoPreparing,
                            photoGridRun = photoGridRun,
                            photoGridOptOut = photoGridOptOut,
                            photoViewFolder = photoViewFolder,
                            photoGrid = photoGrid,
                            gridLayout = gridLayout,
                            gridColumns = gridColumns,
                            showViewMenu = showViewMenu,
                            showGridNamesDialog = showGridNamesDialog
                        ).invoke(this)
                    }
                }
                // The toggle action gets both the visibility flag and the query holder.
                IconButton(
                    modifier = Modifier
                        .size(48.dp),
                    onClick = {
                        FilesScreenToggleSearch(showSearch, search).invoke()
                    }
                ) {
                    // The search icon gets the showSearch holder, so it can draw the button to
                    // match whether search is on.
                    FilesScreenSearchIcon(showSearch = showSearch).invoke()
                }
                // A 48dp-wide box that fills the row height lets the button sit centred while the
                // location label is pinned to the bottom, so the label sits beneath the button
                // inside the 72dp row.
                Box(
                    modifier = Modifier
                        .width(48.dp)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart
                ) {
                    // onHome is passed straight through. The back action is also given onHome.
                    IconButton(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(48.dp),
                        onClick = onHome
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Home,
                            contentDescription = appText("Home", "Home")
                        )
                    }
                    // Label under the home button telling which side is being browsed
                    val location = if (remote) {
                        appText("Computer", "Computer")
                    } else {
                        appText("Telefono", "Phone")
                    }
                    // The label's colour changes with its text, so the phone and computer sides
                    // differ in both wording and colour.
                    val locationColor = if (remote) AppUiTokens.locationComputer else AppUiTokens.locationPhone
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // An 8sp bold label on a single line, so the word fits inside the
                        // 48dp-wide box.
                        Text(
                            text = location,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = 8.sp,
                                fontWeight = FontWeight.Bold
                            ),
                            color = locationColor,
                            maxLines = 1
                        )
                    }
                }
            }
            // The search field is composed only while showSearch is true. The query itself lives
            // in the search holder, outside this composition.
            if (showSearch.value) {
                // The 28dp rounded surface has horizontal and bottom padding that separate it from
                // the screen edges and from the content below.
                Surface(
                    shape = RoundedCornerShape(28.dp),
                    color = AppUiTokens.backgroundSearchField,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
                ) {
                    // SearchFieldRow gets the same search holder that FilesScreenToggleSearch
                    // receives.
                    SearchFieldRow(search = search).invoke()
                }
            }
        }
    }
}
