/*
 * Stores and reads the guard's own state in the Datenbank: one guardian_self row with identity and
 * secret, children with their rules, guardian chats, profiles and rule log, groups with their
 * history and senders, and contacts between children. A child is read in two steps: alsKind turns
 * the row into a Child with empty lists, then vervollstaendigt fills those lists with three
 * further queries. setzeKind writes the child row, its guardian chats and its profiles inside one
 * db.imBlock. The sub-stores below work on the same db, and kontakte reads names through
 * gespraeche.
 */
package de.garvadex.core

import android.content.ContentValues
import android.database.Cursor
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.RuleChange
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.SendMedia
import de.garvadex.core.daten.SendVoice
import de.garvadex.core.db.BeitrittAblage
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.FeedAblage
import de.garvadex.core.db.Kontaktgespraeche
import de.garvadex.core.db.Medienpruefungen
import de.garvadex.core.db.StandAblage
import de.garvadex.core.db.chatGruppe

/**
 * Die Ablage des [GuardKern] über der Guard-Datenbank: die eigene Kennung samt Geheimnis, die
 * Kinder mit ihren Guardians, Profilen und Regelprotokoll, die Gruppen und die Kinderkontakte;
 * daneben die Teilablagen für Feed, Beitritte, Gruppenstand, Medienprüfungen und
 * Kontaktgespräche.
 */
internal class GuardKernAblage(private val db: Datenbank) {
    /**
     * All five sub-stores are built once over this same db; gespraeche is also used by kontakte
     * below to fill in contact names.
     */
    val feed = FeedAblage(db)
    val beitritt = BeitrittAblage(db)
    val stand = StandAblage(db)
    val pruefungen = Medienpruefungen(db)
    val gespraeche = Kontaktgespraeche(db)

    // --- Eigene Kennung ---

    fun self(): GuardianSelf? = db.liesEines(
        "SELECT identity_id, device_id, display_name, recovery_acknowledged_at FROM guardian_self WHERE id = 1",
    ) { GuardianSelf(it.getString(0), it.getString(1), it.getString(2), it.langOderNull(3)) }

    /** Das Geheimnis der Kennung (15 Bytes); `null` ohne Kennung. */
    fun geheimnis(): ByteArray? = db.liesEines("SELECT secret FROM guardian_self WHERE id = 1") { it.getBlob(0) }

    /**
     * The id is fixed at 1, the key that self, geheimnis and both updates below filter on, so they
     * always address the row written here.
     */
    fun setzeSelf(self: GuardianSelf, geheimnis: ByteArray) = db.schreibe("guardian_self", ContentValues().apply {
        put("id", 1)
        put("identity_id", self.identityId)
        put("device_id", self.deviceId)
        put("display_name", self.displayName)
        put("recovery_acknowledged_at", self.recoveryCodeAcknowledgedAt)
        put("secret", geheimnis)
    })

    /**
     * Changes only display_name of row 1; identity, device, secret and the acknowledgement time
     * stay as they were.
     */
    fun setzeAnzeigename(name: String) =
        db.aendere("guardian_self", ContentValues().apply { put("display_name", name) }, "id = 1")

    /** Vermerkt die Bestätigung des Wiederherstellungscodes; eine frühere bleibt stehen. */
    fun bestaetigeWiederherstellungscode(zeitpunkt: Long) = db.aendere("guardian_self",
        ContentValues().apply { put("recovery_acknowledged_at", zeitpunkt) }, "id = 1 AND recovery_acknowledged_at IS NULL")

    // --- Kinder ---

    fun kinder(): List<Child> = db.lies("SELECT $KIND_SPALTEN FROM child ORDER BY created_at, id") { alsKind(it) }
        .map { vervollstaendigt(it) }

    /**
     * Null when no row has this id; otherwise the row is completed as in kinder(), with rule
     * changes newest first and profiles by pairing time.
     */
    fun kind(id: String): Child? =
        db.liesEines("SELECT $KIND_SPALTEN FROM child WHERE id = ?", id) { alsKind(it) }?.let { vervollstaendigt(it) }

    /** Schreibt ein Kind samt seinen Guardian-Chats und Profilen; fehlende Profile fallen weg. */
    fun setzeKind(kind: Child) = db.imBlock {
        // The rules are flattened into columns: Booleans go in as they are, and SendMedia and
        // SendVoice go in by constant name. alsKind reads those names back with valueOf, so
        // renaming a constant makes stored rows fail to load.
        db.schreibe("child", ContentValues().apply {
            put("id", kind.id)
            put("name", kind.name)
            put("guardian_name_override", kind.guardianDisplayNameOverride)
            put("supervision_group_id", kind.supervisionGroupId)
            put("guardian_feed_group_id", kind.guardianFeedGroupId)
            put("chat_id", kind.chatId)
            put("state_revision", kind.stateRevision)
            put("read_along", kind.rules.readAlong)
            put("media_control", kind.rules.mediaControl)
            put("send_media", kind.rules.sendImagesAndVideos.name)
            put("send_voice", kind.rules.sendVoice.name)
            put("save_to_device", kind.rules.saveToDevice)
            put("created_at", kind.createdAt)
        })
        // Unlike profiles, guardian_chat rows of this child are not deleted first, so a contact
        // left out of guardianContacts keeps its stored row.
        for (g in kind.guardianContacts) db.schreibe("guardian_chat", ContentValues().apply {
            put("chat_id", g.chatId)
            put("child_id", kind.id)
            put("identity_id", g.identityId)
            put("display_name", g.displayName)
            put("identity_display_name", g.identityDisplayName)
            put("guardianship_id", g.guardianshipId)
            put("state", g.state)
            put("ended_at", g.endedAt)
            put("ended_operation_id", g.endedOperationId)
            put("ended_sequence", g.endedSequence)
        })
        // Deleting first makes the stored profiles exactly kind.profiles: a child saved with
        // profiles A and B and later with only B ends up with B alone.
        db.entferne("child_profile", "child_id = ?", kind.id)
        for (p in kind.profiles) db.schreibe("child_profile", ContentValues().apply {
            put("child_id", kind.id)
            put("identity_id", p.identityId)
            put("device_id", p.deviceId)
            put("paired_at", p.pairedAt)
        })
    }

    /**
     * Reads by column position, so indexes 0 to 12 must follow the order of KIND_SPALTEN. Columns
     * 7, 8 and 11 count as true for any non-zero value. The three lists stay empty here and are
     * filled by vervollstaendigt.
     */
    private fun alsKind(c: Cursor) = Child(
        id = c.getString(0), name = c.getString(1), guardianDisplayNameOverride = c.getString(2),
        supervisionGroupId = c.getString(3), guardianFeedGroupId = c.getString(4), chatId = c.getString(5),
        stateRevision = c.getLong(6),
        rules = Rules(c.getInt(7) != 0, c.getInt(8) != 0, SendMedia.valueOf(c.getString(9)),
            SendVoice.valueOf(c.getString(10)), c.getInt(11) != 0),
        ruleChanges = emptyList(), profiles = emptyList(), guardianContacts = emptyList(), createdAt = c.getLong(12),
    )

    // The lists are read after the child rows, so no query runs while another cursor is open.
    private fun vervollstaendigt(kind: Child) = kind.copy(
        ruleChanges = db.lies(
            "SELECT change_id, rule, old_value, new_value, changed_by_identity_id, changed_by_display_name, " +
                "changed_at, state_revision FROM rule_change WHERE child_id = ? ORDER BY changed_at DESC", kind.id,
        ) { RuleChange(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4),
            it.getString(5), it.getLong(6), it.getLong(7)) },
        profiles = db.lies(
            "SELECT identity_id, device_id, paired_at FROM child_profile WHERE child_id = ? ORDER BY paired_at", kind.id,
        ) { ChildProfileRef(it.getString(0), it.getString(1), it.getLong(2)) },
        guardianContacts = db.lies(
            "SELECT identity_id, display_name, chat_id, guardianship_id, identity_display_name, state, ended_at, " +
                "ended_operation_id, ended_sequence FROM guardian_chat WHERE child_id = ? ORDER BY rowid", kind.id,
        ) { GuardianContact(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4),
            it.getString(5), it.langOderNull(6), it.getString(7), it.langOderNull(8)) },
    )

    // --- Gruppen ---

    fun gruppe(id: String): ChatGroup? = db.chatGruppe(id)

    /**
     * Reads all ids first and only then loads each group through chatGruppe, ordered by creation
     * time with id as the tie-break. An id for which chatGruppe gives null is left out.
     */
    fun gruppen(): List<ChatGroup> =
        db.lies("SELECT id FROM chat_group ORDER BY created_at, id") { it.getString(0) }.mapNotNull { db.chatGruppe(it) }

    /**
     * The query has no ORDER BY; the events are sorted afterwards by reihenfolge and, on equal
     * values, by occurredAt.
     */
    fun gruppenEreignisse(gruppeId: String): List<GroupHistoryEvent> = db.lies(
        "SELECT id, kind, member_kind, member_id, display_name, occurred_at, order_nr, actor_identity_id, " +
            "actor_display_name, operation_id, sequence, item_index, new_name FROM group_history_event WHERE group_id = ?",
        gruppeId,
    ) {
        // The group id comes from the parameter, not from a column. A member_kind text that is no
        // GroupMemberKind constant makes valueOf throw. sequence and item_index may be NULL, and
        // item_index is narrowed to Int.
        GroupHistoryEvent(it.getString(0), gruppeId, it.getString(1), GroupMemberKind.valueOf(it.getString(2)),
            it.getString(3), it.getString(4), it.getLong(5), it.getInt(6), it.getString(7), it.getString(8),
            it.getString(9), it.langOderNull(10), it.langOderNull(11)?.toInt(), it.getString(12))
    }.sortedWith(compareBy({ it.reihenfolge }, { it.occurredAt }))

    /** Die zuletzt gemeldeten Anzeigenamen der Absender einer Gruppe. */
    fun gruppenAbsender(gruppeId: String): Map<String, String> =
        db.lies("SELECT identity_id, display_name FROM group_sender WHERE group_id = ?", gruppeId) {
            // toMap keeps the last pair per key, so if two rows share an identity_id, the one read
            // later wins.
            it.getString(0) to it.getString(1)
        }.toMap()

    /** Ob dieses Gerät die Gruppe mit einem Lösen verlassen hat. */
    fun verlassen(gruppeId: String): Boolean =
        db.liesEines("SELECT 1 FROM left_group WHERE group_id = ?", gruppeId) { true } ?: false

    // --- Kinderkontakte ---

    fun kinderkontakte(kindId: String) = kontakte("child_id", kindId)
    /**
     * All three lookups share kontakte and differ only in the filtered column; that name goes into
     * the SQL text, so only these fixed names are passed.
     */
    fun kinderkontakteZuChat(chatId: String) = kontakte("chat_id", chatId)
    fun kinderkontakteZuGruppe(gruppeId: String) = kontakte("group_id", gruppeId)

    // Names come from the pair's conversation record, where the contact group delivered them.
    private fun kontakte(spalte: String, wert: String): List<Kinderkontakt> = db.lies(
        "SELECT contact_id, child_id, peer_child_id, chat_id, group_id, state, created_at, separated_at, " +
            "peer_profiles, separation_kind FROM kinderkontakt WHERE $spalte = ? ORDER BY created_at, contact_id", wert,
    ) {
        // When the contact's group has a conversation record, its names replace peerName and
        // separatedByName; otherwise the contact keeps what the row gave. peer_profiles is a comma
        // list with blank parts dropped, so "a,,b" gives a and b.
        Kinderkontakt(it.getString(0), it.getString(1), it.getString(2), "", it.getString(3), it.getString(4),
            it.getString(5), it.getLong(6), it.langOderNull(7), "",
            it.getString(8).split(',').filter(String::isNotBlank), it.getString(9))
    }.map { k ->
        gespraeche.gespraech(k.groupId)?.let { k.copy(peerName = it.name(k.peerChildId), separatedByName = it.separatedByName) } ?: k
    }

    /**
     * Checks isNull first because Cursor.getLong alone does not mark a NULL column, so nullable
     * timestamps and counters stay null instead of becoming a number.
     */
    private fun Cursor.langOderNull(spalte: Int): Long? = if (isNull(spalte)) null else getLong(spalte)

    companion object {
        // Shared by kinder and kind, so both read the same columns in the positions alsKind
        // expects.
        private const val KIND_SPALTEN = "id, name, guardian_name_override, supervision_group_id, " +
            "guardian_feed_group_id, chat_id, state_revision, read_along, media_control, send_media, send_voice, " +
            "save_to_device, created_at"
    }
}
