/*
 * Models one store item, an issue (type 0) or a subscription (type 1), together with its price,
 * entitlement, favourite flag and download state, and reports changes to registered listeners. An
 * instance is filled from a local issue directory (issue.xml, then export.xml if present), from a
 * billing product, from a service issue or subscription through the addInfo overloads, or from a
 * Parcel. The state lives in mState and is mirrored in shared preferences under the id as key,
 * with id + DOWNLOAD_MIB_ID and id + DOWNLOAD_ID as companion keys. setState writes those keys,
 * posts analytics events and then notifies listeners. writeToParcel and the Parcel constructor use
 * one fixed field order, so they must change together.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import android.util.Pair

import androidx.core.content.FileProvider

import com.alvavex.svenbenny.applib.services.FavoritesService
import com.alvavex.svenbenny.applib.util.RxUtils
import com.alvavex.svenbenny.billingmanager.BillingProduct
import com.alvavex.svenbenny.mibkit.events.AnalyticsEvent
import com.alvavex.svenbenny.serviceplus.FulfillmentHelper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusSubscription
import com.alvavex.svenbenny.whitelabelapplication.adapters.BaseIssueGridViewAdapter
import com.nostra13.universalimageloader.core.ImageLoader

import de.greenrobot.event.EventBus

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.JvmField

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class ProductInfo : Parcelable {
    private var mAvailable = false
    private var mDisplayInIssuesGrid = false
    private var mEntitled = false
    var guid: String? = null
    var id: Long = -1
        @JvmName("idValue") get
    fun getId(): Long = id
    var imageUrls: MutableList<String>? = null
    /**
     * 0 for issues and 1 for subscriptions, matching getTypeFromString; -1 until one of the
     * constructors or addInfo sets it.
     */
    var type: Int = -1
        @JvmName("typeValue") get
    fun getType(): Int = type
    var productType: String? = ""


    var productIdentifier: String? = null
    var price: String? = null
    /**
     * Starts at 0 but the Context constructor sets -1. addInfo(BillingProduct) then sets the
     * parsed value, or 0 when the store gives none.
     */
    var priceMicroUnits: Long = 0
        private set
    var currencyCode: String? = null
    var description: String? = null
    var title: String? = null
    var position: Int = 0

    /**
     * Only ever assigned false or true. When true, isFree returns false even with no product
     * identifier.
     */
    private var mSubscriptionAPIProduct: Boolean? = false

    var mibId: Int = -1
    var contentId: Int = 0
    private var mImageWidth: String? = null
    private var mImageHeight: String? = null
    var contentUrl: String? = null
    var coverUrl: String? = null
        @JvmName("coverUrlValue") set
    fun setCoverUrl(url: String?) { coverUrl = url }
    /**
     * Keeps the "mib" default unless a service issue supplies a non-null content_type.
     */
    var contentType: String? = "mib"
        @JvmName("contentTypeValue") get
    fun getContentType(): String? = contentType

    var tempIssueDirectory: String? = null
    /**
     * Stays null when the Context constructor gets null. setState then persists nothing, but it
     * still posts events and updates mState.
     */
    private var mStatePrefs: SharedPreferences? = null
    private var mContext: Context? = null
    private val mHandler = Handler(Looper.getMainLooper())
    var issueDirectory: String? = null
        @JvmName("issueDirectoryValue") get
    fun getIssueDirectory(): String? = issueDirectory

    private var mProgressBytes: Long = 0
    private var mTotalBytes: Long = 0

    private var mReleaseDate: Date? = null
    /**
     * One of the STATE_ constants; changed through setState so that preferences and listeners stay
     * in step.
     */
    private var mState = STATE_READY_TO_PURCHASE
    /**
     * Nullable only because of setFavorite(Boolean?). The other paths store true or false.
     */
    private var favorite: Boolean? = false

    /**
     * Set when the directory holds an export.xml, and carried through parcelling.
     */
    private var imported = false

    /**
     * Copy-on-write, so a listener may add or remove itself inside a callback without breaking the
     * loop in progress. Each loop walks a snapshot.
     */
    private val mListeners = CopyOnWriteArrayList<ProductInfoChangedListener>()

    private var mDecompressProgress: Int = 0
    private var mDecompressTotal: Int = 0

    var interactablePreviewEnable = false
        @JvmName("interactablePreviewEnableValue") get
    fun getInteractablePreviewEnable(): Boolean = interactablePreviewEnable
    var verticalPreviewToIndex: Int = 0
        @JvmName("verticalPreviewToIndexValue") get
    fun getVerticalPreviewToIndex(): Int = verticalPreviewToIndex
    var readMibBackwards: Boolean = false

    var role: String? = null
        @JvmName("roleValue") get
    fun getRole(): String? = role

    constructor(c: Context?) {
        // -1 marks that no billing price has been applied yet.
        priceMicroUnits = -1
        if (c != null) {
            mStatePrefs = c
                    .getSharedPreferences(BaseIssueGridViewAdapter.ADAPTER_SETTINGS, Context.MODE_PRIVATE)
            // Only the application context is kept, so this object does not hold on to the
            // caller's activity.
            mContext = c.applicationContext
        }
    }

    @Throws(IllegalArgumentException::class)
    constructor(issueDirectory: File, context: Context) : this(context) {

        val s = File.separator
        val issueXml = File(issueDirectory.absolutePath + s + "issue.xml")
        val indexHtml = File(issueDirectory.absolutePath + s + "index.html")
        val mib = File(issueDirectory.absolutePath + s + "0")
        val gridJson = File(issueDirectory.absolutePath + s + "grid.json")
        val data = File(issueDirectory.absolutePath + s + "data")

        // The directory is accepted if at least one of the five names exists as a regular file.
        // Otherwise construction fails before any field beyond the defaults is set.
        if (!((issueXml.exists() && issueXml.isFile)
                        || (indexHtml.exists() && indexHtml.isFile)
                        || (mib.exists() && mib.isFile)
                        || (gridJson.exists() && gridJson.isFile)
                        || (data.exists() && data.isFile))) {
            throw IllegalArgumentException("The issue directory must contain a issue.")
        }

        // Anything found on disk is treated as an owned issue.
        type = 0
        mEntitled = true

        this.issueDirectory = issueDirectory.absolutePath
        // The delegated constructor never sets description, so this branch always runs. It stores
        // the directory's last-modified time in the pattern shown.
        if (description == null) {
            val format = "MMM dd, yyyy h:mm AA"
            description = DateFormat.format(format, issueDirectory.lastModified()).toString()
        }

        // this(context) has already set the preferences for a non-null context, so this is only a
        // fallback.
        if (mStatePrefs == null) {
            mStatePrefs = context.getSharedPreferences(BaseIssueGridViewAdapter.ADAPTER_SETTINGS,
                    Context.MODE_PRIVATE)
        }

        try {
            val issueDirName = issueDirectory.name
            // The id is taken from the directory name only when that name is a stored state key. A
            // non-numeric name throws from parseLong before the state read, so id, mState and
            // mibId all keep their defaults.
            if (mStatePrefs?.contains(issueDirName) == true) {
                id = java.lang.Long.parseLong(issueDirectory.name)

                mState = mStatePrefs!!.getInt(issueDirName, STATE_READY_TO_PURCHASE)
                mibId = mStatePrefs!!.getInt(issueDirName + DOWNLOAD_MIB_ID, -1)
            }
        } catch (e: NumberFormatException) {
            Log.d(TAG, "ProductInfo: unable to parse id", e)
        }


        // Read issue.xml from the directory
        var verticalsPreviewImage: String? = null
        var publicationData: String? = null

        var inputStream: FileInputStream? = null

        try {
            // A missing issue.xml ends up in the FileNotFoundException handler. Title, cover and
            // release date then stay unset, and the export.xml step still runs.
            inputStream = FileInputStream(issueXml)

            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(inputStream, null)

            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    val name = parser.getName()

                    // Tag names match case-insensitively, and a tag at any depth counts, so a
                    // later brand element overwrites an earlier one.
                    if (name.equals("brand", ignoreCase = true)) {
                        title = parser.nextText()
                    } else if (name.equals("verticals", ignoreCase = true)) {
                        // Move to next direct child
                        do {
                            // Events are skipped until the first child start tag of verticals, and
                            // that child's link attribute names the preview image. If verticals
                            // closes or the document ends first, no image is taken. The outer loop
                            // then goes on from the child tag.
                            eventType = parser.next()
                        } while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_TAG
                                && eventType != XmlPullParser.END_DOCUMENT)

                        if (eventType == XmlPullParser.START_TAG) {
                            verticalsPreviewImage = parser.getAttributeValue(null, "link")
                        }
                    } else if (name.equals("publication-date", ignoreCase = true)) {
                        publicationData = parser.nextText()
                    }
                }
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {}

            }
        }

        // For link "v1" the base path is <dir>/verticals/v1/thumbnails/v1. The JPG suffix is used
        // when that file exists. Otherwise the PNG path is set without checking that it exists.
        if (verticalsPreviewImage != null) {
            val pathBuilder = StringBuilder()
            pathBuilder.append(issueDirectory.absolutePath)
            pathBuilder.append(s).append("verticals")
            pathBuilder.append(s).append(verticalsPreviewImage)

            val verticalsImagePathWithOutExtension = pathBuilder
                    .append(s).append("thumbnails").append(s).append(verticalsPreviewImage).toString()
            val verticalsImagePath = verticalsImagePathWithOutExtension + THUMBNAIL_SUFFIX_JPG

            if (!File(verticalsImagePath).exists()) {
                coverUrl = "file://" + verticalsImagePathWithOutExtension + THUMBNAIL_SUFFIX_PNG
            } else {
                coverUrl = "file://" + verticalsImagePathWithOutExtension + THUMBNAIL_SUFFIX_JPG
            }
        }
        if (!TextUtils.isEmpty(publicationData)) {
            try {
                // This pattern has minutes but no seconds, unlike DATE_FORMAT_PATTERN, and Z is a
                // literal. The text is read in the default time zone, and a parse failure leaves
                // mReleaseDate null.
                val dateFormat = SimpleDateFormat(ISSUE_XML_DATE_FORMAT_PATTERN,
                        Locale.getDefault())
                mReleaseDate = dateFormat.parse(publicationData!!)
            } catch (e1: ParseException) {
                e1.printStackTrace()
            }

        }
        // if export.xml is present use that instead
        val exportXml = File(issueDirectory.absolutePath + s + "export.xml")
        // export.xml runs last, so its title and description replace the brand and the date-based
        // description.
        if (exportXml.exists()) {
            imported = true
            loadDataFromExportXml(exportXml)
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them. mStatePrefs and mContext are not
     * restored, so a parcelled copy cannot persist state through setState.
     */
    constructor(parcel: Parcel) {
        title = parcel.readString()
        description = parcel.readString()
        price = parcel.readString()
        productIdentifier = parcel.readString()
        id = parcel.readLong()
        type = parcel.readInt()
        mEntitled = parcel.readByte().toInt() != 0
        favorite = parcel.readByte().toInt() != 0
        mibId = parcel.readInt()
        contentId = parcel.readInt()
        contentUrl = parcel.readString()
        contentType = parcel.readString()
        guid = parcel.readString()
        coverUrl = parcel.readString()

        // imageUrls is always non-null after unparcelling, even if the writer held null.
        imageUrls = mutableListOf()
        parcel.readList(imageUrls, null)
        mAvailable = parcel.readByte().toInt() != 0
        mDisplayInIssuesGrid = parcel.readByte().toInt() != 0
        mImageWidth = parcel.readString()
        mImageHeight = parcel.readString()
        val time = parcel.readLong()
        // -1 is the marker writeToParcel uses for a missing date.
        mReleaseDate = if (time != -1L) Date(time) else null
        issueDirectory = parcel.readString()
        tempIssueDirectory = parcel.readString()
        mState = parcel.readInt()
        mProgressBytes = parcel.readLong()
        mTotalBytes = parcel.readLong()
        productType = parcel.readString()
        interactablePreviewEnable = parcel.readByte().toInt() != 0
        verticalPreviewToIndex = parcel.readInt()
        readMibBackwards = parcel.readByte().toInt() != 0
        role = parcel.readString()
        position = parcel.readInt()
        currencyCode = parcel.readString()
        priceMicroUnits = parcel.readLong()
        // Parcelling turns the flag into a plain non-null Boolean.
        mSubscriptionAPIProduct = parcel.readByte().toInt() != 0
        imported = parcel.readByte().toInt() != 0
    }


    /**
     * Reads the state and the stored download id for the current id, defaulting to
     * STATE_READY_TO_PURCHASE and -1. Listeners are notified even when there are no preferences
     * and nothing was read.
     */
    private fun getStateFromPrefs() {
        val id = id.toString()

        if (mStatePrefs != null) {
            mState = mStatePrefs!!.getInt(id, STATE_READY_TO_PURCHASE)
            mibId = mStatePrefs!!.getInt(id + DOWNLOAD_MIB_ID, -1)
        }

        notifyChange()
    }

    private fun notifyChange() {
        for (listener in mListeners) {
            listener.onProductInfoChanged()
        }
    }

    /**
     * Appends without removing duplicates, creating the list on first use.
     */
    fun addImageUrls(previewUrls: List<String>) {
        if (imageUrls == null) {
            imageUrls = mutableListOf()
        }
        imageUrls!!.addAll(previewUrls)
    }

    /**
     * Copies type, price text, SKU and currency from the billing product. A micros string such as
     * "1990000" becomes 1990000. Null or empty gives 0, and a non-numeric string makes toLong
     * throw.
     */
    fun addInfo(billingProduct: BillingProduct) {
        type = billingProduct.type
        price = billingProduct.price
        productIdentifier = billingProduct.sku

        val microAmount = billingProduct.priceAmountMicros
        if (microAmount != null && microAmount != "") {
            priceMicroUnits = microAmount.toLong()
        } else {
            priceMicroUnits = 0
        }

        currencyCode = billingProduct.priceCurrencyCode

        notifyChange()
    }

    /**
     * The id is assigned before the favourites lookup and getStateFromPrefs, because both are
     * keyed on it. Order matters further down too: getStateFromPrefs sets mibId from preferences,
     * and the issue's own ids then replace it.
     */
    fun addInfo(issue: ServicePlusIssue) {
        position = issue.position
        title = issue.title
        description = issue.description
        // Only when no store is active: an issue that has a Google or Amazon identifier is marked
        // as a subscription-API product, so isFree reports false for it.
        if (StoreManager.instance!!.storeType == StoreManager.STORE_NONE) {
            if (issue.getProductIdentifier(StoreManager.getStoreIdentifier(StoreManager.STORE_GOOGLE)) != null ||
                    issue.getProductIdentifier(StoreManager.getStoreIdentifier(StoreManager.STORE_AMAZON)) != null
            ) {
                mSubscriptionAPIProduct = true
            }
        }
        productType = issue.type
        productIdentifier = issue.getProductIdentifier(StoreManager.instance!!.storeIdentifier)
        id = issue.id

        // The favourite flag arrives later through the Rx chain. setFavorite notifies listeners
        // only if the value changed. With no service, the flag is left as it was.
        FavoritesService.getService()?.isIssueFavoriteRx(id.toString())
                ?.compose(RxUtils.applySchedulers<Boolean>())
                ?.subscribe { favorite -> this.setFavorite(favorite!!) }

        getStateFromPrefs()
        type = 0
        mEntitled = issue.isEntitled
        // Falls back to content_id when mib_id is 0. For example, mib_id 0 and content_id 57 give
        // 57, while mib_id 12 gives 12 whatever content_id is.
        if (issue.mib_id == 0 && issue.content_id != 0) {
            mibId = issue.content_id
        } else {
            mibId = issue.mib_id
        }
        contentId = issue.content_id
        contentUrl = issue.content_url

        if (issue.content_type != null) {
            contentType = issue.content_type
        }

        mDisplayInIssuesGrid = true

        guid = issue.guid
        // Replaces the list, so URLs added earlier through addImageUrls are dropped.
        imageUrls = mutableListOf()

        val fService = FulfillmentService.getService()

        // Cover URL and issue directory change only once the app config has been received.
        // Otherwise earlier values stay. The id is appended directly to storagePath, with no
        // separator added here.
        if (fService != null && fService.mAppConfig != null && fService.isAppConfigReceived()) {
            val config = fService.mAppConfig!!

            coverUrl = FulfillmentHelper.generateCoverImageUrl(
                config.issue_image_url_template!!, id,
                    false)

            issueDirectory = fService.storagePath + id
        }

        if (issue.previewImages != null) {
            imageUrls!!.addAll(issue.previewImages!!)
        }

        // Parsed with the seconds pattern. A malformed value is logged and the previous date is
        // kept.
        if (issue.released_at != null) {
            try {
                val dateFormat = SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.getDefault())
                mReleaseDate = dateFormat.parse(issue.released_at!!)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }

        interactablePreviewEnable = issue.interactable_preview_enable
        verticalPreviewToIndex = issue.vertical_preview_to_index
        readMibBackwards = issue.enable_mib_read_backwards
        role = issue.role
    }

    /**
     * Fills subscription fields and sets type 1 after the preference read. Entitlement is not
     * touched here. Each secondary image gets "<width>" replaced by "344" and "<height>" removed,
     * so "img?w=<width>&h=<height>" becomes "img?w=344&h=".
     */
    fun addInfo(subscription: ServicePlusSubscription) {
        title = subscription.title
        position = subscription.position
        description = subscription.description
        productIdentifier = subscription.getProductIdentifier(StoreManager
                .instance!!.storeIdentifier)
        id = subscription.id
        getStateFromPrefs()
        type = 1
        mAvailable = subscription.available
        mDisplayInIssuesGrid = subscription.displayInIssuesGrid()

        mImageWidth = subscription.image_width
        mImageHeight = subscription.image_height

        imageUrls = mutableListOf()
        if (subscription.secondaryImages != null) {
            for (imageUrl in subscription.secondaryImages!!) {
                var url = imageUrl.replace("<width>", "344")
                url = url.replace("<height>", "")
                imageUrls!!.add(url)
            }
        }
    }

    /**
     * Ignores a listener that is already registered, so each one is called once per change.
     */
    fun addStateUpdateListener(listener: ProductInfoChangedListener) {
        if (mListeners.contains(listener).not()) {
            mListeners.add(listener)
        }

    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    fun displayInIssuesGridView(): Boolean {
        return mDisplayInIssuesGrid
    }

    /**
     * Both accessors return a fresh pair of the byte counters, never null despite the nullable
     * type.
     */
    val downloadProgress: Pair<Long, Long>? @JvmName("downloadProgressValue") get() = getDownloadProgress()

    fun getDownloadProgress(): Pair<Long, Long>? {
        return Pair<Long, Long>(mProgressBytes, mTotalBytes)
    }

    /**
     * Builds an ACTION_SEND intent with title and description as text and, when possible, the
     * cover as a stream. The cover is written to the external cache once per title and reused
     * afterwards. A null title gives the file name "null_cover.jpg".
     */
    fun getShareIntent(context: Context): Intent {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        // Render the cover image and get its path
        val out = File(context.externalCacheDir.toString() + File.separator + title + "_cover.jpg")
        val extras = Bundle()

        if (!out.exists()) {

            var outputStream: FileOutputStream? = null
            try {

                // Tries the image loader's memory cache first, then decodes the disk-cache file.
                // If neither holds the cover, no file is written and the intent carries text only.
                var cachedCover = ImageLoader.getInstance().memoryCache.get(coverUrl)
                if (cachedCover == null) {
                    val coverFile = ImageLoader.getInstance().discCache.get(coverUrl)
                    if (coverFile != null && coverFile.exists()) {
                        cachedCover = BitmapFactory.decodeFile(coverFile.absolutePath)
                    }
                }

                if (cachedCover != null) {
                    // The cover is drawn onto a new bitmap of the same size and config, then saved
                    // as JPEG at quality 70.
                    val bmOverlay = Bitmap.createBitmap(cachedCover.width, cachedCover.height,
                            cachedCover.config)
                    val canvas = Canvas(bmOverlay)
                    canvas.drawBitmap(cachedCover, 0f, 0f, null)
                    outputStream = FileOutputStream(out)
                    bmOverlay!!.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)
                }

            } catch (e: FileNotFoundException) {
                shareIntent.type = "plain/text"
            } finally {

                outputStream?.let {
                    try {
                        it.flush()
                        it.close()
                    } catch (e: IOException) {
                        shareIntent.type = "plain/text"
                    }
                }

            }
        }
        if (out.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                extras.putParcelable(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(context, context.getPackageName() + ".provider", out))
            } else {
                extras.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(out))
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        extras.putString(Intent.EXTRA_TEXT, title + "\n\n" + description)

        // replaceExtras drops any extras set earlier, so everything must go into this bundle.
        shareIntent.replaceExtras(extras)
        return shareIntent
    }

    /**
     * Assigning the property goes through setState, so it persists and notifies, unlike writing
     * mState directly.
     */
    var state: Int
        @JvmName("stateValue") get() = mState
        @JvmName("stateValue") set(value) = setState(value)

    fun getState(): Int {
        return mState
    }

    fun getReleaseDate(): Date? {
        return mReleaseDate
    }

    val isEntitled: Boolean @JvmName("entitledValue") get() = mEntitled

    fun isEntitled(): Boolean {
        return mEntitled
    }

    /**
     * The setter maps null to false and uses the notifying setFavorite(Boolean).
     */
    var isFavorite: Boolean?
        @JvmName("favoriteValue") get() = favorite
        @JvmName("favoriteValue") set(value) = setFavorite(value == true)

    fun isFavorite(): Boolean? {
        return favorite
    }

    /**
     * Free means no product identifier, already entitled, and not a subscription-API product.
     */
    fun isFree(): Boolean {
        return TextUtils.isEmpty(productIdentifier) && mEntitled && !mSubscriptionAPIProduct!!
    }

    /**
     * Reads title and description elements at any depth, and the last occurrence wins. On a parse
     * error, values read before the error are kept and the rest stay unchanged.
     */
    internal fun loadDataFromExportXml(exportXml: File) {
        if (!exportXml.exists()) {
            return
        }

        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(exportXml)

            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(inputStream, null)

            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    val tagName = parser.getName()

                    if (tagName.equals("title", ignoreCase = true)) {
                        title = parser.nextText()
                    } else if (tagName.equals("description", ignoreCase = true)) {
                        description = parser.nextText()
                    }
                }
                eventType = parser.next()
            }
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {}

            }
        }
    }

    override fun toString(): String {
        return ("ProductInfo{" + "mTitle='" + title + '\'' + "mPosition='" + position + '\'' + ", mDescription='" + description + '\'' + ", mPrice='" + price + '\'' + ", mPriceMicroUnits=" + priceMicroUnits + ", mCurrencyCode='" + currencyCode + '\'' + ", mProductIdentifier='" + productIdentifier + '\'' + ", mSubscriptionAPIProduct=" + mSubscriptionAPIProduct + ", mId=" + id + ", mType=" + type + ", mEntitled=" + mEntitled + ", mMibId=" + mibId + ", mContentId=" + contentId + ", mContentUrl='" + contentUrl + '\'' + ", mContentType='" + contentType + '\'' + ", mCoverUrl='" + coverUrl + '\'' + ", mImageUrls=" + imageUrls + ", mAvailable=" + mAvailable + ", mDisplayInIssuesGrid=" + mDisplayInIssuesGrid + ", mImageWidth='" + mImageWidth + '\'' + ", mImageHeight='" + mImageHeight + '\'' + ", mReleaseDate=" + mReleaseDate + ", mIssueDirectory='" + issueDirectory + '\'' + ", mTempIssueDirectory='" + tempIssueDirectory + '\'' + ", mImported=" + imported + ", isFavorite=" + favorite + ", mState=" + mState + ", mGuid=" + guid + ", mProductType=" + productType + ", mInteractablePreviewEnable=" + interactablePreviewEnable + ", mVerticalPreviewToIndex=" + verticalPreviewToIndex + ", mReadMibBackwards=" + readMibBackwards + ", mRole='" + role + '\''.toString() + '}'.toString())
    }

    /**
     * Must match the Parcel constructor field for field. Adding a field means writing and reading
     * it at the same position in both. mStatePrefs, listeners and decompress progress are not
     * written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(price)
        dest.writeString(productIdentifier)
        dest.writeLong(id)
        dest.writeInt(type)
        dest.writeByte((if (mEntitled) 1 else 0).toByte())
        dest.writeByte((if (favorite!!) 1 else 0).toByte())
        dest.writeInt(mibId)
        dest.writeInt(contentId)
        dest.writeString(contentUrl)
        dest.writeString(contentType)

        dest.writeString(guid)
        dest.writeString(coverUrl)
        dest.writeList(imageUrls)
        dest.writeByte((if (mAvailable) 1 else 0).toByte())
        dest.writeByte((if (mDisplayInIssuesGrid) 1 else 0).toByte())
        dest.writeString(mImageWidth)
        dest.writeString(mImageHeight)
        // A missing date is written as -1, which the reader turns back into null.
        dest.writeLong(if (mReleaseDate != null) mReleaseDate!!.getTime() else -1)
        dest.writeString(issueDirectory)
        dest.writeString(tempIssueDirectory)
        dest.writeInt(mState)
        dest.writeLong(mProgressBytes)
        dest.writeLong(mTotalBytes)

        dest.writeString(productType)
        dest.writeByte((if (interactablePreviewEnable) 1 else 0).toByte())
        dest.writeInt(verticalPreviewToIndex)
        dest.writeByte((if (readMibBackwards) 1 else 0).toByte())
        dest.writeString(role)
        dest.writeInt(position)
        dest.writeString(currencyCode)
        dest.writeLong(priceMicroUnits)
        dest.writeByte((if (mSubscriptionAPIProduct == true) 1 else 0).toByte())
        dest.writeByte((if (imported) 1 else 0).toByte())
    }

    val isFavoriteValue:Boolean
        get() = favorite!!

    /**
     * Notifies only on an actual change, so repeated identical results from the favourites service
     * cause no extra callbacks.
     */
    fun setFavorite(favorite: Boolean) {
        if (this.favorite != favorite) {
            this.favorite = favorite
            notifyChange()
        }
    }

    /**
     * Stores the value, null included, without notifying listeners.
     */
    fun setFavorite(favoriteStatus: Boolean?) {
        favorite = favoriteStatus
    }

    fun setImported(isImported: Boolean) {
        imported = isImported
    }

    /**
     * Decompress progress is passed only to onDecompressProgress; notifyChange is not called.
     */
    fun setDecompressProgress(progress: Int, total: Int) {
        mDecompressProgress = progress
        mDecompressTotal = total

        for (listener in mListeners) {
            listener.onDecompressProgress(mDecompressProgress, mDecompressTotal)
        }

    }

    fun setDisplayInIssuesGridView(display: Boolean) {
        mDisplayInIssuesGrid = display
    }

    /**
     * The state argument only picks the isProgressive flag, true for
     * STATE_DOWNLOADING_READY_TO_READ. mState is not changed here.
     */
    fun setDownloadProgress(progressBytes: Long, totalBytes: Long, state: Int) {
        mProgressBytes = progressBytes
        mTotalBytes = totalBytes

        for (listener in mListeners) {
            if (state == STATE_DOWNLOADING_READY_TO_READ) {
                listener.onDownloadProgress(mProgressBytes, mTotalBytes, true)
            } else {
                listener.onDownloadProgress(mProgressBytes, mTotalBytes, false)
            }
        }
    }

    /**
     * Only issues (type 0) move between the purchase and download states. For example, entitled
     * true while STATE_READY leaves the state as it is, and subscriptions never change state here.
     */
    fun setEntitled(entitled: Boolean) {
        mEntitled = entitled

        if (type == 0) {
            if (entitled && mState == STATE_READY_TO_PURCHASE) {
                setState(STATE_READY_TO_DOWNLOAD)
            } else if (!entitled && mState == STATE_READY_TO_DOWNLOAD) {
                setState(STATE_READY_TO_PURCHASE)
            }
        }
    }

    fun setReleaseDate(releaseDate: Date) {
        mReleaseDate = releaseDate
    }

    /**
     * Uses the seconds pattern. A parse failure keeps the previous date.
     */
    fun setReleaseDate(releaseDate: String) {
        try {
            val dateFormat = SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.getDefault())
            mReleaseDate = dateFormat.parse(releaseDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    /**
     * Collects preference changes in one editor and applies them once near the end. Every getInt
     * below therefore sees the values as they were before this call. Without preferences the edits
     * are skipped, and the "issue" parameters become the text "null".
     */
    fun setState(newState: Int) {
        Log.d(TAG, "setState() called with: newState = [$newState]")

        val id = id.toString()
        val edit = mStatePrefs?.edit()
        edit?.putInt(id, newState)

        if (newState == STATE_DOWNLOADING) {
            val event = AnalyticsEvent()
            event.mEventDescription = "Issue Download Started"
            // The event reports the stored download id from before this call, or -1. The current
            // mibId is saved only afterwards.
            val issue = mStatePrefs?.getInt(id + DOWNLOAD_MIB_ID, -1).toString()
            event.mParameters["issue"] = issue
            EventBus.getDefault().post(event)
            edit?.putInt(id + DOWNLOAD_MIB_ID, mibId)
        }

        val oldState = mState
        // Remove downloadID and mibID from prefs
        if ((newState == STATE_DECOMPRESSING
                        && (oldState == STATE_DOWNLOADING
                        || oldState == STATE_DOWNLOADING_READY_TO_READ))) {
            edit?.remove(id + DOWNLOAD_ID)
            edit?.remove(id + DOWNLOAD_MIB_ID)

            val event = AnalyticsEvent()
            event.mEventDescription = "Issue Downloaded"
            val issue = mStatePrefs?.getInt(id + DOWNLOAD_MIB_ID, -1).toString()
            if (guid != null) {
                event.mParameters["issue"] = guid
            } else {
                event.mParameters["issue"] = issue
            }
            EventBus.getDefault().post(event)
        } else if (newState == STATE_READY) {
            edit?.remove(id + DOWNLOAD_ID)
            edit?.remove(id + DOWNLOAD_MIB_ID)

            val event = AnalyticsEvent()
            event.mEventDescription = "Issue Downloaded"
            val issue = mStatePrefs?.getInt(id + DOWNLOAD_MIB_ID, -1).toString()
            if (guid != null) {
                event.mParameters["issue"] = guid
            } else {
                event.mParameters["issue"] = issue
            }
            EventBus.getDefault().post(event)
        }

        // A failure during a download posts a failure event, clears the keys and zeroes the byte
        // counters.
        if (newState == STATE_DOWNLOAD_FAILED &&
                (oldState == STATE_DOWNLOADING || oldState == STATE_DOWNLOADING_READY_TO_READ)
        ) {
            val event = AnalyticsEvent()
            event.mEventDescription = "Issue Download Failed"
            val issue = mStatePrefs?.getInt(id + DOWNLOAD_MIB_ID, -1).toString()
            event.mParameters["issue"] = issue
            EventBus.getDefault().post(event)
            edit?.remove(id + DOWNLOAD_ID)
            edit?.remove(id + DOWNLOAD_MIB_ID)

            mProgressBytes = 0
            mTotalBytes = 0
        }

        // Going back to ready-to-download from a download only zeroes the counters. No event is
        // posted and the keys stay.
        if (newState == STATE_READY_TO_DOWNLOAD &&
                (oldState == STATE_DOWNLOADING || oldState == STATE_DOWNLOADING_READY_TO_READ)
        ) {
            mProgressBytes = 0
            mTotalBytes = 0
        }

        edit?.apply()
        // mState changes only after oldState was read and the preferences were applied, and
        // listeners see the new value.
        mState = newState

        notifyChange()
    }

    /**
     * Takes an Int and widens it, so values above Int.MAX_VALUE cannot be set this way.
     */
    fun setPriceMicroUnits(priceMicroUnits: Int) {
        this.priceMicroUnits = priceMicroUnits.toLong()
    }

    fun removeStateUpdateListener(listener: ProductInfoChangedListener) {
        mListeners.remove(listener)
    }

    fun isImported(): Boolean {
        return imported
    }

    fun isSubscriptionApiProduct(): Boolean {
        return mSubscriptionAPIProduct!!
    }

    /**
     * onProductInfoChanged is called by notifyChange, for example after setState, billing info, a
     * preference reload or a changed favourite. The other two callbacks come only from
     * setDownloadProgress and setDecompressProgress.
     */
    interface ProductInfoChangedListener {
        fun onProductInfoChanged()

        fun onDownloadProgress(progressBytes: Long, totalBytes: Long, isProgressive: Boolean)

        fun onDecompressProgress(progress: Int, total: Int)

    }

    companion object {
        /**
         * These values are stored in shared preferences, so changing them would misread saved
         * states.
         */
        val STATE_READY_TO_PURCHASE = 0
        val STATE_READY_TO_DOWNLOAD = 1
        val STATE_DOWNLOADING = 2
        val STATE_DOWNLOADING_READY_TO_READ = 3
        val STATE_READY = 4
        val STATE_DECOMPRESSING = 5
        val STATE_DOWNLOAD_FAILED = 99
        /**
         * Z is a literal in both patterns, so times are read in the default time zone.
         */
        private val DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        private val ISSUE_XML_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm'Z'"
        private val THUMBNAIL_SUFFIX_JPG = "_stwt_00.jpg"
        private val THUMBNAIL_SUFFIX_PNG = "_stwt_00.png"
        /**
         * Suffixes appended to the id for preference keys. Id 42 uses "42" for the state,
         * "42_MibId" and "42_downloadID".
         */
        val DOWNLOAD_ID = "_downloadID"
        val DOWNLOAD_MIB_ID = "_MibId"
        private val TAG = "ProductInfo"

        @JvmField
        val CREATOR: Parcelable.Creator<ProductInfo> = object : Parcelable.Creator<ProductInfo> {
            override fun createFromParcel(parcel: Parcel): ProductInfo {
                return ProductInfo(parcel)
            }

            override fun newArray(size: Int): Array<ProductInfo?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Uses BillingProduct's mapping first. Only when that gives -1 are the exact,
         * case-sensitive strings "issue" → 0 and "subscription" → 1 tried. Any other string stays
         * -1.
         */
        fun getTypeFromString(type: String?): Int {
            // Checks if issue or subscription
            var billingType = BillingProduct.getBillingTypeFromString(type)

            if (billingType == -1 && type != null) {
                if (type == "issue") {
                    billingType = 0
                } else if (type == "subscription") {
                    billingType = 1
                }
            }

            return billingType
        }
    }
}
