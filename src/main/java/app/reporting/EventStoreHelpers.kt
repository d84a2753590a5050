/*
 * Singleton used as an event-store function that passes a throwable to SQLiteEventStore.d, plus
 * helpers for building error text, reading a resource string with a non-null check, forwarding a
 * log line, and appending four strings in order. @JvmStatic lets Java call the helpers as static
 * methods of the class, and no state is held between calls.
 */
package app.reporting

import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore
import com.google.android.gms.measurement.internal.zzgk
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity
import java.security.GeneralSecurityException
import kotlin.jvm.internal.Intrinsics

object EventStoreHelpers : SQLiteEventStore.Function<Any?, Any?> {
    override fun apply(arg: Any?): Any? {
        // The cast accepts null but throws ClassCastException for any argument that is not a
        // Throwable.
        return SQLiteEventStore.d(arg as Throwable?)
    }

    @JvmStatic
    fun appendErrorMessage(e: GeneralSecurityException, builder: StringBuilder): String {
        // A null message is appended as the text "null".
        builder.append(e.message)
        return builder.toString()
    }

    @JvmStatic
    fun getCheckedString(context: WhiteLabelActivity, resId: Int, message: String): String {
        val string = context.resources.getString(resId)
        // message names the expression in the NullPointerException thrown if the lookup returns
        // null.
        Intrinsics.checkNotNullExpressionValue(string, message)
        return string
    }

    @JvmStatic
    infix fun zzgk.logError(log: String) {
        this.zzay().zzk().zza(log)
    }

    @JvmStatic
    fun StringBuilder.appendAll(
        first: String,
        second: String,
        third: String,
        fourth: String
    ) {
        // The parts are appended in argument order, with no separators between them.
        this.append(first)
        this.append(second)
        this.append(third)
        this.append(fourth)
    }
}
