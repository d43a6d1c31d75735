package de.garvadex.guard

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import de.garvadex.core.GuardBenachrichtigungen
import de.garvadex.core.daten.ChatNeues
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.NeueNachricht

/**
 * Benachrichtigungen des Guard.
 */
object Benachrichtigungen {
    /** Extra mit der Kennung des Chats. */
    const val CHAT = "chatId"

    /** Der fruehere Freigaben-Kanal; er wird beim Anlegen der Kanaele geloescht. */
    private const val KANAL_FREIGABE_ALT = "medienfreigabe"
    /**
     * Replaces KANAL_FREIGABE_ALT, which kanaeleAnlegen deletes.
     */
    private const val KANAL_FREIGABE = "medienfreigabe-e15"

    /** Nachrichten aus Chats, eine Mitteilung je Chat. */
    private const val KANAL_NACHRICHTEN = "nachrichten"

    private const val KANAL_FEED = "activity-feed"

    /**
     * These ids must stay distinct. Only NUMMER_CHAT is used with a tag; the others are posted and
     * cancelled with tag null.
     */
    private const val NUMMER_FREIGABE = 1201
    private const val NUMMER_CHATS = 1300
    private const val NUMMER_CHAT = 1301
    private const val NUMMER_FEED = 1303

    /**
     * Shared by every chat notification and the summary, so the system bundles them under it.
     */
    private const val GRUPPE_CHATS = "de.garvadex.guard.CHATS"

    /** Zum Feed. */
    const val ZUM_FEED = "de.garvadex.guard.ZUM_FEED"

    /** In einen Chat. */
    const val ZUM_CHAT = "de.garvadex.guard.ZUM_CHAT"

    /** In die Chatliste. */
    const val ZU_DEN_CHATS = "de.garvadex.guard.ZU_DEN_CHATS"

    /** Ob Mitteilungen gezeigt werden duerfen: Erlaubnis ab Android 13 und Schalter in den Einstellungen. */
    fun erlaubt(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below that, only
        // the app-level switch counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Richtet alle Kanaele ein und gleicht die Mitteilungen mit dem Stand der App ab.
     *
     * Was der Stand nicht mehr nennt, wird geloescht: Chats ohne Neues, geleerter Feed, keine offenen Freigaben.
     */
    fun anwenden(context: Context, stand: GuardBenachrichtigungen) {
        // Without a NotificationManager nothing is posted or cancelled, so notifications already
        // shown stay as they are.
        val verwalter = context.getSystemService(NotificationManager::class.java) ?: return
        // Without permission the method also returns before any cancel, so stale notifications are
        // not removed either.
        if (!erlaubt(context)) return

        kanaeleAnlegen(context, verwalter)

        // If reading the shown notifications fails, the list is empty. Every chat then counts as
        // not shown, so only chats in neueChats are posted, and they ring.
        val aktiv = try {
            verwalter.activeNotifications.toList()
        } catch (exc: Throwable) {
            emptyList()
        }
        // The default tag null matches feed, approval and summary, which are posted without a tag.
        fun steht(id: Int, tag: String? = null) = aktiv.any { it.id == id && it.tag == tag }

        // Chat-Mitteilungen, deren Chat der Stand nicht mehr nennt, verschwinden.
        val wartend = stand.chats.associateBy { it.chatId }
        // All chat notifications share NUMMER_CHAT and differ only by their tag, the chatId. A
        // shown tag missing from stand.chats is cancelled by tag plus id.
        for (eintrag in aktiv.filter { it.id == NUMMER_CHAT && it.tag !in wartend }) {
            verwalter.cancel(eintrag.tag, NUMMER_CHAT)
        }
        var zaehlung = 0
        for (chat in stand.chats) {
            // Checked against the snapshot taken before this run, so a chat posted in this loop
            // does not count as already shown.
            val vorhanden = steht(NUMMER_CHAT, chat.chatId)
            // Nur erneuern, was schon steht oder neu ist; klingeln nur beim ersten Mal.
            if (!vorhanden && chat.chatId !in stand.neueChats) continue
            try {
                verwalter.notify(
                    chat.chatId,
                    NUMMER_CHAT,
                    chatHinweis(context, chat, klingeln = !vorhanden),
                )
            } catch (fehler: Throwable) {
                // Ohne Verbindung zum System nichts.
            }
            // Counts only chats that were shown before or are new. Skipped chats do not count
            // towards the group summary.
            zaehlung++
        }

        // Zwei und mehr Chats gebuendelt, einer steht fuer sich.
        if (zaehlung >= 2) {
            try {
                verwalter.notify(NUMMER_CHATS, zusammenfassung(context, stand))
            } catch (_: Throwable) {
            }
        } else {
            verwalter.cancel(NUMMER_CHATS)
        }

        // Erneuern, wenn die Meldung schon steht oder der Feed Neues hat; klingeln nur beim ersten Mal.
        if (stand.feedAnzahl == 0) {
            verwalter.cancel(NUMMER_FEED)
        } else if (steht(NUMMER_FEED) || stand.feedNeu) {
            try {
                verwalter.notify(
                    NUMMER_FEED,
                    feedHinweis(context, stand, klingeln = !steht(NUMMER_FEED)),
                )
            } catch (_: Throwable) {
            }
        }

        if (stand.freigabenAnzahl == 0) {
            verwalter.cancel(NUMMER_FREIGABE)
        } else if (steht(NUMMER_FREIGABE) || stand.freigabeNeu) {
            try {
                verwalter.notify(
                    NUMMER_FREIGABE,
                    freigabeHinweis(context, stand, klingeln = !steht(NUMMER_FREIGABE)),
                )
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Oeffnet die App bei Beruehrung. Die Kennung haelt die Absichten verschiedener Meldungen auseinander.
     */
    private fun oeffnen(context: Context, aktion: String, schluessel: String, chatId: String? = null): PendingIntent =
        PendingIntent.getActivity(
            context,
            schluessel.hashCode(),
            Intent(context, MainActivity::class.java).apply {
                action = aktion
                // With FLAG_UPDATE_CURRENT, a matching PendingIntent keeps its identity but gets
                // this intent's extras, including the chat id.
                if (chatId != null) putExtra(CHAT, chatId)
                // SINGLE_TOP reuses a MainActivity already at the top, which then receives the
                // action through onNewIntent.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Gemeinsames Geruest aller Meldungen.
     *
     * "Sichtbarkeit: privat" heisst: auf dem Sperrbildschirm steht nur die oeffentliche Fassung, der Inhalt erst nach
     * dem Entsperren. Der oeffentliche Text nennt Anzahl und Art, nie Namen, Orte oder Stichworte.
     */
    private fun grund(
        context: Context,
        kanal: String,
        symbol: Int,
        klingeln: Boolean,
        oeffentlich: String,
    ): NotificationCompat.Builder {
        // Was auf dem Sperrbildschirm steht. Anzahl und Art, nie Namen, Orte oder Stichworte.
        val verborgen = NotificationCompat.Builder(context, kanal)
            .setSmallIcon(symbol)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(oeffentlich)
            .build()
        // setOnlyAlertOnce keeps updates to a notification that is already shown, with the same id
        // and tag, from sounding again.
        return NotificationCompat.Builder(context, kanal)
            .setSmallIcon(symbol)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(verborgen)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOnlyAlertOnce(true)
    }

    /** Eine Mitteilung je Chat: Titel und Anzahl des Chats, Zeilen und ein Bild darunter. */
    private fun chatHinweis(context: Context, chat: ChatNeues, klingeln: Boolean): Notification {
        // Ohne Titel spricht der Hinweis neutral von der Gruppe oder dem Kind.
        val titel = chat.titel.ifBlank {
            context.getString(if (chat.gruppe) R.string.gruppe else R.string.kind_ohne_namen)
        }
        val zeilen = chat.nachrichten.map { zeile(context, it) }
        // Das letzte Vorschaubild, Sprachnachrichten ausgenommen.
        val bild = chat.nachrichten.lastOrNull { it.vorschaubild != null && it.art != MessageKind.Voice }
            ?.vorschaubild?.let { alsBild(it) }

        // Sind es mehr Nachrichten als Zeilen, nennt die Zusammenfassung die Anzahl.
        val rest = chat.anzahl - chat.nachrichten.size
        val mehr = if (rest > 0) {
            context.resources.getQuantityString(R.plurals.benachrichtigung_neue_nachrichten, chat.anzahl, chat.anzahl)
        } else null

        // Nur Anzahl und Art, nie Was, Wer oder Wo.
        val verborgen = context.resources.getQuantityString(
            R.plurals.benachrichtigung_nachricht_oeffentlich,
            chat.anzahl,
            chat.anzahl,
        )
        val builder = grund(context, KANAL_NACHRICHTEN, R.drawable.symbol_chat_bubble, klingeln, verborgen)
            .setContentTitle(titel)
            .setContentText(zeilen.lastOrNull() ?: "")
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setNumber(chat.anzahl)
            .setGroup(GRUPPE_CHATS)
            // Nur die einzelnen Chats klingeln, nicht die Zusammenfassung.
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setContentIntent(oeffnen(context, ZUM_CHAT, "chat:${chat.chatId}", chat.chatId))

        if (bild != null) builder.setLargeIcon(bild)
        // The big picture is used only for exactly one line, a decodable image and no hidden extra
        // messages. Every other case lists the lines.
        if (zeilen.size == 1 && bild != null && mehr == null) {
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(bild)
                    // Wer und was bleiben als Zeile unter dem Bild sichtbar.
                    .setSummaryText(zeilen.single()),
            )
        } else {
            val style = NotificationCompat.InboxStyle()
            zeilen.forEach(style::addLine)
            mehr?.let(style::setSummaryText)
            builder.setStyle(style)
        }
        return builder.build()
    }

    /** Eine Zeile der Chatmitteilung: "Kind: Sport heute?" oder "Kind: Foto". */
    private fun zeile(context: Context, nachricht: NeueNachricht): String {
        val was = when (nachricht.art) {
            // Line breaks are flattened so each message takes a single line in the inbox list.
            MessageKind.Text -> nachricht.text.replace("\r\n|\r|\n".toRegex(), " ")
            MessageKind.Image -> context.getString(R.string.medien_bild)
            MessageKind.Video -> context.getString(R.string.medien_video)
            MessageKind.Voice -> context.getString(R.string.medien_sprachnachricht)
        }
        val wer = nachricht.absender.ifBlank { context.getString(R.string.mitglied_kind) }
        return "$wer: $was"
    }

    /** Dekodiert ein Vorschaubild; null, wenn das misslingt. */
    private fun alsBild(daten: ByteArray): Bitmap? = try {
        // decodeByteArray returns null for data it cannot decode. The catch also turns thrown
        // errors into null.
        BitmapFactory.decodeByteArray(daten, 0, daten.size)
    } catch (fehler: Throwable) {
        null
    }

    /** Neutral: die Namen der Chats stehen in den Mitteilungen darunter. */
    private fun zusammenfassung(context: Context, stand: GuardBenachrichtigungen): Notification {
        val verborgen = context.resources.getQuantityString(
            R.plurals.benachrichtigung_nachricht_oeffentlich,
            stand.chatsAnzahl,
            stand.chatsAnzahl,
        )
        // The summary never rings itself. With GROUP_ALERT_CHILDREN, only the chat notifications
        // in the group alert.
        return grund(context, KANAL_NACHRICHTEN, R.drawable.symbol_chat_bubble, klingeln = false, oeffentlich = verborgen)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(
                context.resources.getQuantityString(
                    R.plurals.benachrichtigung_neue_nachrichten,
                    stand.chatsAnzahl,
                    stand.chatsAnzahl,
                ),
            )
            .setGroup(GRUPPE_CHATS)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setNumber(0)
            .setContentIntent(oeffnen(context, ZU_DEN_CHATS, "chats"))
            .build()
    }

    /**
     * Mitteilung zum Feed: ein Ereignis ausfuehrlich, mehrere als Liste.
     */
    private fun feedHinweis(context: Context, stand: GuardBenachrichtigungen, klingeln: Boolean): Notification {
        // Eine Zeile je Ereignis: was passiert ist, und wenn bekannt, von wem.
        val zeilen = stand.feed.map { e ->
            val von = context.feedVon(e); val kopf = context.feedKopf(e)
            if (von == null) kopf else "$kopf · $von"
        }

        // Der Sperrbildschirm zeigt nur Anzahl und Art, nie Namen, Orte oder Stichworte.
        val verborgen = context.resources.getQuantityString(
            R.plurals.benachrichtigung_feed_oeffentlich,
            stand.feedAnzahl,
            stand.feedAnzahl,
        )
        val builder = grund(context, KANAL_FEED, R.drawable.symbol_format_list_bulleted, klingeln, verborgen)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setNumber(stand.feedAnzahl)
            .setContentIntent(oeffnen(context, ZUM_FEED, "feed"))
        return when {
            // Ein Ereignis: die Zeile und seine Einzelheiten darunter.
            stand.feedAnzahl == 1 && stand.feed.size == 1 -> {
                val einzelheiten = context.einzelheiten(stand.feed.single())
                builder.setContentTitle(context.getString(R.string.tab_feed))
                    .setContentText(zeilen.single())
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText((listOf(zeilen.single()) + einzelheiten).joinToString("\n")),
                    )
                    .build()
            }
            else -> builder
                .setContentTitle(verborgen)
                .setContentText(zeilen.lastOrNull() ?: "")
                .setStyle(NotificationCompat.InboxStyle().also { s -> zeilen.forEach(s::addLine) })
                .build()
        }
    }

    /**
     * Offene Medienfreigaben, die auf eine Entscheidung warten.
     */
    private fun freigabeHinweis(context: Context, stand: GuardBenachrichtigungen, klingeln: Boolean): Notification {
        val zeilen = stand.freigaben.map { context.freigabeTitel(it) }
        val verborgen = context.resources.getQuantityString(
            R.plurals.benachrichtigung_freigabe,
            stand.freigabenAnzahl,
            stand.freigabenAnzahl,
        )
        val builder = grund(context, KANAL_FREIGABE, R.drawable.symbol_verified_user, klingeln, verborgen)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setNumber(stand.freigabenAnzahl)
            .setContentIntent(oeffnen(context, ZUM_FEED, "freigabe"))
        return when {
            // With an empty freigaben list, the text stays empty rather than failing.
            stand.freigabenAnzahl == 1 -> builder
                .setContentTitle(context.getString(R.string.benachrichtigung_freigabe_titel))
                .setContentText(zeilen.firstOrNull() ?: "")
                .build()
            else -> builder
                .setContentTitle(verborgen)
                .setContentText(zeilen.firstOrNull() ?: "")
                .setStyle(NotificationCompat.InboxStyle().also { s -> zeilen.forEach(s::addLine) })
                .build()
        }
    }

    /**
     * A channel is created only if it is missing. Android keeps an existing channel's importance
     * and user settings, so changing the values below does not affect channels already created.
     */
    private fun kanaeleAnlegen(context: Context, verwalter: NotificationManager) {
        // Der alte Freigaben-Kanal verschwindet zugunsten des neuen.
        if (verwalter.getNotificationChannel(KANAL_FREIGABE_ALT) != null) {
            verwalter.deleteNotificationChannel(KANAL_FREIGABE_ALT)
        }
        // Alle Kanaele mit normaler Dringlichkeit.
        for (kanal in listOf(
            Triple(
                KANAL_NACHRICHTEN,
                R.string.kanal_nachrichten,
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
            Triple(KANAL_FEED, R.string.kanal_feed, NotificationManager.IMPORTANCE_DEFAULT),
            Triple(
                KANAL_FREIGABE,
                R.string.kanal_medienfreigabe,
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )) {
            val (id, name, _) = kanal
            if (verwalter.getNotificationChannel(id) != null) continue
            verwalter.createNotificationChannel(
                NotificationChannel(id, context.getString(name), kanal.third).apply {
                    // Mit Zaehler am App-Symbol.
                    setShowBadge(true)
                },
            )
        }
    }
}
