/*
 * Distinguishes whether a group member is a guardian or a child.
 */
package de.garvadex.core.daten

enum class GroupMemberKind {
    Guardian,
    Child,
}
