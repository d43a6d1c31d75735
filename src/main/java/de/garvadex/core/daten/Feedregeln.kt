package de.garvadex.core.daten

/**
 * Regeln für Feed-Einträge: Übersetzung einer Regel-Menge in ihren
 * Schlüssel-Wert-Block, Vergleich zweier solcher Blöcke, Feed-Inhalt eines
 * Kontakt-Vorgangs und die Annahme-Prüfung eingehender Einträge.
 */
object Feedregeln {

    /**
     * Feld-Name → Wert einer Regel-Menge, in fester Reihenfolge.
     */
    fun felder(rules: Rules): Map<String, String> = linkedMapOf(
        "ReadAlong" to rules.readAlong.toString(),
        "MediaControl" to rules.mediaControl.toString(),
        "SendImagesAndVideos" to rules.sendImagesAndVideos.name,
        "SendVoice" to rules.sendVoice.name,
        "SaveToDevice" to rules.saveToDevice.toString(),
    )

    /**
     * Was eine Regel-Änderung geändert hat — je Feld ein `alt → neu`-Paar, in der
     * Reihenfolge von [nachher]. Felder, die in [vorher] fehlen, gelten als alt leer.
     */
    fun aenderungen(
        vorher: Map<String, String>,
        nachher: Map<String, String>,
    ): List<Feldaenderung> {
        val befunde = mutableListOf<Feldaenderung>()
        for ((feld, neu) in nachher) {
            // Because a missing field counts as "", a new field whose value is "" gives no change.
            // Fields only in vorher are never reported.
            val alt = vorher[feld] ?: ""
            if (alt != neu) befunde.add(Feldaenderung(feld, alt, neu))
        }
        return befunde
    }

    /**
     * Der Feed-Inhalt eines Kontakt-Vorgangs, oder `null`, wenn der Vorgang
     * keinen Eintrag ergibt.
     */
    fun ausKontaktvorgang(
        operationKind: String,
        kindId: String,
        invitedChildId: String?,
        peerChildIds: List<String>,
        existingPeerChildIds: List<String>,
    ): Feedinhalt? {
        // This codeKind block goes into the code entries only, not into ContactConnected.
        val basis = mapOf("codeKind" to "Contact")
        return when (operationKind) {
            "CreateCode" -> Feedinhalt("CodeCreated", null, basis)
            "Revoke" -> Feedinhalt("CodeRevoked", null, basis)
            "Reject" -> Feedinhalt("CodeRejected", null, basis)
            "Connect" -> {
                // Nur das erste Partner-Kind zählt.
                val partnerKindId = peerChildIds.firstOrNull() ?: return null
                val details = buildMap<String, String> {
                    put("peerChildId", partnerKindId)
                    put("via", "Direct")
                    // alreadyConnected is only ever written as "true"; when it is absent, the peer
                    // is new.
                    if (partnerKindId in existingPeerChildIds) {
                        put("alreadyConnected", "true")
                    }
                }
                Feedinhalt("ContactConnected", partnerKindId, details)
            }
            "Redeem" -> {
                // A blank invitedChildId counts as missing, so a redemption with none gives no
                // entry. Example: peers [a, b] with existing [b] give newContactChildIds "a" and
                // existingContactChildIds "b".
                val eingeladen = invitedChildId?.takeIf { it.isNotBlank() }
                when {
                    // Das eigene Kind hat eingelöst: neue und bestehende Kontakte kommagetrennt.
                    kindId == eingeladen -> Feedinhalt(
                        art = "CodeRedeemed",
                        subjectId = null,
                        details = basis + mapOf(
                            "newContactChildIds" to
                                peerChildIds.filter { it !in existingPeerChildIds }
                                    .joinToString(","),
                            "existingContactChildIds" to existingPeerChildIds.joinToString(","),
                        ),
                    )
                    // Das eingeladene Kind war bereits verbunden.
                    eingeladen != null && eingeladen in existingPeerChildIds -> Feedinhalt(
                        art = "CodeRedeemed",
                        subjectId = eingeladen,
                        details = basis + mapOf(
                            "peerChildId" to eingeladen,
                            "alreadyConnected" to "true",
                        ),
                    )
                    // Ein anderes Kind ist neu über den Code verbunden.
                    eingeladen != null -> Feedinhalt(
                        art = "ContactConnected",
                        subjectId = eingeladen,
                        details = mapOf("peerChildId" to eingeladen, "via" to "Code"),
                    )
                    else -> null
                }
            }
            "Separate" -> {
                // Nur das erste Partner-Kind zählt.
                val getrenntesKindId = peerChildIds.firstOrNull() ?: return null
                Feedinhalt("ContactSeparated", getrenntesKindId, mapOf("peerChildId" to getrenntesKindId))
            }
            else -> null
        }
    }

    /**
     * Prüft, ob ein eingehender Feed-Eintrag angenommen wird: bekannte Ereignis-Art,
     * eigene Gruppe und ein Guardian als Absender. Entfernen und Nest-Verlassen
     * brauchen einen Beleg; bestimmte Arten und Code-Arten verlangen, dass der
     * Auslöser der Absender ist.
     */
    fun annehmbar(
        eventKind: String,
        eventChildId: String,
        gruppenKindId: String,
        actorIdentityId: String,
        absenderKennung: String,
        absenderIstGuardian: Boolean,
        codeKind: String?,
        entfernenBelegt: Boolean = false,
        nestBelegt: Boolean = false,
    ): Boolean {
        // These three checks come before the special cases, so every accepted kind must be known,
        // belong to this group and come from a guardian.
        if (eventKind !in FeedArt.alle) return false
        if (eventChildId != gruppenKindId) return false
        if (!absenderIstGuardian) return false
        // For ChildRemovedFromGroup, the proof alone decides, and the actor-must-be-sender rule
        // below is skipped.
        if (eventKind == "ChildRemovedFromGroup") return entfernenBelegt
        // ChildLeftNest needs proof and an empty actor; the sender is not compared with the actor
        // here.
        if (eventKind == "ChildLeftNest") return nestBelegt && actorIdentityId.isEmpty()
        // Kinds in the list below, and entries with codeKind Pairing or Guardian, are accepted
        // only when the actor is the sender. Every other kind passes whoever is named as the
        // actor.
        return (eventKind != "ChildSettingChanged" &&
            eventKind != "GuardianLeft" &&
            eventKind != "ChildJoinedGroup" &&
            eventKind != "ChildWithdrawnFromGroup" &&
            eventKind != "MediaApproved" &&
            eventKind != "MediaRejected" &&
            codeKind != "Pairing" && codeKind != "Guardian") ||
            actorIdentityId == absenderKennung
    }
}
