/*
 * When no photo is open, sets the photo foreground flag from localPhotoActive and resumes
 * thumbnail pumping.
 */
package com.example.calnevan

class ClosePhotoRestore(
    private val model: ConnectionViewModel
) {

    suspend operator fun invoke() {
        if (model.openedPhoto == null) {
            model.photoForeground = model.localPhotoActive
            model.pumpThumbnails()
        }
    }
}
