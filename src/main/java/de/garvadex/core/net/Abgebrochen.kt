package de.garvadex.core.net

/** Das Abholen wurde abgebrochen. */
public class Abgebrochen : Exception("Abholen abgebrochen")
