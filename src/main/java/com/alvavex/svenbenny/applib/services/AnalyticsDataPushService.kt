package com.alvavex.svenbenny.applib.services

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import androidx.core.app.JobIntentService
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.mibkit.utils.LogUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Sends the analytics rows PushEventInDB keeps in SQLite to the fulfilment server, one table at a
 * time as {"<table>": [rows]} posted to <service_plus_url><brand_api_version>/<table>, with the
 * User-Agent FulfillmentService saved. Rows are deleted once the server accepted them; after a
 * failure they stay for the next run (hourly alarm and app exit).
 */
class AnalyticsDataPushService : JobIntentService() {

    /** The hourly alarm starts the service directly; from Android O on JobIntentService drops such starts, so the upload runs here. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Below Android O, or for a null intent, the normal JobIntentService path handles the
        // start.
        if (intent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return super.onStartCommand(intent, flags, startId)
        // onStartCommand runs on the main thread, so the network upload runs on a thread of its
        // own. stopSelf(startId) then ends this start once it finishes.
        Thread { onHandleWork(intent); stopSelf(startId) }.start()
        return START_NOT_STICKY
    }

    override fun onHandleWork(intent: Intent) {
        val file = getDatabasePath(PushEventInDB.DB_NAME)
        // Before any event has been stored there is no database, so there is nothing to send.
        if (!file.exists()) return
        val baseUrl = getString(R.string.service_plus_url) + getString(R.string.brand_api_version) + "/"
        // Without a saved value, the request keeps OkHttp's default User-Agent.
        val userAgent = getSharedPreferences("FulfillmentService", Context.MODE_PRIVATE).getString("USER_AGENT", null)
        val db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE)
        try {
            // Tables are sent in this fixed order. A refused or failed upload stops the run, so
            // later tables wait for the next one.
            for (table in arrayOf(AppEvents.TABLE, IssueEvents.TABLE, VerticalEvents.TABLE)) {
                val rows = JSONArray()
                // Stays −1 when the table has no rows.
                var lastId = -1L
                // Rows are read in _id order, so lastId ends as the highest id that was sent.
                db.query(table, null, null, null, null, null, "_id").use { cursor ->
                    while (cursor.moveToNext()) {
                        val row = JSONObject()
                        for (i in 0 until cursor.columnCount) {
                            val name = cursor.getColumnName(i)
                            when {
                                // _id is only recorded, never sent.
                                name == "_id" -> lastId = cursor.getLong(i)
                                // Integer columns are sent as numbers, other non-null values as
                                // strings, and null columns are left out of the row.
                                cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER -> row.put(name, cursor.getLong(i))
                                cursor.getType(i) != Cursor.FIELD_TYPE_NULL -> row.put(name, cursor.getString(i))
                            }
                        }
                        rows.put(row)
                    }
                }
                // An empty table sends no request and deletes nothing.
                if (lastId < 0) continue
                val request = Request.Builder().url(baseUrl + table)
                        .post(JSONObject().put(table, rows).toString().toRequestBody(JSON))
                if (userAgent != null) request.header("User-Agent", userAgent)
                client.newCall(request.build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        LogUtils.e(LOG_TAG, "Analytics upload of $table refused: ${response.code}")
                        // Returns before the delete, so the refused rows are kept; finally still
                        // closes the database.
                        return
                    }
                }
                // Rows written while the upload ran have higher ids and stay.
                db.delete(table, "_id <= ?", arrayOf(lastId.toString()))
            }
        } catch (e: IOException) {
            // A network failure likewise keeps every row not yet deleted.
            LogUtils.e(LOG_TAG, "Analytics upload failed", e)
        } finally {
            db.close()
        }
    }

    companion object {
        private const val LOG_TAG = "AnalyticsDataPushService"
        /**
         * JobIntentService needs the same job id for every enqueue of this service class.
         */
        private const val JOB_ID = 3
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * One client is shared by all runs, so its connection pool is reused.
         */
        private val client = OkHttpClient()

        @JvmStatic
        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, AnalyticsDataPushService::class.java, JOB_ID, intent)
        }
    }
}
