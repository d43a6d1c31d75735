package de.garvadex.core

enum class KindAbgleich {
    Gruppen,

    Kontakte,
}
