/*
 * Database callback that, given an SQLiteDatabase, calls SQLiteEventStore.q with a fixed query
 * over log_event_dropped and the store, map and ClientMetrics builder captured at construction.
 * The query reads log source, reason and dropped count. apply() returns whatever q returns.
 */
package transport.store;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;

import java.util.Map;

public final class EventDropCountQuery implements SQLiteEventStore.a_2 {

  public final SQLiteEventStore eventStore;
  public final Map counts;
  public final ClientMetrics.Builder metricsBuilder;

  public EventDropCountQuery(
      SQLiteEventStore eventStore,
      Map counts,
      ClientMetrics.Builder metricsBuilder) {
    this.eventStore = eventStore;
    this.counts = counts;
    this.metricsBuilder = metricsBuilder;
  }

  @Override
  public Object apply(Object input) {
    return SQLiteEventStore.q(eventStore,
        "SELECT log_source, reason, events_dropped_count FROM log_event_dropped", counts,
        metricsBuilder, (SQLiteDatabase) input);
  }

}
