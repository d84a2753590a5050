/*
 * Passes text down a three-call chain on the given zzgk object.
 */
package app.reporting;

import com.google.android.gms.measurement.internal.zzgk;

public final class AnalyticsLogHelper {
    public static void logDebug(zzgk aLogger, String text) {
        aLogger.zzay().zzd().zza(text);
    }
}
