/*
 * Paints the files screen on a Surface with the header colour and no elevation, then builds a
 * FilesScreenContent inside it from this object's fields and runs it there. Every constructor
 * argument is passed on under the same name and left unchanged, so the state holders here and in
 * the content are the same objects. The class implements the composable function type, so a caller
 * can invoke an instance like any composable lambda. No logic or state of its own sits between the
 * caller and the content.
 */
package com.example.calnevan

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/**
 * Wraps the files screen in the header-coloured Surface. The MutableState and MutableIntState
 * holders are shared with FilesScreenContent, so its writes reach the caller. gridMode, backup,
 * sending, remote and folderLoading are plain values fixed when this object is built, so a
 * change to them needs a new instance.
 */
internal class FilesScreenSurface(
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
    // This overrides the composable function type's invoke, so it must be called from inside a
    // composition, like any composable lambda.
    @Composable
    override fun invoke() {
        // With tonalElevation at 0.dp no elevation tint is applied, so the background stays
        // exactly AppUiTokens.backgroundFileHeader.
        Surface(
            color = AppUiTokens.backgroundFileHeader,
            tonalElevation = 0.dp
        ) {
            // The content object is built inside the Surface content lambda, so each time that
            // lambda recomposes a new instance is made with the current plain values. Adding or
            // renaming a parameter means changing this class, its call site and this call
            // together, because every argument is forwarded one to one.
            val filesScreenContent = FilesScreenContent(
                gridMode = gridMode,
                backup = backup,
                sending = sending,
                showSearch = showSearch,
                search = search,
                model = model,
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
                title = title,
                pendingReceive = pendingReceive,
                showViewMenu = showViewMenu,
                photoGridRun = photoGridRun,
                photoGridOptOut = photoGridOptOut,
                photoViewFolder = photoViewFolder,
                showGridNamesDialog = showGridNamesDialog,
                remote = remote,
                folderLoading = folderLoading
            )
            // The call runs inside the Surface content so the whole files screen is drawn on the
            // header colour. Moving it outside the lambda would lose that background.
            filesScreenContent.invoke()
        }
    }
}
