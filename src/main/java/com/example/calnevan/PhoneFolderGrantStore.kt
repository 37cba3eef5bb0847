/*
 * Keeps phone folder grants as a JSON array inside a SecureDeviceStore and reports which of them
 * can be used right now. load parses the stored rows, drops malformed ones, points writable grants
 * at the current receive destination, and writes the list back if anything changed. save
 * serializes every field, and load uses it for that write-back. available checks live read access
 * and, for writable grants, write access. published uses available to build the list for one
 * fingerprint. load and save are synchronized on the instance, so load's write-back cannot
 * interleave with another save.
 */
package com.example.calnevan

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal class PhoneFolderGrantStore(private val context: Context) {
    private val store = SecureDeviceStore(context, "phone_folder_grants")

    @Synchronized
    fun load(): List<PhoneFolderGrant> {
        // If the read throws or there is no "grants" array, the result is an empty list rather
        // than an error.
        val rows = runCatching { store.read().optJSONArray("grants") }.getOrNull() ?: return emptyList()
        // Entries that fail to parse are skipped.
        val loaded = (0 until rows.length()).mapNotNull { index ->
            runCatching {
                val item = rows.getJSONObject(index)
                // A row missing any required string is skipped. A missing "enabled" defaults to
                // true, a missing "writeDestination" to the grant's destination, and a missing
                // "readOnly" to false.
                PhoneFolderGrant(
                    id = item.getString("id"),
                    fingerprint = item.getString("fingerprint"),
                    pc = item.getString("pc"),
                    destination = item.getString("destination"),
                    label = item.getString("label"),
                    enabled = item.optBoolean("enabled", true),
                    writeDestination = item.optString("writeDestination", item.getString("destination")),
                    readOnly = item.optBoolean("readOnly", false)
                )
            }.getOrNull()
        }
        // Writable grants follow the currently configured receive destination.
        val normalized = loaded.map { grant ->
            if (grant.readOnly) return@map grant
            // The receive destination is looked up once per writable grant. A blank value keeps
            // the stored writeDestination.
            PhoneReceiveDestination.load(context).takeIf(String::isNotBlank)
                ?.let { fallback -> grant.copy(writeDestination = fallback) } ?: grant
        }
        // The lists are compared element by element, so storage is rewritten only when some
        // writeDestination actually changed.
        if (normalized != loaded) save(normalized)
        return normalized
    }

    @Synchronized
    fun save(grants: List<PhoneFolderGrant>) {
        val rows = JSONArray()
        for (grant in grants) rows.put(JSONObject()
            .put("id", grant.id)
            .put("fingerprint", grant.fingerprint)
            .put("pc", grant.pc)
            .put("destination", grant.destination)
            .put("label", grant.label)
            .put("enabled", grant.enabled)
            .put("writeDestination", grant.writeDestination)
            .put("readOnly", grant.readOnly))
        store.write(JSONObject().put("grants", rows))
    }

    /**
     * Any exception makes the result false. The inner returns leave the function directly with
     * their own value.
     */
    fun available(grant: PhoneFolderGrant): Boolean = runCatching {
        if (!grant.enabled) return false
        // Destinations starting with "content:" are document tree URIs checked through
        // DocumentFile. Anything else is a filesystem path, and those need canBrowsePhone to
        // succeed first.
        val readable = if (grant.destination.startsWith("content:")) {
            DocumentFile.fromTreeUri(context, Uri.parse(grant.destination))?.canRead() == true
        } else {
            if (!canBrowsePhone(context)) return false
            File(grant.destination).run { isDirectory && canRead() }
        }
        if (!readable) return false
        // Read-only grants need only read access; writable ones must also be able to write to
        // writeDestination.
        if (grant.readOnly) return true
        if (grant.writeDestination.startsWith("content:")) {
            runCatching {
                PhoneReceiveDestination.documentDirectory(context, grant.writeDestination).canWrite()
            }.getOrDefault(false)
        } else {
            File(grant.writeDestination).run { isDirectory && canWrite() }
        }
    }.getOrDefault(false)

    /**
     * Only grants with a matching fingerprint are listed. The label is cut to 240 characters, and
     * "enabled" reports live availability rather than the stored flag.
     */
    fun published(grants: List<PhoneFolderGrant>, fingerprint: String): JSONArray {
        val rows = JSONArray()
        for (grant in grants.filter { it.fingerprint == fingerprint }) rows.put(JSONObject()
            .put("id", grant.id)
            .put("label", grant.label.take(240))
            .put("enabled", available(grant))
            .put("readOnly", grant.readOnly)
            .put("writeLabel", PhoneReceiveDestination.writeLabel(context, grant.writeDestination)))
        return rows
    }
}
