/*
 * Translates Italian UI and status text into the app's selected language through Android string
 * resources. Italian is the default language, carried by a composition local. Each composable
 * builds a context whose configuration locale is set to the language tag, remembers it per context
 * and language, and reads strings from it. appText uses a fixed Italian phrase as the key to find
 * a resource id, and falls back to one of its two arguments when the phrase is not mapped.
 * localizedAppMessageInContext parses a few Italian status patterns that contain counts or names
 * and rebuilds them from formatted resources; otherwise it looks up the whole message and returns
 * it unchanged when no entry exists.
 */
package com.example.calnevan

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

/**
 * Defaults to "it" when no provider sets a language, so composables outside a provider get Italian
 * resources; the value is a language tag later passed to Locale.forLanguageTag.
 */
val LocalAppLanguage: ProvidableCompositionLocal<String> = compositionLocalOf { "it" }

/**
 * The Italian argument is also the lookup key, so it must match an appTextResourceKeys entry
 * exactly, including separators such as "·" and "…", for the resource path to be used.
 */
@Composable
fun appText(italian: String, english: String): String {
    val language = LocalAppLanguage.current
    val context = LocalContext.current
    val resourceId = appTextResourceKeys[italian]
    // For unmapped phrases only the tag "en" selects the English argument; any other tag, for
    // example "fr", yields the Italian text.
    if (resourceId == null) return if (language == "en") english else italian
    // Keyed on both context and language, so switching language rebuilds the localized context
    // while recompositions with the same pair reuse it; the configuration is copied before
    // setLocale so the original context's configuration keeps its own locale.
    val localizedContext = remember(context, language) {
        val configuration = Configuration(context.resources.configuration).apply {
            setLocale(Locale.forLanguageTag(language))
        }
        context.createConfigurationContext(configuration)
    }
    // For a mapped phrase the english argument is ignored and the text comes from the resource
    // resolved for the chosen locale.
    return localizedContext.getString(resourceId)
}

/**
 * Uses the same remembered localized context as appText but takes a resource id directly and
 * spreads formatArgs into getString's varargs for formatting.
 */
@Composable
fun appString(resourceId: Int, vararg formatArgs: Any): String {
    val language = LocalAppLanguage.current
    val context = LocalContext.current
    val localizedContext = remember(context, language) {
        val configuration = Configuration(context.resources.configuration).apply {
            setLocale(Locale.forLanguageTag(language))
        }
        context.createConfigurationContext(configuration)
    }
    // The arguments must satisfy the resource's format placeholders; too few arguments for its
    // placeholders make formatting throw at this call.
    return localizedContext.getString(resourceId, *formatArgs)
}

/**
 * Takes the language as a parameter instead of reading LocalAppLanguage, so a caller can localize
 * a message for a language other than the one provided to the tree; the localized context is still
 * remembered per context and language.
 */
@Composable
fun localizedAppMessage(value: String, language: String): String {
    val context = LocalContext.current
    val localizedContext = remember(context, language) {
        val configuration = Configuration(context.resources.configuration).apply {
            setLocale(Locale.forLanguageTag(language))
        }
        context.createConfigurationContext(configuration)
    }
    return localizedAppMessageInContext(value, localizedContext)
}

/**
 * Not composable, so it works with any Context whose locale is already set. Patterns are tried in
 * order and the first full match returns; text that matches none of them goes to the exact-text
 * map.
 */
fun localizedAppMessageInContext(value: String, localizedContext: Context): String {
    // Example: "Ricevuti 5 file · 2 già presenti" picks status_receive_diff from group 1 and
    // passes 5 and 2 from groups 2 and 3; "Inviati" picks status_send_diff. The groups accept only
    // digits, but toInt throws on a count beyond the Int range.
    Regex("^(Ricevuti|Inviati) (\\d+) file · (\\d+) già presenti$").matchEntire(value)?.let { match ->
        return localizedContext.getString(
            if (match.groupValues[1] == "Ricevuti") R.string.status_receive_diff else R.string.status_send_diff,
            match.groupValues[2].toInt(),
            match.groupValues[3].toInt(),
        )
    }
    // Group 1 takes everything between the prefix and the suffix, such as a file name, and passes
    // it unchanged as the format argument; this pattern accepts only "•" as the separator.
    Regex("^Inviato al PC: (.*) • copia verificata$").matchEntire(value)?.let { match ->
        return localizedContext.getString(R.string.status_sent_verified, match.groupValues[1])
    }
    // Same shape as the previous pattern, with the device-save prefix mapped to
    // status_saved_verified.
    Regex("^Salvato sul dispositivo: (.*) • copia verificata$").matchEntire(value)?.let { match ->
        return localizedContext.getString(R.string.status_saved_verified, match.groupValues[1])
    }
    // Accepts either "•" or "·" before "copie verificate". Example: "Ricevuti 3 file • copie
    // verificate" becomes status_received_verified with 3. If the count overflows Int, toIntOrNull
    // gives null and return@let leaves this block, so the message falls through to the map lookup
    // and is returned as is.
    Regex("^Ricevuti (\\d+) file [•·] copie verificate$").matchEntire(value)?.let { match ->
        return localizedContext.getString(
            R.string.status_received_verified,
            match.groupValues[1].toIntOrNull() ?: return@let,
        )
    }
    // Whole-string, exact lookup: any message not in the map, including text that is already
    // translated, is returned unchanged.
    val resourceId = localizedMessageResourceKeys[value] ?: return value
    return localizedContext.getString(resourceId)
}

// Italian UI text mapped to its string resource
private val appTextResourceKeys = mapOf(
    "Torna alla Home" to R.string.ui_torna_alla_home,
    "Monitora backup PC" to R.string.ui_monitora_backup_pc,
    "Scansiona il QR di SynchMyFiles sul PC" to R.string.ui_scansiona_il_qr_di_synchmyfiles_sul_pc,
    "Il tuo computer, dal telefono o dal tablet." to R.string.ui_il_tuo_computer_dal_telefono_o_dal_tablet,
    "Collega il PC" to R.string.ui_collega_il_pc,
    "Apri Dispositivi sul computer, premi Genera QR code e scansiona il codice. Usa la stessa rete Wi-Fi." to R.string.ui_apri_dispositivi_sul_computer_premi_genera_qr_co,
    "Scansiona QR code" to R.string.ui_scansiona_qr_code,
    "Ricorda dispositivo" to R.string.ui_ricorda_dispositivo,
    "Riconnetti al PC ricordato" to R.string.ui_riconnetti_al_pc_ricordato,
    "La fotocamera serve solo per leggere il QR. Il codice scade dopo due minuti." to R.string.ui_la_fotocamera_serve_solo_per_leggere_il_qr_il_co,
    "Connesso" to R.string.ui_connesso,
    "Stato del collegamento" to R.string.ui_stato_del_collegamento,
    "Disconnetti" to R.string.ui_disconnetti,
    "Invia a PC" to R.string.ui_invia_a_pc,
    "Ricevi da PC" to R.string.ui_ricevi_da_pc,
    "Backup PC" to R.string.ui_backup_pc,
    "Annulla trasferimento" to R.string.ui_annulla_trasferimento,
    "Con Ricorda dispositivo attivo, la credenziale è cifrata sul telefono. Puoi revocare il dispositivo dal PC o togliere la spunta." to R.string.ui_con_ricorda_dispositivo_attivo_la_credenziale_e,
    "Telefono" to R.string.ui_telefono,
    "Destinazione telefono" to R.string.ui_destinazione_telefono,
    "Destinazione PC" to R.string.ui_destinazione_pc,
    "Elenco" to R.string.ui_elenco,
    "Griglia · 3 colonne" to R.string.ui_griglia_3_colonne,
    "Griglia · 4 colonne" to R.string.ui_griglia_4_colonne,
    "Griglia · 5 colonne" to R.string.ui_griglia_5_colonne,
    "Cerca in questa cartella" to R.string.ui_cerca_in_questa_cartella,
    "Annulla destinazione" to R.string.ui_annulla_destinazione,
    "ZIP sul PC · originali conservati. Scegli una destinazione esterna alle cartelle selezionate." to R.string.ui_zip_sul_pc_originali_conservati_scegli_una_desti,
    "Riconnessione al PC in corso…" to R.string.ui_riconnessione_al_pc_in_corso,
    "PC disconnesso. Sto tentando di riconnettermi automaticamente." to R.string.ui_pc_disconnesso_sto_tentando_di_riconnettermi_aut,
    "Annulla" to R.string.ui_annulla,
    "Seleziona" to R.string.ui_seleziona,
    "Tutti" to R.string.ui_tutti,
    "Nessuno" to R.string.ui_nessuno,
    "Cartelle condivise" to R.string.ui_cartelle_condivise,
    "↑ Cartella superiore" to R.string.ui_cartella_superiore,
    "Consenti lettura e scrittura per sfogliare la memoria e salvare i file ricevuti." to R.string.ui_consenti_lettura_e_scrittura_per_sfogliare_la_me,
    "Consenti lettura e scrittura" to R.string.ui_consenti_lettura_e_scrittura,
    "Riconnessione…" to R.string.ui_riconnessione,
    "Riconnetti e riprova" to R.string.ui_riconnetti_e_riprova,
    "Apri un disco o scegli la cartella visualizzata." to R.string.ui_apri_un_disco_o_scegli_la_cartella_visualizzata,
    "Nessuna cartella condivisa abilitata per questo dispositivo. Aggiungila nella sezione Dispositivi sul PC e premi Aggiorna." to R.string.ui_nessuna_cartella_condivisa_abilitata_per_questo,
    "Nessun elemento nella cartella." to R.string.ui_nessun_elemento_nella_cartella,
    "Sì, continua" to R.string.ui_si_continua,
    "Nomi nella griglia" to R.string.ui_nomi_nella_griglia,
    "Vuoi mostrare i nomi di file e cartelle sotto le anteprime?" to R.string.ui_vuoi_mostrare_i_nomi_di_file_e_cartelle_sotto_le,
    "Mostra nomi" to R.string.ui_mostra_nomi,
    "Nascondi nomi" to R.string.ui_nascondi_nomi,
    "Nomi nuovamente visibili" to R.string.ui_nomi_nuovamente_visibili,
    "I nomi verranno visualizzati di nuovo per aiutarti a navigare tra le cartelle." to R.string.ui_i_nomi_verranno_visualizzati_di_nuovo_per_aiutar,
    "Caricamento immagine…" to R.string.ui_caricamento_immagine,
    "Cartella" to R.string.ui_cartella,
    "File" to R.string.ui_file,
    "Accesso ai file del telefono" to R.string.ui_accesso_ai_file_del_telefono,
    "Lettura e scrittura consentite" to R.string.ui_lettura_e_scrittura_consentite,
    "Consenti lettura e scrittura per inviare i tuoi file e riceverli nelle cartelle del telefono." to R.string.ui_consenti_lettura_e_scrittura_per_inviare_i_tuoi,
    "Gestisci o revoca accesso" to R.string.ui_gestisci_o_revoca_accesso,
    "Avvio backup…" to R.string.ui_avvio_backup,
    "Backup verificato" to R.string.ui_backup_verificato,
    "Backup non completato" to R.string.ui_backup_non_completato,
    "Backup PC in corso" to R.string.ui_backup_pc_in_corso,
    "Il PC esegue il backup. Puoi uscire dall’app e tornare a monitorarlo." to R.string.ui_il_pc_esegue_il_backup_puoi_uscire_dallapp_e_tor,
    "Monitora backup" to R.string.ui_monitora_backup,
    "Annulla backup sul PC" to R.string.ui_annulla_backup_sul_pc,
    "Consenti le notifiche per ricevere l’esito del backup sul telefono." to R.string.ui_consenti_le_notifiche_per_ricevere_lesito_del_ba,
    "Attiva notifiche" to R.string.ui_attiva_notifiche,
)

// Italian status messages mapped to their string resource
private val localizedMessageResourceKeys = mapOf(
    "I file sono già presenti nella cartella" to R.string.status_files_already_present,
    "Cartella non autorizzata. Controlla i permessi Android e la connessione." to R.string.status_phone_folder_not_authorized,
    "Invio al PC completato · copie verificate" to R.string.status_phone_upload_complete,
    "PC collegato. Canale HTTPS verificato." to R.string.status_https_verified,
    "PC collegato" to R.string.status_pc_connected,
    "PC riconnesso" to R.string.status_pc_reconnected,
    "PC ricordato connesso" to R.string.status_remembered_pc_connected,
    "Nessun PC collegato" to R.string.status_no_pc_connected,
    "Rete temporaneamente non disponibile · riconnessione automatica…" to R.string.status_network_reconnecting,
    "PC temporaneamente non raggiungibile. Riprovo automaticamente…" to R.string.status_pc_retrying,
    "PC non raggiungibile. Verifico di nuovo la connessione automaticamente…" to R.string.status_pc_checking_again,
    "Accesso non autorizzato o identità del PC non valida. Verifica il dispositivo sul server." to R.string.status_pc_unauthorized,
    "Controlla il codice sul PC e autorizza il dispositivo." to R.string.status_authorize_on_pc,
    "Verifica dell’identità del PC…" to R.string.status_verifying_pc,
    "Immagine non disponibile o formato non supportato." to R.string.status_image_unavailable,
    "Nessun lettore video disponibile sul telefono." to R.string.status_video_player_missing,
    "File non disponibile. Controlla spazio, permessi e connessione." to R.string.status_original_media_unavailable,
    "Backup avviato sul PC. Puoi chiudere questa schermata e ritrovarlo nella Home." to R.string.status_backup_started,
    "Backup sul PC ritrovato." to R.string.status_backup_found,
    "Trasferimento annullato" to R.string.status_transfer_cancelled,
    "Download annullato" to R.string.status_download_cancelled,
    "Invio non completato. Controlla spazio disponibile, connessione e cartella condivisa." to R.string.status_upload_failed,
    "Download non completato. Controlla connessione e spazio disponibile." to R.string.status_download_failed,
    "Ricezione annullata" to R.string.status_receive_cancelled,
    "Consenti lettura e scrittura dei file nelle impostazioni Android." to R.string.status_file_permission_required,
)
