package de.garvadex.core.mls

/**
 * Objekt, dessen Ressourcen mit [destroy] ausdrücklich freigegeben werden.
 */
interface Disposable {
    fun destroy()

    companion object {
        /**
         * Gibt mehrere Objekte frei, auch solche in Listen, Maps und anderen Iterables.
         */
        fun destroy(vararg args: Any?) {
            // Arguments of other types, and null, are ignored. Nested collections are not
            // descended into.
            for (arg in args) {
                when (arg) {
                    is Disposable -> arg.destroy()
                    is ArrayList<*> -> for (i in 0 until arg.size) {
                        val element = arg[i]
                        if (element is Disposable) element.destroy()
                    }
                    is Map<*, *> -> arg.values.forEach { if (it is Disposable) it.destroy() }
                    is Iterable<*> -> arg.forEach { if (it is Disposable) it.destroy() }
                }
            }
        }
    }
}
