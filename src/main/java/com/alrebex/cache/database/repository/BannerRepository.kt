/*
 * Stores banner offers in SQLite, keyed by offer and unit, so a unit's newest offer can be served
 * without a server call. Each call opens a fresh helper on the SDK's application context and
 * closes it when done, so RXSDK.init must run first. The full offer JSON is stored and parsed
 * again on read, while unit, request id and creation time live in their own columns.
 */
package com.alrebex.cache.database.repository

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.alrebex.RContext
import com.alrebex.cache.database.entity.OfferBanner
import org.json.JSONObject

/** The stored banner offers, one row per offer and unit. */
object BannerRepository {
    /**
     * onUpgrade does nothing, so the table's shape only ever comes from onCreate.
     */
    private class Helper : SQLiteOpenHelper(RContext.getInstance().context, "rx_banner.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE banner (offer_id TEXT, unit_id TEXT, " +
            "request_id TEXT, json TEXT, create_time INTEGER, PRIMARY KEY (offer_id, unit_id))")

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * use closes the helper and its database after the block, even when the block throws.
     */
    private fun <T> withDb(block: (SQLiteDatabase) -> T): T = Helper().use { block(it.writableDatabase) }

    @JvmStatic
    fun getBannerByUnitId(unitId: String): OfferBanner? = withDb { db ->
        db.rawQuery("SELECT json, request_id, create_time FROM banner WHERE unit_id = ? ORDER BY create_time DESC LIMIT 1",
            arrayOf(unitId)).use { cursor ->
            if (!cursor.moveToFirst()) null else OfferBanner().apply {
                // fromJson runs first; unitId, requestId and createTime are then taken from the
                // row and the query argument, since fromJson does not set them.
                fromJson(JSONObject(cursor.getString(0)))
                this.unitId = unitId
                requestId = cursor.getString(1)
                createTime = cursor.getLong(2)
            }
        }
    }

    @JvmStatic
    fun updateOrAddBanner(banner: OfferBanner) = withDb { db ->
        banner.createTime = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("offer_id", banner.offerId)
            put("unit_id", banner.unitId)
            put("request_id", banner.requestId)
            put("json", banner.json)
            put("create_time", banner.createTime)
        }
        db.insertWithOnConflict("banner", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @JvmStatic
    fun deleteBanner(offerId: String, unitId: String) = withDb { db ->
        db.delete("banner", "offer_id = ? AND unit_id = ?", arrayOf(offerId, unitId))
    }
}
