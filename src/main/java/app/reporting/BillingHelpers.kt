/*
 * Unrelated helpers: unsigned addition, building a billing result from a code and debug message,
 * indexing from the end of a list, and creating an empty map on a checked Context receiver.
 */
package app.reporting

import android.content.Context
import com.android.billingclient.api.BillingResult
import kotlin.jvm.internal.Intrinsics

/**
 * A negative y wraps as two's complement, so 5u.plus(-1) gives 4u.
 */
fun UInt.plus(y: Int) = this + y.toUInt()

fun newBillingResult(code: Int, message: String): BillingResult {
    return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()
}

/**
 * n counts from the end: n=1 gives the last element, and any n outside 1..size throws
 * IndexOutOfBoundsException.
 */
fun <T> getFromEnd(list: List<T>, n: Int): T? {
    return list[list.size - n]
}

fun Context.newLinkedHashMap(s: String): LinkedHashMap<String, String> {
    Intrinsics.checkNotNullParameter(this, s)
    val linkedHashMap = LinkedHashMap<String, String>()
    return linkedHashMap
}
