/*
 * Lists seven variants, three prefixed WARNUNG, with no fields or behavior.
 */
package de.garvadex.guard

enum class Art { GEFUELLT, UMRISS, KLEIN, WARNUNG, WARNUNG_UMRISS, WARNUNG_KLEIN, AUF_DUNKEL }
