/*
 * Singleton of helpers: a placeholder that throws through the coroutines noImpl call, string
 * building from an exception or a class name, range-end arithmetic, and appending an app-specific
 * external files path.
 */
package app.util

import androidx.fragment.app.FragmentActivity

object AppUtils {

// noImpl() always throws, so the returned exception is never reached
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_FUNCTION_RETURN_TYPE")
fun noImplementation(): KotlinNothingValueException {
    kotlinx.coroutines.flow.noImpl()
    return KotlinNothingValueException()
}

fun describeError(s: String, e: Exception): String {
    return s + e
}

operator fun IntRange.plus(i: Int): Int {
    // Only the end is used, so (1..5) + 2 gives 7.
    return endInclusive + i
}

fun Any.plus(builder: StringBuilder): String {
    // The runtime class name is appended, so "Type: " plus a String receiver gives "Type:
    // java.lang.String".
    builder.append(this.javaClass.name)
    return builder.toString()
}

fun appendExternalFilesPath(activity: FragmentActivity, s: String, builder: StringBuilder) {
    // The !! throws NullPointerException when getExternalFilesDir returns null, as it does when
    // shared storage is unavailable.
    builder.append(activity.getExternalFilesDir(s)!!.absolutePath)
}
}
