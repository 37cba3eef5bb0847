package com.example.calnevan;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2130903042;
        public static int launcher_background = 2130903052;
        public static int purple_200 = 2130903055;
        public static int purple_500 = 2130903056;
        public static int purple_700 = 2130903057;
        public static int splash_background = 2130903058;
        public static int teal_200 = 2130903059;
        public static int teal_700 = 2130903060;
        public static int white = 2130903063;
    }

    public static final class drawable {
        private drawable() {}
        public static int apk = 2131034114;
        public static int audio = 2131034115;
        public static int cartella = 2131034116;
        public static int cartella_condivisa = 2131034117;
        public static int cartella_immagini = 2131034118;
        public static int cartella_musica = 2131034119;
        public static int cartella_video = 2131034120;
        public static int cestino = 2131034121;
        public static int codice = 2131034122;
        public static int collegamento = 2131034123;
        public static int documento = 2131034126;
        public static int download = 2131034127;
        public static int eseguibile = 2131034128;
        public static int excel = 2131034129;
        public static int font = 2131034211;
        public static int foto = 2131034212;
        public static int ic_launcher_background = 2131034219;
        public static int ic_launcher_foreground = 2131034220;
        public static int immagine = 2131034222;
        public static int impostazioni = 2131034223;
        public static int iso = 2131034224;
        public static int json = 2131034225;
        public static int musica = 2131034226;
        public static int pdf = 2131034240;
        public static int powerpoint = 2131034241;
        public static int preferiti = 2131034242;
        public static int raw = 2131034243;
        public static int splash_logo = 2131034244;
        public static int testo = 2131034245;
        public static int unita_esterna = 2131034246;
        public static int video = 2131034247;
        public static int web = 2131034248;
        public static int word = 2131034249;
        public static int zip = 2131034250;
    }

    public static final class font {
        private font() {}
        public static int roboto_variable = 2131099649;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class string {
        private string() {}
        public static int action_choose_pc = 2131558400;
        public static int action_create_zip_here = 2131558401;
        public static int action_save_here = 2131558402;
        public static int action_save_phone = 2131558403;
        public static int action_send_here = 2131558404;
        public static int app_name = 2131558406;
        public static int appearance_dark = 2131558408;
        public static int appearance_light = 2131558409;
        public static int appearance_title = 2131558410;
        public static int backup_completed_notification = 2131558411;
        public static int backup_failed_notification = 2131558412;
        public static int backup_reconnecting_notification = 2131558413;
        public static int confirm_backup_message = 2131558423;
        public static int confirm_backup_title = 2131558424;
        public static int confirm_copy_message = 2131558425;
        public static int confirm_copy_title = 2131558426;
        public static int confirm_send_message = 2131558427;
        public static int confirm_send_title = 2131558428;
        public static int context_backup_destination = 2131558429;
        public static int context_destination_computer = 2131558430;
        public static int context_destination_phone = 2131558431;
        public static int context_receive_destination = 2131558432;
        public static int context_send_destination = 2131558433;
        public static int context_understood = 2131558434;
        public static int download_completed = 2131558438;
        public static int download_in_progress = 2131558439;
        public static int file_view_column_count = 2131558493;
        public static int file_view_columns_title = 2131558494;
        public static int file_view_grid = 2131558495;
        public static int file_view_preference_title = 2131558496;
        public static int file_view_save = 2131558497;
        public static int image_preview_info_message = 2131558498;
        public static int image_preview_info_title = 2131558499;
        public static int language_action = 2131558502;
        public static int language_continue = 2131558503;
        public static int language_english = 2131558504;
        public static int language_italian = 2131558505;
        public static int language_message = 2131558506;
        public static int language_title = 2131558507;
        public static int phone_folder_access_message = 2131558575;
        public static int phone_folder_access_title = 2131558576;
        public static int phone_folder_allow_always = 2131558577;
        public static int phone_folder_permissions_help = 2131558578;
        public static int phone_folder_permissions_title = 2131558579;
        public static int phone_offer_change_folder = 2131558580;
        public static int phone_offer_choose_folder = 2131558581;
        public static int phone_offer_destination = 2131558582;
        public static int phone_offer_folder_error = 2131558583;
        public static int phone_offer_more = 2131558584;
        public static int phone_offer_receive = 2131558585;
        public static int phone_offer_reject = 2131558586;
        public static int phone_offer_summary = 2131558587;
        public static int phone_offer_title = 2131558588;
        public static int phone_open_file = 2131558589;
        public static int phone_open_later = 2131558590;
        public static int phone_open_received_error = 2131558591;
        public static int phone_open_received_message = 2131558592;
        public static int phone_open_received_title = 2131558593;
        public static int selection_count = 2131558597;
        public static int status_authorize_on_pc = 2131558601;
        public static int status_backup_found = 2131558602;
        public static int status_backup_started = 2131558603;
        public static int status_download_cancelled = 2131558605;
        public static int status_download_failed = 2131558606;
        public static int status_file_permission_required = 2131558607;
        public static int status_files_already_present = 2131558608;
        public static int status_https_verified = 2131558609;
        public static int status_image_unavailable = 2131558610;
        public static int status_network_reconnecting = 2131558611;
        public static int status_no_pc_connected = 2131558612;
        public static int status_original_media_unavailable = 2131558613;
        public static int status_pc_checking_again = 2131558614;
        public static int status_pc_connected = 2131558615;
        public static int status_pc_reconnected = 2131558616;
        public static int status_pc_retrying = 2131558617;
        public static int status_pc_unauthorized = 2131558618;
        public static int status_phone_folder_not_authorized = 2131558619;
        public static int status_phone_upload_complete = 2131558620;
        public static int status_receive_cancelled = 2131558621;
        public static int status_receive_diff = 2131558622;
        public static int status_received_verified = 2131558623;
        public static int status_remembered_pc_connected = 2131558624;
        public static int status_saved_verified = 2131558625;
        public static int status_send_diff = 2131558626;
        public static int status_sent_verified = 2131558627;
        public static int status_transfer_cancelled = 2131558628;
        public static int status_upload_failed = 2131558629;
        public static int status_verifying_pc = 2131558630;
        public static int status_video_player_missing = 2131558631;
        public static int transfer_preparing = 2131558637;
        public static int transfer_progress_title = 2131558638;
        public static int transfer_remaining = 2131558639;
        public static int transfer_results_channel = 2131558640;
        public static int transfer_saving = 2131558641;
        public static int ui_accesso_ai_file_del_telefono = 2131558642;
        public static int ui_annulla = 2131558643;
        public static int ui_annulla_backup_sul_pc = 2131558644;
        public static int ui_annulla_destinazione = 2131558645;
        public static int ui_annulla_trasferimento = 2131558646;
        public static int ui_apri_dispositivi_sul_computer_premi_genera_qr_co = 2131558647;
        public static int ui_apri_un_disco_o_scegli_la_cartella_visualizzata = 2131558648;
        public static int ui_attiva_notifiche = 2131558649;
        public static int ui_avvio_backup = 2131558650;
        public static int ui_backup_non_completato = 2131558651;
        public static int ui_backup_pc = 2131558652;
        public static int ui_backup_pc_in_corso = 2131558653;
        public static int ui_backup_verificato = 2131558654;
        public static int ui_caricamento_immagine = 2131558655;
        public static int ui_cartella = 2131558656;
        public static int ui_cartella_superiore = 2131558657;
        public static int ui_cartelle_condivise = 2131558658;
        public static int ui_cerca_in_questa_cartella = 2131558659;
        public static int ui_collega_il_pc = 2131558660;
        public static int ui_con_ricorda_dispositivo_attivo_la_credenziale_e = 2131558661;
        public static int ui_connesso = 2131558662;
        public static int ui_consenti_le_notifiche_per_ricevere_lesito_del_ba = 2131558663;
        public static int ui_consenti_lettura_e_scrittura = 2131558664;
        public static int ui_consenti_lettura_e_scrittura_per_inviare_i_tuoi = 2131558665;
        public static int ui_consenti_lettura_e_scrittura_per_sfogliare_la_me = 2131558666;
        public static int ui_destinazione_pc = 2131558667;
        public static int ui_destinazione_telefono = 2131558668;
        public static int ui_disconnetti = 2131558669;
        public static int ui_elenco = 2131558670;
        public static int ui_file = 2131558671;
        public static int ui_gestisci_o_revoca_accesso = 2131558672;
        public static int ui_griglia_3_colonne = 2131558673;
        public static int ui_griglia_4_colonne = 2131558674;
        public static int ui_griglia_5_colonne = 2131558675;
        public static int ui_i_nomi_verranno_visualizzati_di_nuovo_per_aiutar = 2131558676;
        public static int ui_il_pc_esegue_il_backup_puoi_uscire_dallapp_e_tor = 2131558677;
        public static int ui_il_tuo_computer_dal_telefono_o_dal_tablet = 2131558678;
        public static int ui_invia_a_pc = 2131558679;
        public static int ui_la_fotocamera_serve_solo_per_leggere_il_qr_il_co = 2131558680;
        public static int ui_lettura_e_scrittura_consentite = 2131558681;
        public static int ui_monitora_backup = 2131558682;
        public static int ui_monitora_backup_pc = 2131558683;
        public static int ui_mostra_nomi = 2131558684;
        public static int ui_nascondi_nomi = 2131558685;
        public static int ui_nessun_elemento_nella_cartella = 2131558686;
        public static int ui_nessuna_cartella_condivisa_abilitata_per_questo = 2131558687;
        public static int ui_nessuno = 2131558688;
        public static int ui_nomi_nella_griglia = 2131558689;
        public static int ui_nomi_nuovamente_visibili = 2131558690;
        public static int ui_pc_disconnesso_sto_tentando_di_riconnettermi_aut = 2131558691;
        public static int ui_ricevi_da_pc = 2131558692;
        public static int ui_riconnessione = 2131558693;
        public static int ui_riconnessione_al_pc_in_corso = 2131558694;
        public static int ui_riconnetti_al_pc_ricordato = 2131558695;
        public static int ui_riconnetti_e_riprova = 2131558696;
        public static int ui_ricorda_dispositivo = 2131558697;
        public static int ui_scansiona_il_qr_di_synchmyfiles_sul_pc = 2131558698;
        public static int ui_scansiona_qr_code = 2131558699;
        public static int ui_seleziona = 2131558700;
        public static int ui_si_continua = 2131558701;
        public static int ui_stato_del_collegamento = 2131558702;
        public static int ui_telefono = 2131558703;
        public static int ui_torna_alla_home = 2131558704;
        public static int ui_trasferimento_progress = 2131558705;
        public static int ui_tutti = 2131558706;
        public static int ui_vuoi_mostrare_i_nomi_di_file_e_cartelle_sotto_le = 2131558707;
        public static int ui_zip_sul_pc_originali_conservati_scegli_una_desti = 2131558708;
        public static int upload_completed = 2131558709;
        public static int upload_in_progress = 2131558710;
        public static int cancel_action = 2131558711;
        public static int close = 2131558712;
        public static int grant_file_access = 2131558713;
        public static int phone_open_received_open_folder = 2131558717;
    }

    public static final class style {
        private style() {}
        public static int Theme_CalneVan_App = 2131623983;
        public static int Theme_CalneVan_App_Dark = 2131623984;
        public static int Theme_CalneVan_Starting = 2131623985;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int received_file_paths = 2131755010;
    }
}
