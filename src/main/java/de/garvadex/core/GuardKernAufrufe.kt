/*
 * Each function forwards its arguments unchanged to the GuardKern extension of the same name and
 * returns that result, adding no checks or state of its own.
 */
package de.garvadex.core

import de.garvadex.core.daten.GeprueftesBeitrittsangebot
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.medien.Medienangaben

// Plain forms of GuardKern extensions that the guard screens call as f(kern, ...). They live in
// their own file, since an extension and a plain function of the same name and parameters in one
// file would compile to the same JVM method.

fun gruppeLoeschbarkeit(kern: GuardKern, gruppeId: String) = kern.gruppeLoeschbarkeit(gruppeId)

fun gruppeVomGeraetLoeschen(kern: GuardKern, gruppeId: String) = kern.gruppeVomGeraetLoeschen(gruppeId)

/**
 * Gives an empty list while kern is not open or has no identity; otherwise it gives the waiting
 * reviews of all own children, as cards.
 */
fun wartendeFreigaben(kern: GuardKern) = kern.wartendeFreigaben()

fun beitrittscodeZurueckziehen(kern: GuardKern, gruppeId: String, codeHash: String) =
    kern.beitrittscodeZurueckziehen(gruppeId, codeHash)

/**
 * Null unless the review still exists and is in the Rejected state.
 */
fun abgelehnteZuEintrag(kern: GuardKern, messageId: String, kindId: String) = kern.abgelehnteZuEintrag(messageId, kindId)

/**
 * The extension refuses a review that has ended, is already approved or still has a decision in
 * transfer, and refuses approval before the medium is loaded. Otherwise it records the decision
 * and tries to send decisions and the feed at once.
 */
fun medienEntscheiden(kern: GuardKern, messageId: String, kindId: String, freigeben: Boolean) =
    kern.medienEntscheiden(messageId, kindId, freigeben)

fun medienSenden(kern: GuardKern, chatId: String, art: MessageKind, quelle: Medienquelle, angaben: Medienangaben) =
    kern.medienSenden(chatId, art, quelle, angaben)

fun gruppeUmbenennen(kern: GuardKern, gruppeId: String, name: String) = kern.gruppeUmbenennen(gruppeId, name)

fun beitrittscodeStand(kern: GuardKern, gruppeId: String) = kern.beitrittscodeStand(gruppeId)

fun beitrittscode(kern: GuardKern, gruppeId: String, text: String?, zurueckziehen: Boolean) =
    kern.beitrittscode(gruppeId, text, zurueckziehen)

fun beitrittscodePruefen(kern: GuardKern, eingabe: String) = kern.beitrittscodePruefen(eingabe)

/**
 * The two beitritt overloads differ by parameter list, so each forwards to its matching extension.
 */
fun beitritt(kern: GuardKern, angebot: GeprueftesBeitrittsangebot, kinder: List<String>, selbst: Boolean) =
    kern.beitritt(angebot, kinder, selbst)

fun beitritt(kern: GuardKern, operationId: String) = kern.beitritt(operationId)

fun beitrittFortsetzen(kern: GuardKern, operationId: String) = kern.beitrittFortsetzen(operationId)

fun beitrittAbschliessen(kern: GuardKern, operationId: String) = kern.beitrittAbschliessen(operationId)

fun offeneBeitritte(kern: GuardKern) = kern.offeneBeitritte()

fun direkteAufnahmeAngebot(kern: GuardKern, gruppeId: String) = kern.direkteAufnahmeAngebot(gruppeId)

fun direktAufnehmen(kern: GuardKern, gruppeId: String, kinder: List<String>, selbst: Boolean) =
    kern.direktAufnehmen(gruppeId, kinder, selbst)
