/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android), whose native library is
 * built for Android only and cannot load on a desktop JVM (Robolectric). It has just the members
 * that de.garvadex.core.db.Datenbank calls and hands each on to android.database.sqlite.
 * It does NOT encrypt: the password is ignored and the database file is plain SQLite.
 */
package net.zetetic.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteProgram;
import java.io.File;

public final class SQLiteDatabase {
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** Opens or creates the file; the password is not used (no encryption in this stand-in). */
    public static SQLiteDatabase openOrCreateDatabase(File file, byte[] password,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), factory,
                android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, errorHandler));
    }

    /** A query whose arguments keep their types (integers, reals, blobs, null), as SQLCipher binds them. */
    public Cursor rawQuery(String sql, Object... args) {
        return db.rawQueryWithFactory((d, treiber, tabelle, abfrage) -> {
            for (int i = 0; i < args.length; i++) binde(abfrage, i + 1, args[i]);
            return new SQLiteCursor(treiber, tabelle, abfrage);
        }, sql, null, null);
    }

    private static void binde(SQLiteProgram p, int index, Object wert) {
        if (wert == null) p.bindNull(index);
        else if (wert instanceof byte[]) p.bindBlob(index, (byte[]) wert);
        else if (wert instanceof Double || wert instanceof Float) p.bindDouble(index, ((Number) wert).doubleValue());
        else if (wert instanceof Number) p.bindLong(index, ((Number) wert).longValue());
        else if (wert instanceof Boolean) p.bindLong(index, (Boolean) wert ? 1 : 0);
        else p.bindString(index, wert.toString());
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }
}
