/*
 * Reads and writes the category and track tables through Android's SQLite helper. The first open
 * of the database runs the bundled script. getCategory and getTracks turn cursor rows into models
 * through one shared query helper, and updateTrackDownloadedStatus writes a track's path and flag
 * back.
 */
package com.fenrenex.alanbya.service

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fenrenex.alanbya.R
import com.fenrenex.alanbya.model.Category
import com.fenrenex.alanbya.model.Track

/** The categories and tracks, kept in the app's database, which res/raw/tracks.sql creates. */
class TrackService(private val context: Context) : SQLiteOpenHelper(context, "alanbya.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // execSQL runs one statement, so the script is cut at each semicolon and blank pieces,
        // such as the text after the last one, are dropped.
        context.resources.openRawResource(R.raw.tracks).bufferedReader().use { it.readText() }
            .split(";").filter { it.isNotBlank() }.forEach { db.execSQL(it) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Returns a list, which is empty for an unknown id, not a single Category.
     */
    fun getCategory(id: Long) = query("SELECT title FROM category WHERE id = ?", id) { Category(it.getString(0)) }

    fun getTracks(categoryId: Long) =
        query("SELECT id, title, url, path, downloaded FROM track WHERE category_id = ? ORDER BY id", categoryId) {
            // download is left false, since it is not stored; downloaded is true only when the
            // column holds 1.
            Track(it.getLong(0), it.getString(1), it.getString(2), it.getString(3), it.getInt(4) == 1)
        }

    fun updateTrackDownloadedStatus(track: Track, downloaded: Boolean) {
        // The track in memory changes first, and path is written as the track holds it, so set
        // track.path before calling.
        track.downloaded = downloaded
        writableDatabase.execSQL("UPDATE track SET path = ?, downloaded = ? WHERE id = ?",
            arrayOf(track.path, if (downloaded) 1 else 0, track.id))
    }

    /**
     * rawQuery takes only string arguments; the sequence ends when moveToNext finds no more rows,
     * and use closes the cursor.
     */
    private fun <T> query(sql: String, id: Long, row: (Cursor) -> T): List<T> =
        readableDatabase.rawQuery(sql, arrayOf(id.toString())).use { c ->
            generateSequence { if (c.moveToNext()) row(c) else null }.toList()
        }
}
