/*
 * Four review states: waiting, approved, rejected and ended.
 */
package de.garvadex.core.daten

enum class ReviewState { Waiting, Approved, Rejected, Ended }
