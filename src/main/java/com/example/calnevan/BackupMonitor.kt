/*
 * Mirrors a persisted JSON record of the PC backup into a StateFlow for the UI and starts
 * BackupMonitorService whenever that record says running. The record first receives connection
 * details and a credential, later status replies are merged into it, and a cancel request or a
 * final non-running status rewrites it, while a wipe clears it and stops the service. Methods that
 * rewrite the record are @Synchronized on the object, so their read-modify-write steps do not
 * interleave. A monitorProcess entry lets a later process detect that an earlier one died while
 * monitoring.
 */
package com.example.calnevan

import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import com.calnevan.shared.PairingInvite
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Keeps the state of the PC backup in a secure store and starts the monitoring service
 * while the backup is running.
 */
object BackupMonitor {
    /**
     * Holds a default BackupState until restore, attach or update loads the stored record.
     */
    private val mutable = MutableStateFlow(BackupState())
    val state = mutable.asStateFlow()

    private fun store(context: Context) = SecureDeviceStore(context, "pc_backup_monitor")

    @Synchronized
    fun read(context: Context): JSONObject =
        runCatching { store(context).read() }.getOrDefault(JSONObject())

    @Synchronized
    fun restore(context: Context) {
        mutable.value = BackupState.fromJson(read(context))
    }

    @Synchronized
    fun attach(context: Context, invite: PairingInvite, credential: String, status: JSONObject) {
        val existing = read(context)
        // The cancel flag carries over only for the same backup id; a new id starts with
        // cancelRequested false. status must contain id, or getString throws.
        val cancelRequest =
            existing.optString("id") == status.getString("id") &&
                existing.optBoolean("cancelRequested")
        // Copies status through its string form, so adding the connection fields leaves the
        // caller's object unchanged.
        val payload = JSONObject(status.toString())
            .put("host", invite.host)
            .put("port", invite.port)
            .put("fingerprint", invite.fingerprint)
            .put("credential", credential)
            .put("cancelRequested", cancelRequest)
        store(context).write(payload)
        mutable.value = BackupState.fromJson(payload)
        resume(context)
    }

    /**
     * Starts the service only when the stored status is running, and does nothing otherwise.
     */
    fun resume(context: Context) {
        if (read(context).optString("status") == "running") {
            ContextCompat.startForegroundService(
                context,
                Intent(context, BackupMonitorService::class.java),
            )
        }
    }

    @Synchronized
    fun update(context: Context, status: JSONObject) {
        val payload = read(context)
        status.keys().forEach { key -> payload.put(key, status.get(key)) }
        // When the status leaves running, for example when it becomes completed, both the
        // credential and the cancel flag are removed from the record.
        if (status.optString("status") != "running") {
            payload.remove("credential")
            payload.remove("cancelRequested")
        }
        store(context).write(payload)
        mutable.value = BackupState.fromJson(payload)
    }

    /**
     * Changes only the in-memory state and leaves the stored record as it is.
     */
    fun offline(message: String) {
        mutable.value = mutable.value.copy(statusMessage = message, busy = false)
    }

    @Synchronized
    fun requestCancel(context: Context) {
        val payload = read(context)
        if (payload.optString("status") != "running") return
        payload.put("cancelRequested", true)
        store(context).write(payload)
        // The message is set only in memory, while the stored record keeps just the flag.
        mutable.value = mutable.value.copy(statusMessage = "Annullamento richiesto. In attesa del PC…")
        resume(context)
    }

    /**
     * The service records its process in the payload while it runs and removes it when it stops.
     */
    @Synchronized
    fun monitoring(context: Context, active: Boolean) {
        val payload = read(context)
        // When deactivating and no process was recorded, the method returns without writing.
        if (active) payload.put("monitorProcess", Process.myPid()) else if (payload.remove("monitorProcess") == null) return
        store(context).write(payload)
    }

    /**
     * A process recorded by an earlier run means that run was killed while it monitored. The record
     * is dropped and, if the backup still counts as running, the state says monitoring resumes.
     */
    @Synchronized
    fun checkAndMarkAbnormalShutdown(context: Context) {
        val payload = read(context)
        val process = payload.optInt("monitorProcess")
        // Zero is optInt's default for a missing entry, and the current pid means this process
        // wrote it, so in either case nothing was interrupted.
        if (process == 0 || process == Process.myPid()) return
        payload.remove("monitorProcess")
        store(context).write(payload)
        if (payload.optString("status") == "running") {
            mutable.value = BackupState.fromJson(payload)
                .copy(statusMessage = "Il monitoraggio del backup si era interrotto. Riprendo il controllo del PC…")
        }
    }

    @Synchronized
    fun forget(context: Context) {
        // The record is cleared before the service is stopped, so a service still running at that
        // moment finds an empty record.
        store(context).clear()
        mutable.value = BackupState()
        context.stopService(Intent(context, BackupMonitorService::class.java))
    }
}
