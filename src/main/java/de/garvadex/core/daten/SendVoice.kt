/*
 * Choices for the sendVoice rule, which Rules sets to Record by default.
 */
package de.garvadex.core.daten

enum class SendVoice { Record, None }
