package de.garvadex.core.daten

object Anzeige {
    /**
     * Volatile and always replaced whole, so other threads see a complete view.
     */
    @Volatile
    var stand = VisibleView()
        private set

    /** Merkt sich den Chat (samt Profil), der gerade im Vordergrund steht. */
    fun chat(chatId: String, profil: String? = null) {
        stand = VisibleView(chatId, profil)
    }

    /** Die Aktivitätenansicht steht im Vordergrund. */
    fun feed() {
        stand = VisibleView(activityFeed = true)
    }

    fun leeren() {
        stand = VisibleView()
    }

    /** Steht genau dieser Chat mit diesem Profil gerade im Vordergrund? */
    fun zeigt(chatId: String, profil: String? = null): Boolean {
        // Read once so chat and profile come from the same snapshot, never from two different
        // writes.
        val aktuell = stand
        return aktuell.chatId == chatId && aktuell.profileIdentityId == profil
    }

    /** Steht die Aktivitätenansicht gerade im Vordergrund? */
    fun zeigtFeed(): Boolean = stand.activityFeed
}
