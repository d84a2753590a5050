/*
 * Tracks the running SDK version as an event only when it differs from the version last stored in
 * AppSettings, and then stores the new one. report() can be called on every start, because it does
 * nothing while the stored version matches.
 */
package com.calravik.retail.android.internal.engine;

import com.calravik.retail.android.internal.service.AlarmScheduler;
import com.calravik.retail.android.internal.service.AppSettings;
import com.calravik.retail.android.internal.service.Clock;
import com.calravik.retail.android.internal.service.EventTracker;
import com.calravik.retail.android.internal.service.SessionProvider;
import com.calravik.retail.android.internal.service.SyncService;

import java.util.HashMap;
import java.util.Map;

/** Queues a "sdk_version" event, uploaded with the next sync, whenever the SDK version changed. */
public final class VersionReporter {
    private final EventTracker eventTracker;
    private final AppSettings settings;
    private final SessionProvider sessionProvider;
    private final Clock clock;
    private final String version;

    public VersionReporter(EventTracker eventTracker, SyncService syncService, AlarmScheduler alarmScheduler, AppSettings settings,
            SessionProvider sessionProvider, Clock clock, String version) {
        this.eventTracker = eventTracker;
        this.settings = settings;
        this.sessionProvider = sessionProvider;
        this.clock = clock;
        this.version = version;
    }

    public void report() {
        // A version never stored reads as Absent and getOrElse supplies a fallback, so on a first
        // run with a nonempty version the comparison fails and the event is tracked.
        if (!version.equals(settings.getReportedVersion().getOrElse(""))) {
            Map<String, String> extra = new HashMap<String, String>(1);
            extra.put("version", version);
            eventTracker.track(sessionProvider.getId(), "sdk_version", clock.now(), extra);
            // The version is stored only after track returns, so if track throws, the next
            // report() tries again.
            settings.setReportedVersion(version);
        }
    }
}
