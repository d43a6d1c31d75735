package de.garvadex.guard;

public final class R {
  private R() {}

  public static final class color {
    public static int guard_grund = 0x7f06003f;

    public static int ic_launcher_background = 0x7f060042;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f080074;

    public static int symbol_add = 0x7f080082;

    public static int symbol_arrow_back_ios_new = 0x7f080083;

    public static int symbol_cameraswitch = 0x7f080084;

    public static int symbol_chat_bubble = 0x7f080085;

    public static int symbol_check = 0x7f080086;

    public static int symbol_check_box_outline_blank = 0x7f080087;

    public static int symbol_chevron_right = 0x7f080088;

    public static int symbol_close = 0x7f080089;

    public static int symbol_download = 0x7f08008a;

    public static int symbol_format_list_bulleted = 0x7f08008b;

    public static int symbol_group = 0x7f08008c;

    public static int symbol_groups = 0x7f08008d;

    public static int symbol_hourglass_empty = 0x7f08008e;

    public static int symbol_image = 0x7f08008f;

    public static int symbol_info = 0x7f080090;

    public static int symbol_lock = 0x7f080091;

    public static int symbol_mic = 0x7f080092;

    public static int symbol_pause = 0x7f080093;

    public static int symbol_person = 0x7f080094;

    public static int symbol_photo_camera = 0x7f080095;

    public static int symbol_play_arrow = 0x7f080096;

    public static int symbol_qr_code_2 = 0x7f080097;

    public static int symbol_qr_code_scanner = 0x7f080098;

    public static int symbol_send = 0x7f080099;

    public static int symbol_settings = 0x7f08009a;

    public static int symbol_smartphone = 0x7f08009b;

    public static int symbol_stop = 0x7f08009c;

    public static int symbol_system_update = 0x7f08009d;

    public static int symbol_verified_user = 0x7f08009e;

    private drawable() {}
  }

  public static final class font {
    public static int figtree_bold = 0x7f090000;

    public static int figtree_extrabold = 0x7f090001;

    public static int figtree_medium = 0x7f090002;

    public static int figtree_regular = 0x7f090003;

    public static int figtree_semibold = 0x7f090004;

    private font() {}
  }

  public static final class id {
    public static int activity_feed = 0x7f0a003a;

    public static int angezeigter_chat = 0x7f0a0040;

    public static int randfarbe = 0x7f0a0089;

    private id() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    private mipmap() {}
  }

  public static final class plurals {
    public static int benachrichtigung_feed_oeffentlich = 0x7f0f0000;

    public static int benachrichtigung_freigabe = 0x7f0f0001;

    public static int benachrichtigung_nachricht_oeffentlich = 0x7f0f0002;

    public static int benachrichtigung_neue_nachrichten = 0x7f0f0003;

    public static int feed_nicht_mehr_gesendet = 0x7f0f0004;

    private plurals() {}
  }

  public static final class string {
    public static int abbrechen = 0x7f110000;

    public static int ablehnen = 0x7f11001c;

    public static int abschnitt_chat = 0x7f11001d;

    public static int abschnitt_freigabestufen = 0x7f11001e;

    public static int abschnitt_geraet = 0x7f11001f;

    public static int abschnitt_name = 0x7f110020;

    public static int abspielen = 0x7f110021;

    public static int anhaengen = 0x7f110023;

    public static int anlegen = 0x7f110024;

    public static int annehmen = 0x7f110025;

    public static int anzeigename = 0x7f110026;

    public static int anzeigename_aendern = 0x7f110027;

    public static int anzeigename_erklaerung = 0x7f110028;

    public static int anzeigename_kein_konto = 0x7f110029;

    public static int anzeigename_titel = 0x7f11002a;

    public static int app_name = 0x7f11002b;

    public static int aufnahme_starten = 0x7f11002d;

    public static int aufnahme_zeit = 0x7f11002e;

    public static int beitreten = 0x7f11002f;

    public static int beitritt_abgewiesen = 0x7f110030;

    public static int beitritt_bestehend = 0x7f110031;

    public static int beitritt_erfolgreich = 0x7f110032;

    public static int beitritt_ergebnis_pruefen = 0x7f110033;

    public static int beitritt_grund_abgelaufen = 0x7f110034;

    public static int beitritt_grund_ersetzt = 0x7f110035;

    public static int beitritt_grund_geschlossen = 0x7f110036;

    public static int beitritt_grund_ungueltig = 0x7f110037;

    public static int beitritt_grund_zurueckgezogen = 0x7f110038;

    public static int beitritt_grund_zustaendigkeit = 0x7f110039;

    public static int beitritt_laeuft = 0x7f11003a;

    public static int beitritt_neu = 0x7f11003b;

    public static int beitritt_selbst_bestehend = 0x7f11003c;

    public static int beitritt_selbst_neu = 0x7f11003d;

    public static int beitritt_titel = 0x7f11003e;

    public static int beitritt_wartet = 0x7f11003f;

    public static int beitritt_wartet_coordinator = 0x7f110040;

    public static int beitritt_wartet_keypackages = 0x7f110041;

    public static int beitritt_wartet_queue = 0x7f110042;

    public static int beitritt_wartet_removal = 0x7f110043;

    public static int beitritt_wartet_seal = 0x7f110044;

    public static int beitritt_wartet_zustellung = 0x7f110045;

    public static int beitritt_zur_gruppe = 0x7f110046;

    public static int beitrittscode_abschnitt = 0x7f110047;

    public static int beitrittscode_angebot = 0x7f110048;

    public static int beitrittscode_angebot_von = 0x7f110049;

    public static int beitrittscode_begleittext = 0x7f11004a;

    public static int beitrittscode_begleittext_hinweis = 0x7f11004b;

    public static int beitrittscode_einloesen = 0x7f11004c;

    public static int beitrittscode_einloesen_erklaerung = 0x7f11004d;

    public static int beitrittscode_erklaerung = 0x7f11004e;

    public static int beitrittscode_erzeugen = 0x7f11004f;

    public static int beitrittscode_gilt = 0x7f110050;

    public static int beitrittscode_gilt_fremd = 0x7f110051;

    public static int beitrittscode_gueltig_bis = 0x7f110052;

    public static int beitrittscode_keine_kinder = 0x7f110053;

    public static int beitrittscode_keiner = 0x7f110054;

    public static int beitrittscode_kind_bereits = 0x7f110055;

    public static int beitrittscode_kinder = 0x7f110056;

    public static int beitrittscode_nach_entfernen = 0x7f110057;

    public static int beitrittscode_nach_umbenennen = 0x7f110058;

    public static int beitrittscode_neu = 0x7f110059;

    public static int beitrittscode_nichts_neues = 0x7f11005a;

    public static int beitrittscode_qr_hinweis = 0x7f11005b;

    public static int beitrittscode_qr_scannen = 0x7f11005c;

    public static int beitrittscode_selbst = 0x7f11005d;

    public static int beitrittscode_selbst_bereits = 0x7f11005e;

    public static int beitrittscode_selbst_fest = 0x7f11005f;

    public static int beitrittscode_teilen = 0x7f110060;

    public static int beitrittscode_titel = 0x7f110061;

    public static int beitrittscode_zurueckgezogen = 0x7f110062;

    public static int beitrittscode_zurueckziehen = 0x7f110063;

    public static int beitrittscode_zurueckziehen_frage = 0x7f110064;

    public static int benachrichtigung_aus = 0x7f110065;

    public static int benachrichtigung_freigabe_titel = 0x7f110066;

    public static int chat_erst_nach_kopplung = 0x7f11006e;

    public static int chat_kein_geraet = 0x7f11006f;

    public static int chat_leer = 0x7f110070;

    public static int chat_spiegelung = 0x7f110071;

    public static int chat_text_verborgen = 0x7f110072;

    public static int chatliste_ernennung = 0x7f110073;

    public static int chatliste_leer = 0x7f110074;

    public static int code_einloesen = 0x7f110075;

    public static int code_einloesen_erklaerung = 0x7f110076;

    public static int code_zurueckziehen = 0x7f110077;

    public static int datei_unlesbar = 0x7f11008b;

    public static int datei_zu_gross = 0x7f11008c;

    public static int direkt_aufnehmen_hinweis = 0x7f110259;

    public static int direkt_aufnehmen_knopf = 0x7f11025a;

    public static int direkt_aufnehmen_leer = 0x7f11025b;

    public static int direkt_aufnehmen_titel = 0x7f11025c;

    public static int doch_freigeben = 0x7f11008f;

    public static int e2e_text = 0x7f110090;

    public static int e2e_titel = 0x7f110091;

    public static int einladung_abgelaufen = 0x7f110092;

    public static int einladung_bedeutung = 0x7f110093;

    public static int einladung_bedeutung_text = 0x7f110094;

    public static int einladung_bereits_zustaendig = 0x7f110095;

    public static int einladung_fuer = 0x7f110096;

    public static int einladung_gueltig_bis = 0x7f110097;

    public static int einladung_namen_extern = 0x7f110098;

    public static int einladung_ohne_namen = 0x7f110099;

    public static int einladung_qr_hinweis = 0x7f11009a;

    public static int einladung_teilen = 0x7f11009b;

    public static int einladung_von = 0x7f11009c;

    public static int einloesung_abgewiesen = 0x7f11009d;

    public static int einloesung_ansehen = 0x7f11009e;

    public static int einloesung_bestehend = 0x7f11009f;

    public static int einloesung_erfolg = 0x7f1100a0;

    public static int einloesung_grund_abgelaufen = 0x7f1100a1;

    public static int einloesung_grund_geloescht = 0x7f1100a2;

    public static int einloesung_grund_ungueltig = 0x7f1100a3;

    public static int einloesung_grund_zurueckgezogen = 0x7f1100a4;

    public static int einloesung_kein_vorgang = 0x7f1100a5;

    public static int einloesung_laeuft = 0x7f1100a6;

    public static int einloesung_neu = 0x7f1100a7;

    public static int einloesung_pruefen = 0x7f1100a8;

    public static int einloesung_titel = 0x7f1100a9;

    public static int einloesung_unklar = 0x7f1100aa;

    public static int einloesung_vorbereitung = 0x7f1100ab;

    public static int einloesung_vorbereitung_hinweis = 0x7f1100ac;

    public static int einstellungen = 0x7f1100ad;

    public static int ereignis_austritt = 0x7f1100ae;

    public static int ereignis_beitritt = 0x7f1100af;

    public static int ereignis_entfernt = 0x7f1100b0;

    public static int ereignis_gegangen = 0x7f1100b1;

    public static int ereignis_gruppen_guardian = 0x7f1100b2;

    public static int ereignis_gruppen_guardian_abgegeben = 0x7f1100b3;

    public static int ereignis_gruppen_guardian_abgesetzt = 0x7f1100b4;

    public static int ereignis_gruppen_guardian_hinzu = 0x7f1100b5;

    public static int ereignis_guardian_umbenannt = 0x7f1100b6;

    public static int ereignis_nest_verlassen = 0x7f1100b7;

    public static int ereignis_umbenannt = 0x7f1100b8;

    public static int ernannt = 0x7f1100b9;

    public static int ernennen = 0x7f1100ba;

    public static int ernennen_frage = 0x7f1100bb;

    public static int ernennung_abgelehnt = 0x7f1100bc;

    public static int ernennung_abgelehnt_meldung = 0x7f1100bd;

    public static int ernennung_ablehnen = 0x7f1100be;

    public static int ernennung_angenommen = 0x7f1100bf;

    public static int ernennung_annehmen = 0x7f1100c0;

    public static int ernennung_annehmen_frage = 0x7f1100c1;

    public static int ernennung_erloschen = 0x7f1100c2;

    public static int ernennung_hinweis = 0x7f1100c3;

    public static int ernennung_offen = 0x7f1100c4;

    public static int ernennung_zurueckgezogen = 0x7f1100c5;

    public static int ernennung_zurueckgezogen_meldung = 0x7f1100c6;

    public static int ernennung_zurueckziehen = 0x7f1100c7;

    public static int erneut_pruefen = 0x7f1100c8;

    public static int erneut_versuchen = 0x7f1100c9;

    public static int etwas_anderes = 0x7f1100ca;

    public static int feed_aeltere = 0x7f1100d5;

    public static int feed_bereits_guardian = 0x7f1100d6;

    public static int feed_bereits_verbunden = 0x7f1100d7;

    public static int feed_bestehende_kontakte = 0x7f1100d8;

    public static int feed_child_joined = 0x7f1100d9;

    public static int feed_child_left_nest = 0x7f1100da;

    public static int feed_child_removed = 0x7f1100db;

    public static int feed_child_withdrawn = 0x7f1100dc;

    public static int feed_code_created = 0x7f1100dd;

    public static int feed_code_redeemed = 0x7f1100de;

    public static int feed_code_rejected = 0x7f1100df;

    public static int feed_code_revoked = 0x7f1100e0;

    public static int feed_codeart_contact = 0x7f1100e1;

    public static int feed_codeart_guardian = 0x7f1100e2;

    public static int feed_codeart_pairing = 0x7f1100e3;

    public static int feed_contact_connected = 0x7f1100e4;

    public static int feed_contact_separated = 0x7f1100e5;

    public static int feed_direkt = 0x7f1100e6;

    public static int feed_erklaerung = 0x7f1100e7;

    public static int feed_erneut = 0x7f1100e8;

    public static int feed_feld = 0x7f1100e9;

    public static int feed_feld_guardianname = 0x7f1100ea;

    public static int feed_feld_kindname = 0x7f1100eb;

    public static int feed_gruppe_unbekannt = 0x7f1100ec;

    public static int feed_guardian_left = 0x7f1100ed;

    public static int feed_guardian_unbekannt = 0x7f1100ee;

    public static int feed_kind_unbekannt = 0x7f1100ef;

    public static int feed_kopf = 0x7f1100f0;

    public static int feed_laedt = 0x7f1100f1;

    public static int feed_leer = 0x7f1100f2;

    public static int feed_media_approved = 0x7f1100f3;

    public static int feed_media_in = 0x7f1100f4;

    public static int feed_media_rejected = 0x7f1100f5;

    public static int feed_media_von_an = 0x7f1100f6;

    public static int feed_media_vorher_abgelehnt = 0x7f1100f7;

    public static int feed_mit = 0x7f1100f8;

    public static int feed_mitteilung = 0x7f1100f9;

    public static int feed_neue_kontakte = 0x7f1100fa;

    public static int feed_ohne_abgleich = 0x7f1100fb;

    public static int feed_setting_changed = 0x7f1100fc;

    public static int feed_titel = 0x7f1100fd;

    public static int feed_ueber_code = 0x7f1100fe;

    public static int feed_von = 0x7f1100ff;

    public static int feed_von_unbekannt = 0x7f110100;

    public static int fertig = 0x7f110101;

    public static int garvadex_bestaetigen = 0x7f110109;

    public static int garvadex_erledigt = 0x7f11010a;

    public static int garvadex_folge_eigenes_geraet = 0x7f11010b;

    public static int garvadex_folge_endgueltig = 0x7f11010c;

    public static int garvadex_folge_kontakte = 0x7f11010d;

    public static int garvadex_folge_lesen = 0x7f11010e;

    public static int garvadex_folge_nest = 0x7f11010f;

    public static int garvadex_folge_nichts_mehr = 0x7f110110;

    public static int garvadex_folgen = 0x7f110111;

    public static int garvadex_inzwischen_einziger = 0x7f110112;

    public static int garvadex_keine_verbindung = 0x7f110113;

    public static int garvadex_knopf = 0x7f110114;

    public static int garvadex_laeuft = 0x7f110115;

    public static int garvadex_nicht_mehr_letzter = 0x7f110116;

    public static int garvadex_titel = 0x7f110117;

    public static int freigabe_abschnitt = 0x7f110118;

    public static int freigabe_absender_unbekannt = 0x7f110119;

    public static int freigabe_ausgehend = 0x7f11011a;

    public static int freigabe_eingehend = 0x7f11011b;

    public static int freigabe_eingehend_gruppe = 0x7f11011c;

    public static int freigabe_erklaerung = 0x7f11011d;

    public static int freigabe_fehlt = 0x7f11011e;

    public static int freigabe_nur_garvadex = 0x7f11011f;

    public static int freigabe_oeffnen = 0x7f110120;

    public static int freigabe_titel = 0x7f110121;

    public static int freigabe_uebertraegt = 0x7f110122;

    public static int freigabe_unbekannt = 0x7f110123;

    public static int freigeben = 0x7f110124;

    public static int freigeben_frage = 0x7f110125;

    public static int galerie_senden_n = 0x7f110126;

    public static int gcm_defaultSenderId = 0x7f110127;

    public static int gekoppelt_seit = 0x7f110128;

    public static int gemeldet_am = 0x7f110129;

    public static int gemeldete_version = 0x7f11012a;

    public static int geraet_aktuell = 0x7f11012e;

    public static int geraet_gekoppelt = 0x7f11012f;

    public static int geraet_keine_meldung = 0x7f110130;

    public static int geraet_koppeln = 0x7f110131;

    public static int geraet_veraltet_weg = 0x7f110132;

    public static int geraet_veraltet_zustand = 0x7f110133;

    public static int geraet_verbietet = 0x7f110134;

    public static int geraet_vergleich_unmoeglich = 0x7f110135;

    public static int geraete_des_kindes = 0x7f110136;

    public static int geraeteseite = 0x7f110137;

    public static int geraeteseite_titel = 0x7f110138;

    public static int gespeichert = 0x7f110139;

    public static int gestern = 0x7f11013a;

    public static int google_api_key = 0x7f11013b;

    public static int google_app_id = 0x7f11013c;

    public static int google_crash_reporting_api_key = 0x7f11013d;

    public static int google_storage_bucket = 0x7f11013e;

    public static int gruppe = 0x7f11013f;

    public static int gruppe_anlage_offen = 0x7f110140;

    public static int gruppe_anlegen = 0x7f110141;

    public static int gruppe_ausgetreten = 0x7f110142;

    public static int gruppe_austreten = 0x7f110143;

    public static int gruppe_austreten_frage = 0x7f110144;

    public static int gruppe_austritt = 0x7f110145;

    public static int gruppe_austritt_verlauf = 0x7f110146;

    public static int gruppe_austritt_verwalten = 0x7f110147;

    public static int gruppe_beendet = 0x7f110148;

    public static int gruppe_beendet_liste = 0x7f110149;

    public static int gruppe_erstellt = 0x7f11025d;

    public static int gruppe_kein_verlauf = 0x7f11014a;

    public static int gruppe_keine_kinder = 0x7f11014b;

    public static int gruppe_keine_mitglieder = 0x7f11014c;

    public static int gruppe_kinder = 0x7f11014d;

    public static int gruppe_loeschen = 0x7f11014e;

    public static int gruppe_loeschen_folge_andere = 0x7f11014f;

    public static int gruppe_loeschen_folge_code = 0x7f110150;

    public static int gruppe_loeschen_folge_endgueltig = 0x7f110151;

    public static int gruppe_loeschen_folge_galerie = 0x7f110152;

    public static int gruppe_loeschen_folge_geraete = 0x7f110153;

    public static int gruppe_loeschen_folge_rolle = 0x7f110154;

    public static int gruppe_loeschen_folge_verlauf = 0x7f110155;

    public static int gruppe_loeschen_gesperrt = 0x7f110156;

    public static int gruppe_loeschen_spiegelung = 0x7f110157;

    public static int gruppe_loeschen_titel = 0x7f110158;

    public static int gruppe_loeschen_wenn = 0x7f110159;

    public static int gruppe_mitglieder = 0x7f11015a;

    public static int gruppe_name_noetig = 0x7f11015b;

    public static int gruppe_nicht_mitglied = 0x7f11015c;

    public static int gruppe_uebertragung_ausstehend = 0x7f11015d;

    public static int gruppe_uebertragung_gemeldet = 0x7f11025e;

    public static int gruppe_umbenannt = 0x7f11015e;

    public static int gruppe_umbenennen = 0x7f11015f;

    public static int gruppe_umbenennen_titel = 0x7f110160;

    public static int gruppe_verlauf = 0x7f110161;

    public static int gruppe_verwaltest = 0x7f110162;

    public static int gruppe_wird_angelegt = 0x7f110163;

    public static int gruppe_zum_verlauf = 0x7f110164;

    public static int gruppen_guardian_abgesetzt = 0x7f110165;

    public static int gruppen_guardian_absetzen = 0x7f110166;

    public static int gruppen_guardian_absetzen_frage = 0x7f110167;

    public static int gruppen_guardian_du = 0x7f110168;

    public static int gruppen_guardian_nicht_mitglied = 0x7f110169;

    public static int gruppen_guardian_unbekannt = 0x7f11016a;

    public static int gruppen_guardians = 0x7f11016b;

    public static int gruppen_guardians_ausstehend = 0x7f11016c;

    public static int gruppenname = 0x7f11016d;

    public static int guardian = 0x7f11016e;

    public static int guardian_code_erzeugen = 0x7f11016f;

    public static int guardian_einladen = 0x7f110170;

    public static int guardian_einladen_erklaerung = 0x7f110171;

    public static int guardian_einladen_kinder = 0x7f110172;

    public static int guardian_einladen_verantwortung = 0x7f110173;

    public static int guardian_einladung = 0x7f110174;

    public static int guardiancode = 0x7f110175;

    public static int herausnehmen = 0x7f110176;

    public static int heute = 0x7f110177;

    public static int hinweis_neue_version = 0x7f110178;

    public static int install_meldung = 0x7f110179;

    public static int ja = 0x7f11017a;

    public static int jetzt_aktualisieren = 0x7f11017b;

    public static int kamera_ausloesen = 0x7f11017d;

    public static int kamera_fehlt = 0x7f11017e;

    public static int kamera_foto = 0x7f11017f;

    public static int kamera_stoppen = 0x7f110180;

    public static int kamera_verboten = 0x7f110181;

    public static int kamera_video = 0x7f110182;

    public static int kamera_wechseln = 0x7f110183;

    public static int kanal_feed = 0x7f110184;

    public static int kanal_medienfreigabe = 0x7f110185;

    public static int kanal_nachrichten = 0x7f110186;

    public static int kein_geraet_gekoppelt = 0x7f110187;

    public static int kein_store = 0x7f110188;

    public static int keine_verbindung = 0x7f110189;

    public static int kind_anlegen = 0x7f11018a;

    public static int kind_chats = 0x7f11018b;

    public static int kind_chats_erklaerung = 0x7f11018c;

    public static int kind_chats_leer = 0x7f11018d;

    public static int kind_chats_oeffnen = 0x7f11018e;

    public static int kind_herausgenommen = 0x7f11018f;

    public static int kind_herausnehmen = 0x7f110190;

    public static int kind_herausnehmen_frage = 0x7f110191;

    public static int kind_name = 0x7f110192;

    public static int kind_ohne_namen = 0x7f110193;

    public static int kind_weitere_guardians = 0x7f110194;

    public static int kinder_leer = 0x7f110195;

    public static int kinder_titel = 0x7f110196;

    public static int kinder_verbinden = 0x7f110197;

    public static int kinder_verbinden_erklaerung = 0x7f110198;

    public static int kinder_verbinden_keine = 0x7f110199;

    public static int kinder_verbunden = 0x7f11019a;

    public static int kontakt_getrennt = 0x7f11019b;

    public static int kontakt_guardian = 0x7f11019c;

    public static int kontakt_kind = 0x7f11019d;

    public static int kontakt_name_fehlt = 0x7f11019e;

    public static int kontakt_trennen = 0x7f11019f;

    public static int kontakt_trennen_folgen = 0x7f1101a0;

    public static int kontakt_trennen_mitteilung = 0x7f1101a1;

    public static int kontakt_trennen_mitteilung_hinweis = 0x7f1101a2;

    public static int kontakt_trennen_titel = 0x7f1101a3;

    public static int kontakt_trennen_zu_lang = 0x7f1101a4;

    public static int kontakt_trennen_zwischen = 0x7f1101a5;

    public static int kontaktcode_abgelehnt = 0x7f1101a6;

    public static int kontaktcode_ablehnen = 0x7f1101a7;

    public static int kontaktcode_angebot = 0x7f1101a8;

    public static int kontaktcode_angebot_kind = 0x7f1101a9;

    public static int kontaktcode_angebot_von = 0x7f1101aa;

    public static int kontaktcode_ausstellen = 0x7f1101ab;

    public static int kontaktcode_begleittext = 0x7f1101ac;

    public static int kontaktcode_begleittext_hinweis = 0x7f1101ad;

    public static int kontaktcode_eigenes_kind = 0x7f1101ae;

    public static int kontaktcode_einloesen = 0x7f1101af;

    public static int kontaktcode_einloesen_erklaerung = 0x7f1101b0;

    public static int kontaktcode_erklaerung = 0x7f1101b1;

    public static int kontaktcode_erzeugen = 0x7f1101b2;

    public static int kontaktcode_gueltig_bis = 0x7f1101b3;

    public static int kontaktcode_keine_kinder = 0x7f1101b4;

    public static int kontaktcode_kind_ohne_geraet = 0x7f1101b5;

    public static int kontaktcode_kinder = 0x7f1101b6;

    public static int kontaktcode_nur_beim_aussteller = 0x7f1101b7;

    public static int kontaktcode_offene = 0x7f1101b8;

    public static int kontaktcode_offene_leer = 0x7f1101b9;

    public static int kontaktcode_offene_titel = 0x7f1101ba;

    public static int kontaktcode_ohne_geraet = 0x7f1101bb;

    public static int kontaktcode_qr_hinweis = 0x7f1101bc;

    public static int kontaktcode_teilen = 0x7f1101bd;

    public static int kontaktcode_titel = 0x7f1101be;

    public static int kontaktcode_verbinden = 0x7f1101bf;

    public static int kontaktcode_verbunden = 0x7f1101c0;

    public static int kontaktcode_von = 0x7f1101c1;

    public static int kontaktcode_von_unbekannt = 0x7f1101c2;

    public static int kontaktcode_zurueckgezogen = 0x7f1101c3;

    public static int kontaktcode_zurueckziehen = 0x7f1101c4;

    public static int kontakte = 0x7f1101c5;

    public static int kontakte_keine_kinder = 0x7f1101c6;

    public static int kopieren = 0x7f1101c7;

    public static int kopiert = 0x7f1101c8;

    public static int kopplung_abgelaufen = 0x7f1101c9;

    public static int kopplung_fertig = 0x7f1101ca;

    public static int kopplung_fuer = 0x7f1101cb;

    public static int kopplung_gueltig_noch = 0x7f1101cc;

    public static int kopplung_neuer_code = 0x7f1101cd;

    public static int kopplung_titel = 0x7f1101ce;

    public static int kopplung_wartet = 0x7f1101cf;

    public static int lade_abgebrochen = 0x7f1101d0;

    public static int lade_angebot = 0x7f1101d1;

    public static int lade_fehler = 0x7f1101d2;

    public static int lade_fortschritt = 0x7f1101d3;

    public static int lade_geprueft = 0x7f1101d4;

    public static int lade_pruefsumme_falsch = 0x7f1101d5;

    public static int laden = 0x7f1101d6;

    public static int letztes_geraet_hinweis = 0x7f1101d7;

    public static int loeschen = 0x7f1101e1;

    public static int loesen_bestaetigen = 0x7f1101e2;

    public static int loesen_erledigt = 0x7f1101e3;

    public static int loesen_folge_chats = 0x7f1101e4;

    public static int loesen_folge_dokumentation = 0x7f1101e5;

    public static int loesen_folge_eigener_chat = 0x7f1101e6;

    public static int loesen_folge_endgueltig = 0x7f1101e7;

    public static int loesen_folge_guardians = 0x7f1101e8;

    public static int loesen_folge_kind = 0x7f1101e9;

    public static int loesen_folgen = 0x7f1101ea;

    public static int loesen_keine_verbindung = 0x7f1101eb;

    public static int loesen_knopf = 0x7f1101ec;

    public static int loesen_laeuft = 0x7f1101ed;

    public static int loesen_titel = 0x7f1101ee;

    public static int medien_abgelehnt_bei = 0x7f1101ef;

    public static int medien_abgelehnt_von = 0x7f1101f0;

    public static int medien_aus_galerie = 0x7f1101f1;

    public static int medien_bild = 0x7f1101f2;

    public static int medien_ein_bild = 0x7f1101f3;

    public static int medien_ein_video = 0x7f1101f4;

    public static int medien_eine_sprachnachricht = 0x7f1101f5;

    public static int medien_foto_video = 0x7f1101f6;

    public static int medien_freigegeben_von = 0x7f1101f7;

    public static int medien_fuer = 0x7f1101f8;

    public static int medien_galerie = 0x7f1101f9;

    public static int medien_kamera = 0x7f1101fa;

    public static int medien_nicht_mehr_gesendet = 0x7f1101fb;

    public static int medien_nichts = 0x7f1101fc;

    public static int medien_sprachnachricht = 0x7f1101fd;

    public static int medien_video = 0x7f1101fe;

    public static int medien_wartet = 0x7f1101ff;

    public static int medien_wartet_bei = 0x7f110200;

    public static int medien_wartet_nicht_mehr = 0x7f110201;

    public static int medien_wird_geladen = 0x7f110202;

    public static int mikrofon_verboten = 0x7f110203;

    public static int mitglied_entfernen = 0x7f110204;

    public static int mitglied_entfernen_frage = 0x7f110205;

    public static int mitglied_entfernt = 0x7f110206;

    public static int mitglied_guardian = 0x7f110207;

    public static int mitglied_kind = 0x7f110208;

    public static int nachricht = 0x7f110209;

    public static int nein = 0x7f11020a;

    public static int nicht_gesendet_eins = 0x7f11020b;

    public static int nicht_gesendet_n = 0x7f11020c;

    public static int nicht_mehr_verfuegbar = 0x7f11020d;

    public static int nochmal = 0x7f11020e;

    public static int oder = 0x7f11020f;

    public static int offene_codes = 0x7f110210;

    public static int offene_codes_abgelaufen = 0x7f110211;

    public static int offene_codes_fremd = 0x7f110212;

    public static int offene_codes_leer = 0x7f110213;

    public static int offene_codes_weitere = 0x7f110214;

    public static int pausieren = 0x7f110215;

    public static int profil_gekoppelt_seit = 0x7f110216;

    public static int profile_auf_geraet = 0x7f110217;

    public static int project_id = 0x7f110218;

    public static int protokoll = 0x7f110219;

    public static int protokoll_leer = 0x7f11021a;

    public static int pruefen = 0x7f11021b;

    public static int qr_hinweis = 0x7f11021c;

    public static int qr_scannen = 0x7f11021d;

    public static int regel_ausstehend = 0x7f11021e;

    public static int regel_bilder_videos = 0x7f11021f;

    public static int regel_medienkontrolle = 0x7f110220;

    public static int regel_mitlesen = 0x7f110221;

    public static int regel_speichern = 0x7f110222;

    public static int regel_sprachnachrichten = 0x7f110223;

    public static int regel_text_immer = 0x7f110224;

    public static int rolle_abgeben = 0x7f110225;

    public static int rolle_abgeben_frage = 0x7f110226;

    public static int rolle_abgeben_gesperrt = 0x7f110227;

    public static int rolle_abgegeben = 0x7f110228;

    public static int senden = 0x7f11022a;

    public static int sicherheitseinstellungen = 0x7f11022b;

    public static int so_heisse_ich_erklaerung = 0x7f11022c;

    public static int so_heisse_ich_fuer = 0x7f11022d;

    public static int speichern = 0x7f11022e;

    public static int speichern_fehlgeschlagen = 0x7f11025f;

    public static int sperre_gescheitert_titel = 0x7f11022f;

    public static int sperre_noetig_grund = 0x7f110230;

    public static int sperre_noetig_titel = 0x7f110231;

    public static int sperre_untertitel = 0x7f110232;

    public static int stimme_aufnehmen = 0x7f110234;

    public static int tab_chats = 0x7f110235;

    public static int tab_einstellungen = 0x7f110236;

    public static int tab_feed = 0x7f110237;

    public static int tab_kinder = 0x7f110238;

    public static int teilen = 0x7f110239;

    public static int version_installiert = 0x7f11023a;

    public static int verwerfen = 0x7f11023b;

    public static int video_zu_gross = 0x7f11023c;

    public static int video_zu_lang = 0x7f11023d;

    public static int video_zu_lang_eins = 0x7f11023e;

    public static int video_zu_lang_n = 0x7f11023f;

    public static int vorschau_bild_n = 0x7f110240;

    public static int vorschau_medien_verborgen = 0x7f110241;

    public static int vorschau_verborgen = 0x7f110242;

    public static int vorschau_video_n = 0x7f110243;

    public static int weiter = 0x7f110244;

    public static int weiteres_geraet_koppeln = 0x7f110245;

    public static int wiederherstellung_betreiber_kann_nicht_helfen = 0x7f110246;

    public static int wiederherstellung_gesichert = 0x7f110247;

    public static int wiederherstellung_titel = 0x7f110248;

    public static int wiederherstellung_verlust = 0x7f110249;

    public static int wird_geladen = 0x7f11024a;

    public static int wird_vorbereitet = 0x7f11024b;

    public static int wird_vorbereitet_n = 0x7f11024c;

    public static int zaehlmarke_neu = 0x7f11024d;

    public static int zeichen_uebrig = 0x7f11024e;

    public static int zum_chat = 0x7f11024f;

    public static int zurueck = 0x7f110250;

    public static int zustand_aktuell = 0x7f110251;

    public static int zustand_delivered = 0x7f110252;

    public static int zustand_kein_build = 0x7f110253;

    public static int zustand_nicht_gesendet = 0x7f110254;

    public static int zustand_nicht_pruefbar = 0x7f110255;

    public static int zustand_pending = 0x7f110256;

    public static int zustand_sent = 0x7f110257;

    public static int zustand_update = 0x7f110258;

    private string() {}
  }

  public static final class style {
    public static int Theme_GarvadexGuard = 0x7f12010a;

    private style() {}
  }
}
