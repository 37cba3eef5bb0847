/*
 * Creates or refreshes the grant that lets one paired credential use a phone folder, then saves
 * and returns the whole updated grant list. If the prompt asks for root read, or the destination
 * is not a content URI, it first checks that phone browsing is allowed and calls
 * readablePhoneShareDirectory on the destination. Read-only grants write to the destination itself
 * and get an "Android · " label. Other grants take their write root and label from
 * PhoneReceiveDestination.
 */
package com.example.calnevan

import android.app.Application
import java.util.UUID

class AllowPhoneFolderUpdated(
    private val model: ConnectionViewModel,
    private val prompt: PhoneAccessPrompt,
    private val destination: String,
    private val fingerprint: String
) {

    suspend operator fun invoke(): List<PhoneFolderGrant> {
        val application = model.getApplication<Application>()
        if (prompt.rootRead) {
            check(canBrowsePhone(application))
            readablePhoneShareDirectory(destination)
        }
        if (!destination.startsWith("content:")) {
            check(canBrowsePhone(application))
            readablePhoneShareDirectory(destination)
        }
        // An existing grant counts as the same only if the fingerprint, destination and read-only
        // flag all match, and its id is reused.
        val previous = model.phoneFolderGrants.find {
            it.fingerprint == fingerprint && it.destination == destination &&
                it.readOnly == prompt.rootRead
        }
        val writeDestination = if (prompt.rootRead) {
            destination
        } else {
            PhoneReceiveDestination.writeRoot(application, destination)
        }
        val grant = PhoneFolderGrant(
            id = previous?.id ?: UUID.randomUUID().toString(),
            fingerprint = fingerprint,
            pc = prompt.pc,
            destination = destination,
            label = if (prompt.rootRead) {
                "Android · $destination"
            } else {
                PhoneReceiveDestination.label(application, destination)
            },
            enabled = true,
            writeDestination = writeDestination,
            readOnly = prompt.rootRead
        )
        // A failed check throws before anything is saved.
        check(model.phoneGrantStore.available(grant))
        // Dropping the entry with the same id before appending makes a re-allow replace the old
        // grant and move it to the end. Example: [A(x), B(y)] with a new grant x gives [B(y),
        // A'(x)].
        val next = model.phoneFolderGrants.filterNot { it.id == grant.id } + grant
        // At most 32 grants per paired credential
        require(next.count { it.fingerprint == fingerprint } <= 32)
        // The saved list is the one returned.
        model.phoneGrantStore.save(next)
        return next
    }
}
