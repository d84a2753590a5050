/*
 * Singleton of string helpers: length after null checks, concatenation of nullable strings,
 * numbers and files, and reading a boolean resource. Null strings become the text "null" instead
 * of failing, except in lengthChecked and getBooleanResource.
 */
package app.text

import android.content.Context
import java.io.File
import kotlin.jvm.internal.Intrinsics

object StringHelpers {

fun CharSequence.lengthChecked(first: String, second: (Any?) -> Any?, attempt: String): Int {
    // first and attempt are the messages of the exceptions raised when the receiver or second is
    // null; second is only checked, never called.
    Intrinsics.checkNotNullParameter(this, first)
    Intrinsics.checkNotNullParameter(second, attempt)
    return this.length
}

fun lengthPlus(s: String?, i: Int): Int {
    // A null s counts as "null", so lengthPlus(null, 2) is 6.
    return s.toString().length + i
}

fun stringOf(s: String?): String {
    return "" + s
}

fun String?.concatLong(l: Long, suffix: String?): String {
    return this + l + suffix
}

infix fun String?.concatFile(f: File?): String {
    return this + f
}

fun StringBuilder.appendStringAndChar(s: String, c: Char): String {
    this.append(s)
    this.append(c)
    return this.toString()
}

/**
 * context!! throws NullPointerException when context is null.
 */
fun getBooleanResource(context: Context?, r: Int) = context!!.resources.getBoolean(r)
}
