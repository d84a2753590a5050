/*
 * Helpers that append an exception's text to a builder, concatenate nullable parts, forward a log
 * line, and compare a resource string.
 */
package app.reporting

import com.google.android.gms.measurement.internal.zzgk
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import org.bouncycastle.asn1.ASN1ObjectIdentifier

fun appendExceptionString(ex: Exception, builder: StringBuilder): String {
    builder.append(ex.toString())
    return builder.toString()
}

/**
 * Null parts print as "null", so null, null, "x" yields "nullnullx".
 */
fun String?.plus(h: ASN1ObjectIdentifier?, suffix: String?): String {
    return this + h + suffix
}

infix fun zzgk.logInfo(log: String) {
    this.zzay().zzj().zza(log)
}

/**
 * The comparison is by content, so the result is true only when the resource text equals message
 * exactly.
 */
fun WhiteLabelActivity.resourceEquals(resId: Int, message: String): Boolean {
    return this.resources.getString(resId) == message
}
