package com.alvavex.fulfillmentkit.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import androidx.annotation.StringDef
import androidx.core.content.ContextCompat
import okhttp3.Cache
import java.io.IOException
import java.util.Locale
import java.util.UUID

object FulfillmentKitUtil {

    const val MARKET_GOOGLE_PLAY = "GooglePlay"
    const val MARKET_AMAZON = "Amazon"
    const val MARKET_GENERIC = "Android"

    @Retention(AnnotationRetention.SOURCE)
    @StringDef(MARKET_GOOGLE_PLAY, MARKET_AMAZON, MARKET_GENERIC)
    annotation class Market

    /**
     * Replaces `<id>` in imageUrlTemplate with the provided id, replaces `<width>` in imageUrlTemplate with the
     * width for the requested size and removes `<height>`.
     *
     * @param imageUrlTemplate A URL to an image that the image's id and width will be filled in. The URL should be in
     * the format: http://example.com/coverImage/id/<id>?width=<width>&height=&quality=medium&presentationId=<id>&presentationZoom=100
     * @param id The id of the image.
     * @param small True for a small cover image; false for a big cover image.
     * @return The URL to the cover image.
     */
    fun generateCoverImageUrl(imageUrlTemplate: String, id: Long, small: Boolean): String {
        return imageUrlTemplate
            .replace("<id>", id.toString())
            .replace("<width>", if (small) "344" else "600")
            .replace("<height>", "")
    }

    /**
     * @param iterable The list of items to be used for generating a comma separated string of elements.
     * @return A comma separated string built from the elements of iterable.
     */
    fun getCommaSeparatedList(iterable: Iterable<*>): String {
        // An empty input returns "" here, because the trailing-comma removal below would otherwise
        // fail on an empty builder.
        if (!iterable.iterator().hasNext()) {
            return ""
        }

        val stringBuilder = StringBuilder()
        iterable.forEach { stringBuilder.append(it).append(',') }
        // Drops the single trailing comma, so [1, 2, 3] gives "1,2,3" and null elements become
        // "null".
        stringBuilder.deleteCharAt(stringBuilder.length - 1)

        return stringBuilder.toString()
    }

    /**
     * @param arr The list of items in an array to be used for generating a comma separated string of
     * elements.
     * @return A comma separated string built from the elements of arr.
     */
    fun getCommaSeparatedList(arr: Array<out Any?>): String {
        if (arr.isEmpty()) {
            return ""
        }

        val stringBuilder = StringBuilder()
        arr.forEach { stringBuilder.append(it).append(',') }
        stringBuilder.deleteCharAt(stringBuilder.length - 1)

        return stringBuilder.toString()
    }

    /**
     * Falls back from the telephony id to ANDROID_ID and then to the Base64 of the Wi-Fi MAC, and
     * hashes the result into a name-based UUID so the raw identifier is not returned.
     */
    fun getDeviceId(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        var deviceId: String? = null
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED) {
            // The telephony id is read only below Android 10 and when READ_PHONE_STATE is granted;
            // otherwise this source is skipped.
            @SuppressLint("HardwareIds") deviceId = telephonyManager.deviceId
        }

        // An empty telephony id counts as missing, so the ANDROID_ID fallback still applies.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }

        val macAddress = wifiManager.connectionInfo.macAddress
        // This fallback applies only to null; an empty ANDROID_ID reaches the check below and
        // throws.
        if (deviceId == null) {
            deviceId = String(Base64.encode(macAddress.toByteArray(), Base64.DEFAULT))
        }

        // The same input string always yields the same UUID, so the id stays stable across calls.
        if (deviceId.isNotEmpty()) {
            return UUID.nameUUIDFromBytes(deviceId.toByteArray()).toString()
        }

        throw IllegalStateException("Unable to get device id")
    }

    /**
     * @param context The Android context.
     * @param brandId The brand id.
     * @param apiKey The API key.
     * @param versionName The version name.
     * @param versionCode The version code.
     * @param deviceId The device id to be used for generating the user agent.
     * @param market The target market being used for distributing the app.
     * @return The formatted user agent that will be sent in all requests.
     */
    fun getUserAgent(
        context: Context,
        brandId: String,
        apiKey: String,
        versionName: String,
        versionCode: Int,
        deviceId: String,
        @Market market: String
    ): String {
        val locale = Locale.getDefault().toString()

        val metrics = context.resources.displayMetrics
        // Produces e.g. "1080x1920 420ppi"; xdpi is truncated, not rounded.
        val resolution = StringBuilder().append(metrics.widthPixels).append('x').append(metrics.heightPixels).append(' ')
            .append(metrics.xdpi.toInt()).append("ppi").toString()

        val stringBuilder = StringBuilder()
        // Shape: "brand version (market WxH Nppi; Android release; locale; brand; code; deviceId;
        // apiKey)". The field order inside the parentheses is positional, so reordering changes
        // the header format.
        stringBuilder.append(brandId)
            .append(' ')
            .append(versionName)
            .append(" (")
            .append(market)
            .append(' ')
            .append(resolution)
            .append("; ")
            .append(MARKET_GENERIC)
            .append(' ')
            .append(Build.VERSION.RELEASE).append("; ").append(locale).append("; ")
            .append(brandId).append("; ").append(versionCode).append("; ")
            .append(deviceId).append("; ").append(apiKey)
            .append(')')

        return stringBuilder.toString()
    }

    /**
     * Gets rid of all cache entries matching the provided regex.
     *
     * @param cache The cache to clear data from.
     * @param regularExpression The regex to delete URLs matching the regex.
     */
    fun removeDataFromHttpCache(cache: Cache, regularExpression: String) {
        try {
            // Removal goes through the iterator returned by urls(), so matching entries are
            // deleted while iterating.
            cache.urls().let { iterator ->
                while (iterator.hasNext()) {
                    // matches() requires the whole URL to match, not a substring. The Regex is
                    // rebuilt for every entry.
                    if (iterator.next().matches(Regex(regularExpression))) {
                        iterator.remove()
                    }
                }
            }
        } catch (ex: IOException) {
            // Failures are only logged, so callers get no signal that entries may remain.
            Log.e("", "Unable to remove data from cache", ex)
        }

    }
}
