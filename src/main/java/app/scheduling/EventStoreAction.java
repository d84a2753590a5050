/*
 * One object serves two callback interfaces, and which one is called decides what its three Object
 * fields mean. As a SQLiteEventStore function, apply treats them as a store, a transport name and
 * a backend name, and passes them with the given database to SQLiteEventStore.u. As a critical
 * section, execute treats them as a scheduler, a transport context and an event for
 * DefaultScheduler.b.
 */
package app.scheduling;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class EventStoreAction implements SynchronizationGuard.CriticalSection, SQLiteEventStore.Function {
    public final Object target;
    public final Object first;
    public final Object second;

    public EventStoreAction(Object target, Object first, Object second) {
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object apply(Object object) {
        // Only one of apply and execute fits a given instance; calling the other fails on these
        // casts with ClassCastException.
        SQLiteEventStore store = (SQLiteEventStore) this.target;
        String transportName = (String) this.first;
        String backendName = (String) this.second;

        SQLiteDatabase db = (SQLiteDatabase) object;

        return SQLiteEventStore.u(store, transportName, backendName, db);
    }

    @Override
    public final Object execute() {
        DefaultScheduler scheduler = (DefaultScheduler) this.target;
        TransportContext context = (TransportContext) this.first;
        EventInternal event = (EventInternal) this.second;

        return DefaultScheduler.b(scheduler, context, event);
    }
}
