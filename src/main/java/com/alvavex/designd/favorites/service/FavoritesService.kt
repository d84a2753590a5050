/*
 * Runs a bound service that keeps favorites, either whole issues or verticals inside an issue, in
 * a SQLite table and talks to clients through a Messenger. Clients register their reply Messenger
 * with MSG_ADD_CLIENT, then send add, remove, check or set-available messages whose Bundle uses
 * the keys in the companion. IncomingMessageHandler passes each message to a method on the
 * service. Database work runs off the main thread on the RxJava io scheduler, an AsyncTask or a
 * plain Thread, and results return to the main thread to be broadcast to every registered client.
 * mDbHelper is shared by all of these and is nulled in onDestroy, so each background block checks
 * it before touching the database.
 */
package com.alvavex.designd.favorites.service

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader
import com.alvavex.designd.favorites.util.FavoritesDatabaseHelper

import java.io.File
import java.lang.ref.WeakReference

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FavoritesService : Service() {

    companion object {
        /**
         * Holds the live instance from onCreate to onDestroy, so other code can reach the service
         * without binding; it is null at any other time.
         */
        var service: FavoritesService? = null
            private set

        //The set of messages that this service handles
        val MSG_ADD_CLIENT = 1
        val MSG_REMOVE_CLIENT = 2
        val MSG_ADD_FAVORITE = 3
        val MSG_REMOVE_FAVORITE = 4
        val MSG_CHECK_FAVORITE = 5
        val MSG_SET_AVAILABLE = 6
        // the strings used to extract the bundle info
        val ISSUE_ID_KEY = "issueID"
        val VERTICAL_ID_KEY = "verticalID"
        val FAVORITE_NAME_KEY = "favoriteName"
        val VERTICAL_NUM_KEY = "verticalNumber"
        /**
         * FAVORITE_TYPE_KEY carries an Int: 1 marks a whole-issue favorite and 2 a vertical
         * favorite, matching the literal type values the queries below bind.
         */
        val FAVORITE_TYPE_KEY = "favoriteType"
        /**
         * IS_LOCAL_KEY is written into the availability column when a favorite is inserted;
         * IS_AVAILABLE_KEY is what setAvailable later writes to the same column.
         */
        val IS_LOCAL_KEY = "isLocal"
        val IS_AVAILABLE_KEY = "isAvailable"
        val ISSUE_TYPE = "issueType"

        /**
         * SQLiteDatabase.insert returns -1 on failure, and addFavorite also emits -1 for a
         * duplicate, so only a row ID of zero or more counts as an insert.
         */
        private fun hasInsertedRow(result: Long): Boolean {
            return result >= 0
        }

        /**
         * delete returns how many rows it removed; zero means nothing matched and no client is
         * told.
         */
        private fun hasDeletedRows(result: Int): Boolean {
            return result > 0
        }

        /**
         * Broadcasts MSG_REMOVE_FAVORITE to each registered client; a client whose send throws
         * RemoteException is dropped from mClients.
         */
        private fun notifyClientsRemoved(
            service: FavoritesService,
            bundle: Bundle,
            it: Int
        ) {
            // iterate from the back so a dead client can be removed inside the loop
            for (i in service.mClients.indices.reversed()) {
                val client = service.mClients[i]
                val b = Message.obtain(null, MSG_REMOVE_FAVORITE)
                val info = Bundle()
                info.putString(ISSUE_ID_KEY, bundle.getString(ISSUE_ID_KEY))
                info.putString(
                    VERTICAL_ID_KEY,
                    bundle.getString(VERTICAL_ID_KEY)
                )
                b.data = bundle
                try {
                    client.send(b)
                } catch (e: RemoteException) {
                    service.mClients.remove(client)
                }
            }
        }

        /**
         * Broadcasts MSG_ADD_FAVORITE with a fresh bundle holding only the request's issue ID and
         * vertical ID, dropping any client whose send throws RemoteException.
         */
        private fun notifyClientsAdded(
            service: FavoritesService,
            bundle: Bundle,
            result: Long
        ) {
            // iterate from the back so a dead client can be removed inside the loop
            for (i in service.mClients.indices.reversed()) {
                val client = service.mClients[i]
                val b = Message.obtain(null, MSG_ADD_FAVORITE)
                val info = Bundle()
                info.putString(ISSUE_ID_KEY, bundle.getString(ISSUE_ID_KEY))
                info.putString(
                    VERTICAL_ID_KEY,
                    bundle.getString(VERTICAL_ID_KEY)
                )
                b.data = info
                try {
                    client.send(b)
                } catch (e: RemoteException) {
                    service.mClients.remove(client)
                }
            }
        }
    }

    private var mDbHelper: FavoritesDatabaseHelper? = null
    /**
     * Reply Messengers of registered clients, changed by the message handler and by the
     * notification code that runs on the main thread.
     */
    internal var mClients = ArrayList<Messenger>()

    //Handler of incoming messages from clients.
    class IncomingMessageHandler(service: FavoritesService) : Handler() {
        // The weak reference keeps a queued message from holding a destroyed service in memory;
        // messages that arrive after the service is collected are dropped.
        var service =
            WeakReference(service)

        override fun handleMessage(msg: Message) {
            val service = service.get() ?: return
            when (msg.what) {
                // Both client messages rely on msg.replyTo being set. Adding the same Messenger
                // twice makes it get every notification twice.
                MSG_ADD_CLIENT -> service.mClients.add(msg.replyTo)
                MSG_REMOVE_CLIENT -> service.mClients.remove(msg.replyTo)
                MSG_ADD_FAVORITE -> service.addFavorite(msg.data)
                MSG_REMOVE_FAVORITE -> service.removeFavorite(msg.data)
                MSG_CHECK_FAVORITE -> service.checkFavorite(msg.data)
                MSG_SET_AVAILABLE -> service.setAvailable(msg.data)
                else -> super.handleMessage(msg)
            }
        }

    }

    /**
     * Looks up one favorite on a background thread and reports the answer to all clients. The
     * caller sets issueID, and verticalID for a vertical check, before execute().
     */
    inner class CheckFavoriteTask : AsyncTask<Void, Void, Boolean>() {
        var issueID: String? = null
        var verticalID: String? = null

        override fun doInBackground(vararg params: Void): Boolean? {
            // A null verticalID selects the whole-issue lookup with type 1; otherwise the
            // issue-and-vertical lookup with type 2 runs.
            return if (verticalID == null) {
                isIssueFavorite(issueID)
            } else {
                isVerticalFavorite(issueID, verticalID)
            }
        }

        override fun onPostExecute(result: Boolean?) {
            // iterate from the back so a dead client can be removed inside the loop
            for (i in mClients.indices.reversed()) {
                val client = mClients[i]
                val b = Message.obtain(null, MSG_CHECK_FAVORITE)
                val info = Bundle()
                // A found favorite comes back with its IDs in the bundle, and a miss sends an
                // empty bundle, so clients tell them apart by whether ISSUE_ID_KEY is present. For
                // issue "a" and vertical "b", a hit carries both keys and a miss carries none.
                if (result!!) {
                    if (verticalID != null) {
                        info.putString(VERTICAL_ID_KEY, verticalID)
                    }
                    info.putString(ISSUE_ID_KEY, issueID)
                }
                b.data = info
                try {
                    client.send(b)
                } catch (e: RemoteException) {
                    mClients.remove(client)
                }
            }
        }
    }

    /**
     * Inserts a favorite on the io scheduler unless an equal one is already stored, then notifies
     * clients on the main thread only when a row was written.
     */
    internal fun addFavorite(bundle: Bundle) {
        Observable.create<Long> {
            val type = bundle.getInt(FAVORITE_TYPE_KEY)
            val issueType = bundle.getString(ISSUE_ID_KEY)
            val verticalId = bundle.getString(VERTICAL_ID_KEY)
            //Make sure it's not in the database already
            if (type == 1 && isIssueFavorite(issueType)) {
                // -1 marks the duplicate so the filter below drops it and no client hears about
                // it.
                it.onNext(-1)
                it.onCompleted()
                return@create
            } else if (type == 2 && isVerticalFavorite(
                    issueType,
                    verticalId
                )
            ) {
                it.onNext(-1)
                it.onCompleted()
                return@create
            }
            val values = ContentValues()
            // The type is stored as text, which is why the lookups bind "1" and "2" as string
            // arguments.
            values.put(FavoritesDatabaseHelper.COLUMN_TYPE, type.toString())
            values.put(FavoritesDatabaseHelper.COLUMN_ISSUE_ID, issueType)
            values.put(
                FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE,
                bundle.getBoolean(IS_LOCAL_KEY)
            )
            values.put(
                FavoritesDatabaseHelper.COLUMN_VERTICAL_ID,
                verticalId
            )
            values.put(
                FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME,
                bundle.getString(FAVORITE_NAME_KEY)
            )
            values.put(
                FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM,
                bundle.getInt(VERTICAL_NUM_KEY)
            )
            values.put(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE, bundle.getString(ISSUE_TYPE))
            // If the service was destroyed in the meantime the block returns without emitting
            // anything, so no client is notified.
            val db = (mDbHelper ?: return@create).writableDatabase
            val result = (db.insert(FavoritesDatabaseHelper.TABLE_BOOKMARKS, null, values))
            it.onNext(result)
            it.onCompleted()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).filter {
                return@filter hasInsertedRow(
                    it
                )
            }.subscribe {
                notifyClientsAdded(this, bundle, it)
            }
    }

    /**
     * Hands the lookup to CheckFavoriteTask so the query stays off the main thread; a missing
     * VERTICAL_ID_KEY makes it an issue check.
     */
    internal fun checkFavorite(bundle: Bundle) {
        val task = CheckFavoriteTask()
        task.issueID = bundle.getString(ISSUE_ID_KEY)
        task.verticalID = bundle.getString(VERTICAL_ID_KEY)
        task.execute()
    }

    fun createAllSQLiteCursorLoader(): SQLiteCursorLoader {
        return SQLiteCursorLoader(
            applicationContext, mDbHelper,
            FavoritesDatabaseHelper.SQL_ALL_ITEMS, null
        )
    }

    /**
     * Passes the vertical type "2" and issueID as the selection arguments for
     * SQL_VERTICAL_FAVORITES.
     */
    fun createVerticalSQLiteCursorLoader(issueID: String): SQLiteCursorLoader {
        return SQLiteCursorLoader(
            applicationContext, mDbHelper,
            FavoritesDatabaseHelper.SQL_VERTICAL_FAVORITES,
            arrayOf("2", issueID)
        )
    }

    /**
     * Runs a select-1 query for a type-1 row, where moveToFirst is true only when a row matched;
     * returns false once the helper is gone.
     */
    fun isIssueFavorite(issueID: String?): Boolean {
        val query =
            "select 1 from ${FavoritesDatabaseHelper.TABLE_BOOKMARKS} where ${FavoritesDatabaseHelper.COLUMN_TYPE} = ? and ${FavoritesDatabaseHelper.COLUMN_ISSUE_ID} = ?"
        // The issue is matched by a path built from the external downloads directory, my_issues
        // and issueID, such as <downloads>/my_issues/42 for issueID 42. When the downloads
        // directory is unavailable, that part is rendered as the text null.
        val selectionArgs = arrayOf(
            "1",
            "${applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.path}${File.separator}my_issues${File.separator}${issueID}"
        )
        val cursor =
            mDbHelper?.readableDatabase?.rawQuery(query, selectionArgs) ?: return false
        val result = cursor.moveToFirst()
        cursor.close()
        return result
    }

    fun isVerticalFavorite(issueID: String?, verticalID: String?): Boolean {
        val query =
            "select 1 from ${FavoritesDatabaseHelper.TABLE_BOOKMARKS} where ${FavoritesDatabaseHelper.COLUMN_TYPE} = ? and ${FavoritesDatabaseHelper.COLUMN_ISSUE_ID} = ? and ${FavoritesDatabaseHelper.COLUMN_VERTICAL_ID} = ?"
        val cursor = mDbHelper?.readableDatabase?.rawQuery(
            query,
            arrayOf(
                "2", issueID,
                verticalID
            )
        ) ?: return false
        // Works like isIssueFavorite, but for type 2 rows matching both IDs exactly as given.
        val result = !cursor.isClosed && cursor.moveToFirst()
        cursor.close()
        return result
    }

    override fun onBind(intent: Intent): IBinder? {
        // Every bound client shares this one Messenger, so all messages go through the same
        // handler.
        return mMessenger.binder
    }

    override fun onCreate() {
        // The helper is created here because every message handler reads mDbHelper.
        mDbHelper = FavoritesDatabaseHelper(applicationContext)
        service = this
    }

    override fun onDestroy() {
        // Work started earlier finds mDbHelper null if it runs after this point and skips its
        // work.
        mDbHelper!!.close()
        mDbHelper = null
        service = null
    }

    internal fun removeFavorite(bundle: Bundle) {
        Observable.create<Int> {
            val db = (mDbHelper ?: return@create).writableDatabase
            val issueID = bundle.getString(ISSUE_ID_KEY)
            val verticalID = bundle.getString(VERTICAL_ID_KEY)
            // With a vertical ID, only that vertical's row is deleted; without one, every row for
            // the issue goes, whatever its type.
            val rowsDeleted = if (verticalID != null) {
                val selection = "${FavoritesDatabaseHelper.COLUMN_ISSUE_ID} = ? and ${FavoritesDatabaseHelper.COLUMN_VERTICAL_ID} = ?"
                val selectionArgs = arrayOf<String?>(issueID, verticalID)
                db.delete(FavoritesDatabaseHelper.TABLE_BOOKMARKS, selection, selectionArgs)
            } else {
                val selection = "${FavoritesDatabaseHelper.COLUMN_ISSUE_ID} = ?"
                val selectionArgs = arrayOf<String?>(issueID)
                db.delete(FavoritesDatabaseHelper.TABLE_BOOKMARKS, selection, selectionArgs)
            }
            it.onNext(rowsDeleted)
            it.onCompleted()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .filter {
                return@filter hasDeletedRows(
                    it
                )
            }.subscribe {
                notifyClientsRemoved(
                    this,
                    bundle,
                    it
                )
            }
    }

    /**
     * Sets the availability flag on every row for the issue on a new thread; no client is notified
     * of the change.
     */
    internal fun setAvailable(bundle: Bundle) {
        val issueID = bundle.getString(ISSUE_ID_KEY)
        val isAvailable = bundle.getBoolean(IS_AVAILABLE_KEY)
        object : Thread() {
            override fun run() {
                val db = (mDbHelper ?: return).writableDatabase
                val selection = "${FavoritesDatabaseHelper.COLUMN_ISSUE_ID} = ?"
                val selectionArgs = arrayOf<String?>(issueID)
                val values = ContentValues()
                values.put(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE, isAvailable)
                db.update(FavoritesDatabaseHelper.TABLE_BOOKMARKS,
                    values,
                    selection, selectionArgs)
            }
        }.start()
    }

    /**
     * Built together with the service object, so onBind can return its binder at any point after
     * construction.
     */
    internal val mMessenger: Messenger = Messenger(IncomingMessageHandler(this))

    /**
     * defer runs the query when subscribed, not when created, so the subscriber's scheduler
     * decides which thread reads the database.
     */
    fun isIssueFavoriteRx(issueID: String): Observable<Boolean> {
        return Observable.defer { Observable.just(isIssueFavorite(issueID)) }
    }

    fun isVerticalFavoriteRx(issueID: String, verticalID: String): Observable<Boolean> {
        return Observable.defer { Observable.just(isVerticalFavorite(issueID, verticalID)) }

    }
}
