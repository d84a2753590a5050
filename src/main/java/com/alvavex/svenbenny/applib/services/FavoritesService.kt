package com.alvavex.svenbenny.applib.services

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
import com.alvavex.svenbenny.applib.favorites.FavoritesDatabaseHelper
import java.io.File
import java.lang.ref.WeakReference
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Background service to work with favorites
 */
class FavoritesService : Service() {
    /**
     * Handler of incoming messages from clients
     */
    internal class IncomingMessageHandler(service: FavoritesService) : Handler() {
        /**
         * Held weakly so the Handler, which lives as long as the Messenger binder, does not keep a
         * destroyed service alive.
         */
        var service: WeakReference<FavoritesService>

        init {
            this.service = WeakReference(service)
        }

        override fun handleMessage(msg: Message) {
            // Messages arriving after the service has been collected are dropped.
            val service = this.service.get() ?: return
            when (msg.what) {
                // Clients register their replyTo Messenger here to receive results of later add,
                // remove and check requests.
                MSG_ADD_CLIENT -> service.mClients.add(msg.replyTo)

                MSG_REMOVE_CLIENT -> service.mClients.remove(msg.replyTo)

                MSG_ADD_FAVORITE -> {
                    val bundle = msg.data
                    service.addFavorite(bundle)
                }

                MSG_REMOVE_FAVORITE -> {
                    val bundle = msg.data
                    service.removeFavorite(bundle)
                }

                MSG_CHECK_FAVORITE -> {
                    val bundle = msg.data
                    service.checkFavorite(bundle)
                }

                MSG_SET_AVAILABLE -> {
                    val bundle = msg.data
                    service.setAvailable(bundle)
                }

                else -> super.handleMessage(msg)
            }
        }
    }

    /**
     * Task to check if issue or vertical is favorite
     */
    internal inner class CheckFavoriteTask : AsyncTask<Void, Void, Boolean>() {
        var issueID: String? = null
        var verticalID: String? = null

        override fun doInBackground(vararg params: Void): Boolean? {
            val isFavorite: Boolean
            // A non-null vertical ID selects the vertical check; otherwise the issue itself is
            // checked.
            if (verticalID != null) {
                isFavorite = isVerticalFavorite(issueID, verticalID)
            } else {
                isFavorite = isIssueFavorite(issueID)
            }
            return isFavorite
        }

        override fun onPostExecute(isFavorite: Boolean?) {

            // Each client needs its own Message, since a Message is recycled once it has been
            // sent.
            for (i in mClients.indices.reversed()) {
                val msg = Message.obtain(null, MSG_CHECK_FAVORITE)
                val bundle = Bundle()

                // A result of false is reported as an empty bundle, so clients tell "not favorite"
                // from "favorite" by whether the IDs are present.
                if (isFavorite!!) {

                    if (verticalID != null) {
                        bundle.putString(VERTICAL_ID_KEY, verticalID)
                    }

                    bundle.putString(ISSUE_ID_KEY, issueID)
                }

                msg.data = bundle

                try {
                    mClients[i].send(msg)
                } catch (e: RemoteException) {
                    mClients.removeAt(i)
                }

            }

        }
    }

    internal var mClients: ArrayList<Messenger> = ArrayList()

    internal val mMessenger: Messenger
    private var mDbHelper: FavoritesDatabaseHelper? = null

    init {
        // Created in the constructor so onBind can hand out the binder before onCreate finishes.
        mMessenger = Messenger(IncomingMessageHandler(this))
    }

    override fun onCreate() {
        mDbHelper = FavoritesDatabaseHelper(applicationContext)
        // Exposes the running instance through the companion property until onDestroy clears it.
        service = this
    }

    override fun onDestroy() {
        // Closing here means any background insert, delete or update still running may find a null
        // helper and skip its work.
        mDbHelper!!.close()
        mDbHelper = null
        FavoritesService.service = null
    }

    override fun onBind(intent: Intent): IBinder? {
        return mMessenger.binder
    }

    /**
     * Add issue or section to favorites
     *
     * @param bundle - issue, section data
     */
    internal fun addFavorite(bundle: Bundle) {
        Observable.create(Observable.OnSubscribe<Long> { subscriber ->
            val favoriteType = bundle.getInt(FAVORITE_TYPE_KEY)
            val issueID = bundle.getString(ISSUE_ID_KEY)
            val verticalID = bundle.getString(VERTICAL_ID_KEY)

            // Type 1 is an issue favorite and type 2 a vertical favorite; a duplicate of either
            // emits -1, which the filter below drops, so clients only hear about rows that were
            // actually inserted.
            // An issue favorite's ID is its download path, and isIssueFavorite takes the bare ID
            // that ends it.
            if (favoriteType == 1 && isIssueFavorite(issueID?.substringAfterLast(File.separator))) {
                subscriber.onNext(-1L)
                subscriber.onCompleted()
                return@OnSubscribe
            } else if (favoriteType == 2 && isVerticalFavorite(issueID, verticalID)) {
                subscriber.onNext(-1L)
                subscriber.onCompleted()
                return@OnSubscribe
            }

            val cv = ContentValues()

            cv.put(FavoritesDatabaseHelper.COLUMN_TYPE, favoriteType.toString())
            cv.put(FavoritesDatabaseHelper.COLUMN_ISSUE_ID, issueID)
            cv.put(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE, bundle.getBoolean(IS_LOCAL_KEY))
            cv.put(FavoritesDatabaseHelper.COLUMN_VERTICAL_ID, verticalID)
            cv.put(FavoritesDatabaseHelper.COLUMN_BOOKMARK_NAME, bundle.getString(FAVORITE_NAME_KEY))
            cv.put(FavoritesDatabaseHelper.COLUMN_VERTICAL_NUM, bundle.getInt(VERTICAL_NUM_KEY))
            cv.put(FavoritesDatabaseHelper.COLUMN_ISSUE_TYPE, bundle.getString(ISSUE_TYPE))
            cv.put(FavoritesDatabaseHelper.COLUMN_READ_MIB_BACKWARDS, bundle.getBoolean(READ_MIB_BACKWARDS))
            cv.put(FavoritesDatabaseHelper.COLUMN_ROLE, bundle.getString(ROLE))

            val db = (mDbHelper ?: return@OnSubscribe).writableDatabase
            // insert returns -1 on failure as well, so a failed write is also silently dropped by
            // the filter.
            subscriber.onNext(db.insert(FavoritesDatabaseHelper.TABLE_BOOKMARKS, null, cv))
            subscriber.onCompleted()
        })

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { result -> result >= 0 }
                .subscribe { id ->
                    for (i in mClients.indices.reversed()) {
                        val msg = Message.obtain(null, MSG_ADD_FAVORITE)
                        val data = Bundle()
                        data.putString(ISSUE_ID_KEY, bundle.getString(ISSUE_ID_KEY))
                        data.putString(VERTICAL_ID_KEY, bundle.getString(VERTICAL_ID_KEY))
                        msg.data = data

                        try {
                            mClients[i].send(msg)
                        } catch (e: RemoteException) {
                            mClients.removeAt(i)
                        }

                    }
                }
    }

    /**
     * Checks the favorite state in the background and reports it to the clients
     *
     * @param bundle
     */
    internal fun checkFavorite(bundle: Bundle) {
        val checkFavoriteTask = CheckFavoriteTask()
        checkFavoriteTask.issueID = bundle.getString(ISSUE_ID_KEY)
        checkFavoriteTask.verticalID = bundle.getString(VERTICAL_ID_KEY)

        checkFavoriteTask.execute()
    }

    /**
     * Removes favorite
     *
     * @param bundle - filter
     */
    internal fun removeFavorite(bundle: Bundle) {
        Observable.create(Observable.OnSubscribe<Int> { subscriber ->
            val sqLiteDatabase = (mDbHelper ?: return@OnSubscribe).writableDatabase
            val issueID = bundle.getString(ISSUE_ID_KEY)
            val verticalID = bundle.getString(VERTICAL_ID_KEY)
            val res: Int

            // With a vertical ID only that one row is removed; without it every row with the issue
            // ID goes, including its verticals.
            if (verticalID != null) {
                res = sqLiteDatabase.delete(FavoritesDatabaseHelper.TABLE_BOOKMARKS, FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ? and " + FavoritesDatabaseHelper.COLUMN_VERTICAL_ID + " = ?", arrayOf(issueID, verticalID))
            } else {
                res = sqLiteDatabase.delete(FavoritesDatabaseHelper.TABLE_BOOKMARKS, FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?", arrayOf(issueID))
            }

            subscriber.onNext(res)
            subscriber.onCompleted()
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { result -> result > 0 }
                .subscribe { integer ->
                    for (i in mClients.indices.reversed()) {
                        val msg = Message.obtain(null, MSG_REMOVE_FAVORITE)

                        val data = Bundle()
                        data.putString(ISSUE_ID_KEY, bundle.getString(ISSUE_ID_KEY))
                        data.putString(VERTICAL_ID_KEY, bundle.getString(VERTICAL_ID_KEY))
                        // The message carries the caller's original bundle, so the data bundle
                        // built just above goes unused.
                        msg.data = bundle

                        try {
                            mClients[i].send(msg)
                        } catch (e: RemoteException) {
                            mClients.removeAt(i)
                        }

                    }
                }
    }

    /**
     * Changes the availability of an issue
     *
     * @param bundle - data
     */
    internal fun setAvailable(bundle: Bundle) {
        val issueID = bundle.getString(ISSUE_ID_KEY)
        val isAvailable = bundle.getBoolean(IS_AVAILABLE_KEY)

        // Fire-and-forget update of every row with this issue ID; no client is told of the result.
        object : Thread() {
            override fun run() {
                val db = (mDbHelper ?: return).writableDatabase
                val whereClause = FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?"
                val whereArgs = arrayOf(issueID)
                val updateValues = ContentValues()

                // Availability is set on all favorites of the issue, both the issue row and its
                // verticals.
                updateValues.put(FavoritesDatabaseHelper.COLUMN_ISSUE_AVAILABLE, isAvailable)
                db.update(FavoritesDatabaseHelper.TABLE_BOOKMARKS, updateValues, whereClause, whereArgs)
            }
        }.start()
    }

    /**
     * @param issueID - issue ID
     * @return true if issue is favorite, false otherwise
     */
    fun isIssueFavorite(issueID: String?): Boolean {
        val SQL = "select 1 from " + FavoritesDatabaseHelper.TABLE_BOOKMARKS + " where " + FavoritesDatabaseHelper.COLUMN_TYPE + " = ? and " + FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ?"
        // With a null issueID the path ends in the text "null", so the lookup matches no real
        // issue.
        val issuePath = "${applicationContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)}${File.separator}my_issues${File.separator}$issueID"
        // The issue ID column is matched against the full download path built from the ID, not the
        // bare ID, while the vertical check and removeFavorite bind the bare ID; "1" selects
        // issue-type rows.
        val cursor = mDbHelper?.readableDatabase?.rawQuery(SQL, arrayOf("1", issuePath))
        var isFavorite = false

        if (cursor != null) {
            isFavorite = cursor.moveToFirst()
            cursor.close()
        }

        return isFavorite
    }

    /**
     * @param issueID    - issue ID
     * @param verticalID - vertical ID
     * @return true if vertical is favorite, false otherwise
     */
    fun isVerticalFavorite(issueID: String?, verticalID: String?): Boolean {
        val SQL_VERTICAL = "select 1 from " + FavoritesDatabaseHelper.TABLE_BOOKMARKS + " where " + FavoritesDatabaseHelper.COLUMN_TYPE + " = ? and " + FavoritesDatabaseHelper.COLUMN_ISSUE_ID + " = ? and " + FavoritesDatabaseHelper.COLUMN_VERTICAL_ID + "= ?"
        // Both IDs are asserted non-null here, so a vertical check with a missing issue ID throws
        // on the worker thread instead of returning false.
        val cursor = mDbHelper?.readableDatabase?.rawQuery(SQL_VERTICAL, arrayOf("2", issueID!!, verticalID!!)) ?: return false
        // True only when the query returned at least one row.
        val isVerticalFavorite = !cursor.isClosed && cursor.moveToFirst()
        cursor.close()
        return isVerticalFavorite
    }

    /**
     * @return SQLiteCursorLoader which returns all favorites
     */
    fun createAllSQLiteCursorLoader(): SQLiteCursorLoader {
        return SQLiteCursorLoader(applicationContext, mDbHelper, FavoritesDatabaseHelper.SQL_ALL_ITEMS, null)
    }

    /**
     * @param issueID - issue ID
     * @return SQLiteCursorLoader which returns all vertical favorites of issueID
     */
    fun createVerticalSQLiteCursorLoader(issueID: String): SQLiteCursorLoader {
        // "2" restricts the loader to vertical-type favorites of the given issue.
        return SQLiteCursorLoader(applicationContext, mDbHelper, FavoritesDatabaseHelper.SQL_VERTICAL_FAVORITES, arrayOf("2", issueID))
    }

    /**
     * @param issueID - issue ID
     * @return Observable that returns true if issue is favorite, false otherwise
     */
    fun isIssueFavoriteRx(issueID: String?): Observable<Boolean> {
        // Deferred so the database query runs at subscription time, on whatever scheduler the
        // caller chooses.
        return Observable.defer { Observable.just(isIssueFavorite(issueID)) }
    }

    /**
     * @param issueID    - issue ID
     * @param verticalID - vertical ID
     * @return Observable that returns true if vertical is favorite, false otherwise
     */
    fun isVerticalFavoriteRx(issueID: String, verticalID: String): Observable<Boolean> {
        // Deferred so the query runs at subscription time; a closed helper then gives false.
        return Observable.defer { Observable.just(isVerticalFavorite(issueID, verticalID)) }
    }

    companion object {
        val MSG_ADD_CLIENT = 1 //add client to listen favorites actions
        val MSG_REMOVE_CLIENT = 2 //remove client to listen favorites actions
        val MSG_ADD_FAVORITE = 3 //add favorite
        val MSG_REMOVE_FAVORITE = 4 //remove favorite
        val MSG_CHECK_FAVORITE = 5 //check if issue is favorite
        val MSG_SET_AVAILABLE = 6 //sets if issue is available or not
        val ISSUE_ID_KEY = "issueID" //bundle key of issue ID(string)
        val VERTICAL_ID_KEY = "verticalID" //bundle key of vertical ID(string)
        val FAVORITE_NAME_KEY = "favoriteName" //bundle key of name of favorite(string)
        val VERTICAL_NUM_KEY = "verticalNumber" //bundle key of vertical number(int)
        val FAVORITE_TYPE_KEY = "favoriteType" //bundle key of type of favorite(int)
        val IS_LOCAL_KEY = "isLocal" //bundle key of issue storage type(boolean)
        val IS_AVAILABLE_KEY = "isAvailable" //bundle key of availability of issue(boolean)
        val ISSUE_TYPE = "issueType" //bundle key of issue type(string)
        val READ_MIB_BACKWARDS = "readMibBackwards" //bundle key of mib reading direction(boolean)
        val ROLE = "role"

        /**
         * Set in onCreate and cleared in onDestroy; null whenever no instance is running.
         */
        @get:JvmName("serviceInstance")
        var service: FavoritesService? = null
            private set

        fun getService(): FavoritesService? = service
    }
}
