package com.evvirix.adnavplayer.lite

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.evvirix.adnavplayer.data.PlaybackEventDto
import com.google.gson.Gson

/**
 * Очередь доказательств показа в SQLite: переживает перезапуск процесса. Ключ —
 * idempotencyKey, повторное добавление того же ключа оставляет одну строку.
 * Статусы: pending → sent | rejected.
 */
class ProofQueue(context: Context) : SQLiteOpenHelper(context, "proofs.db", null, 1) {
    private val gson = Gson()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE proofs (key TEXT PRIMARY KEY, event TEXT NOT NULL, status TEXT NOT NULL, added_ms INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun add(event: PlaybackEventDto) {
        val row = ContentValues().apply {
            put("key", event.idempotencyKey); put("event", gson.toJson(event))
            put("status", PENDING); put("added_ms", System.currentTimeMillis())
        }
        // CONFLICT_IGNORE keeps the first row for a key, including its status and added_ms.
        // Re-adding a sent proof does not make it pending again.
        writableDatabase.insertWithOnConflict("proofs", null, row, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /** До [limit] неотправленных событий, старые первыми. */
    fun pending(limit: Int): List<PlaybackEventDto> =
        readableDatabase.rawQuery("SELECT event FROM proofs WHERE status = ? ORDER BY added_ms, rowid LIMIT ?",
            arrayOf(PENDING, limit.toString())).use { c ->
            generateSequence { if (c.moveToNext()) gson.fromJson(c.getString(0), PlaybackEventDto::class.java) else null }.toList()
        }

    /** [status] — "sent" или "rejected": строки больше не в pending. */
    fun mark(idempotencyKeys: List<String>, status: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val row = ContentValues().apply { put("status", status) }
            // One transaction: either all keys are marked or none are. Unknown keys update no
            // rows.
            for (key in idempotencyKeys) db.update("proofs", row, "key = ?", arrayOf(key))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Удаляет отмеченные строки и те, что старше [MAX_AGE_MS]. */
    fun prune(nowMs: Long) {
        // Any row that is no longer pending is deleted. Pending rows older than a week (604 800
        // 000 ms) are also dropped unsent.
        writableDatabase.delete("proofs", "status != ? OR added_ms < ?", arrayOf(PENDING, (nowMs - MAX_AGE_MS).toString()))
    }

    private companion object {
        const val PENDING = "pending"
        /** Неделя: более старые показы не отправляем. */
        const val MAX_AGE_MS = 7 * 24 * 3_600_000L
    }
}
