/*
 * Implements UniffiCleaner with java.lang.ref.Cleaner, wrapping each registration in
 * JavaLangRefCleanable.
 */
package de.garvadex.core.mls

import java.lang.ref.Cleaner

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()

    override fun register(
        value: Any,
        cleanUpTask: Runnable,
    ): UniffiCleaner.Cleanable = JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
