/*
 * isInAppCooldown forwards to isInCooldown.
 */
package cooldown;

import com.calravik.retail.android.internal.service.AppSettings;
import com.calravik.retail.android.internal.service.Clock;

/** Whether the last sent notification is less than the given seconds ago. */
public final class CooldownChecker {
    public static boolean isInCooldown(AppSettings settings, Clock clock, int seconds) {
        long lastSent = settings.getLastSentTime().getOrElse(0L);
        // Example: last sent at 10000 ms with 30 seconds and now at 25000 gives 40000 > 25000, so
        // in cooldown. Zero seconds or no recorded time never gives a cooldown.
        return seconds > 0 && lastSent > 0 && lastSent + seconds * 1000L > clock.now().getTime();
    }

    public static boolean isInAppCooldown(AppSettings settings, Clock clock, int appCooldown) {
        return isInCooldown(settings, clock, appCooldown);
    }
}
