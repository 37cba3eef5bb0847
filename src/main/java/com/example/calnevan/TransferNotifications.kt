/*
 * Posts Android notifications for file uploads and downloads, using the language from
 * AppLanguageStore or "it" when none is stored. Each notification is built after its channels are
 * registered. start launches TransferProgressService in the foreground, and update re-posts the
 * progress notification under the fixed id 2999, throttled by the shared lastProgress timestamp.
 * completed posts a result notification under a new id each time.
 */
package com.example.calnevan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.ranges.coerceAtMost

object TransferNotifications {
    /**
     * incrementAndGet gives result ids 3001, 3002 and upward, so they stay apart from the progress
     * id 2999.
     */
    private val ids = AtomicInteger(3000)
    /**
     * Holds the elapsedRealtime milliseconds of the last posted progress update; start resets it
     * to zero.
     */
    private var lastProgress = 0L
    /**
     * Only API 26 and later have channels, so older versions skip this. The channel names come
     * from the localized context.
     */
    fun channels(context: Context) { if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){ val localized=notificationContext(context); val m=context.getSystemService(NotificationManager::class.java); m.createNotificationChannel(NotificationChannel("file_progress",localized.getString(R.string.transfer_progress_title),NotificationManager.IMPORTANCE_LOW)); m.createNotificationChannel(NotificationChannel("file_results",localized.getString(R.string.transfer_results_channel),NotificationManager.IMPORTANCE_DEFAULT)) } }
    /**
     * channels runs only for its side effect before the builder is made. Tapping the notification
     * opens MainActivity as single-top.
     */
    private fun builder(context:Context, channel:String)=channels(context).let{ (if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) Notification.Builder(context,channel) else Notification.Builder(context)).setSmallIcon(android.R.drawable.stat_sys_download_done).setContentIntent(PendingIntent.getActivity(context,0,Intent(context,MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)) }
    /**
     * runCatching drops any exception from notify, so a refused post does not reach the caller.
     */
    fun completed(context:Context, upload:Boolean, message:String){ val localized=notificationContext(context); runCatching{ context.getSystemService(NotificationManager::class.java).notify(ids.incrementAndGet(),builder(context,"file_results").setContentTitle(localized.getString(if(upload)R.string.upload_completed else R.string.download_completed)).setContentText(message).setAutoCancel(true).build()) } }
    /**
     * For 750 of 1000 bytes, pct is 75; bytes above total are capped, so pct stays at or below
     * 100. When total is 0 or less, the bar is indeterminate and the text reads "preparing".
     */
    fun progressNotification(context:Context, upload:Boolean, bytes:Long, total:Long):Notification { val localized=notificationContext(context); val pct=if(total>0)(bytes.coerceAtMost(total)*100/total).toInt() else 0; return builder(context,"file_progress").setContentTitle(localized.getString(if(upload)R.string.upload_in_progress else R.string.download_in_progress)).setContentText(if(total>0)"$pct%" else localized.getString(R.string.transfer_preparing)).setProgress(100,pct,total<=0).setOnlyAlertOnce(true).setOngoing(true).build() }
    /**
     * On API 26 and later the service is started with startForegroundService.
     */
    fun start(context:Context, upload:Boolean, total:Long){ lastProgress=0; val i=Intent(context,TransferProgressService::class.java).putExtra("upload",upload).putExtra("total",total); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)context.startForegroundService(i) else context.startService(i) }
    // progress notifications are throttled to at most one every 500 ms
    fun update(context:Context, upload:Boolean, bytes:Long, total:Long){ val now=SystemClock.elapsedRealtime(); if(now-lastProgress<500)return; lastProgress=now; runCatching{ context.getSystemService(NotificationManager::class.java).notify(2999,progressNotification(context,upload,bytes,total)) } }
    fun stop(context:Context){ context.stopService(Intent(context,TransferProgressService::class.java)) }
}

/**
 * Copies the configuration so the caller's context keeps its own locale.
 */
fun notificationContext(context: Context): Context {
    val configuration = Configuration(context.resources.configuration)
    val language = AppLanguageStore.load(context) ?: "it"
    configuration.setLocale(Locale.forLanguageTag(language))
    return context.createConfigurationContext(configuration)
}
