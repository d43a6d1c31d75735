/* Stand-in for SQLCipher's native library: Datenbank loads "sqlcipher" before opening a database.
 * This empty library only lets that load succeed on a desktop JVM; the Java stand-in beside it
 * (net.zetetic.database.sqlcipher.SQLiteDatabase) hands on to Android's SQLite, without encryption. */
