package de.garvadex.core.daten

/** Was aus den Neuigkeiten der Profile zu Hinweisen wird: bei einem angemeldeten Profil ein
 *  Hinweis je Chat mit neuen Nachrichten, sonst ein Hinweis je Profil mit neuen Nachrichten. */
object Benachrichtigungsplan {
    fun kind(profile: List<ProfilNeues>): List<Hinweis> = if (profile.size == 1) {
        val neues = profile.single()
        if (!neues.abgemeldet) {
            neues.chats.filter { it.anzahl > 0 }.map {
                Hinweis.Chat(it, it.chatId in neues.neuSeither, neues.identityId)
            }
        } else if (neues.anzahl > 0) {
            // A signed-out single profile still gets one hint, without a name, if its count is
            // above zero.
            listOf(Hinweis.Profil(neues.identityId, null, neues.anzahl, neues.neuSeither.isNotEmpty()))
        } else {
            emptyList()
        }
    } else {
        // With several profiles, each profile with a count above zero gets one named hint; an
        // empty list gives none.
        profile.filter { it.anzahl > 0 }.map {
            Hinweis.Profil(it.identityId, it.name, it.anzahl, it.neuSeither.isNotEmpty())
        }
    }

    /** Die letzten fünf Einträge. */
    fun <T> juengste(neue: List<T>): List<T> = neue.takeLast(BENACHRICHTIGUNG_ZEILEN)
}
