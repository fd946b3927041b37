// Stand-in for the background-work library's database: its key-value table in real SQLite.
package androidx.work.impl

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import workstore.KeyValueEntry

/**
 * Keeps the Preference key-value table in a plain SQLite file; transactions and the DAO's reads
 * and upserts share one writable connection.
 */
class WorkDatabase(context: Context, name: String? = "work.db") {
    private val db = object : SQLiteOpenHelper(context, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) =
            db.execSQL("CREATE TABLE Preference (`key` TEXT PRIMARY KEY NOT NULL, long_value INTEGER)")

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }.writableDatabase
    private val preferences = PreferenceDao()

    fun beginTransaction() = db.beginTransaction()
    fun setTransactionSuccessful() = db.setTransactionSuccessful()
    fun endTransaction() = db.endTransaction()
    fun preferenceDao() = preferences

    inner class PreferenceDao {
        fun getLongValue(key: String): Long? =
            db.rawQuery("SELECT long_value FROM Preference WHERE `key` = ?", arrayOf(key)).use {
                if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
            }

        fun insertPreference(entry: KeyValueEntry) =
            db.execSQL("INSERT OR REPLACE INTO Preference (`key`, long_value) VALUES (?, ?)", arrayOf<Any?>(entry.key, entry.value))
    }
}
