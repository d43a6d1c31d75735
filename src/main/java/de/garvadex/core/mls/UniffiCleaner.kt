package de.garvadex.core.mls

/**
 * Führt eine Aufräumaktion aus, sobald ein Objekt nicht mehr erreichbar ist.
 */
interface UniffiCleaner {
    /** Eine angemeldete Aufräumaktion; [clean] führt sie höchstens einmal aus. */
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable

    companion object
}

internal class JavaLangRefCleanable(val cleanable: java.lang.ref.Cleaner.Cleanable) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}

/**
 * Aufräumer über JNA, für Laufzeiten ohne `java.lang.ref.Cleaner`.
 */
internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}

internal class UniffiJnaCleanable(private val cleanable: com.sun.jna.internal.Cleaner.Cleanable) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
