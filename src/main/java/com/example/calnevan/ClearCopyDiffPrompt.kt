/*
 * Clears the model's copy diff prompt, but only while it is still this prompt.
 */
package com.example.calnevan

class ClearCopyDiffPrompt(
    private val model: ConnectionViewModel,
    private val prompt: PhoneDiffPrompt
) {

    suspend operator fun invoke() {
        // Reference equality leaves a newer prompt in place.
        if (model.copyDiffPrompt === prompt) model.copyDiffPrompt = null
    }
}
