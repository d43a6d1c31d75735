package de.garvadex.core

// Plain forms of GuardKern extensions that the guard screens call as f(kern, ...). They live in
// their own file, since an extension and a plain function of the same name and parameters in one
// file would compile to the same JVM method.

fun gruppeLoeschbarkeit(kern: GuardKern, gruppeId: String) = kern.gruppeLoeschbarkeit(gruppeId)

fun gruppeVomGeraetLoeschen(kern: GuardKern, gruppeId: String) = kern.gruppeVomGeraetLoeschen(gruppeId)

fun wartendeFreigaben(kern: GuardKern) = kern.wartendeFreigaben()

fun beitrittscodeZurueckziehen(kern: GuardKern, gruppeId: String, codeHash: String) =
    kern.beitrittscodeZurueckziehen(gruppeId, codeHash)
