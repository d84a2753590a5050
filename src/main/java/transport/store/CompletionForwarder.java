/*
 * Adapts one target object to two callbacks. apply() passes it with a Cursor to SQLiteEventStore.m
 * and returns the result. onComplete() passes it, cast to an Intent, with the finished Task to
 * WhiteLabelActivity.handleTaskComplete.
 */
package transport.store;

import android.content.Intent;
import android.database.Cursor;

import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.alvavex.svenbenny.whitelabelapplication.WhiteLabelActivity;

public final class CompletionForwarder
    implements SQLiteEventStore.a_2, OnCompleteListener {

  public final Object target;

  public CompletionForwarder(Object target) {
    this.target = target;
  }

  @Override
  public Object apply(Object input) {
    return SQLiteEventStore.m((SQLiteEventStore) target, (Cursor) input);
  }

  @Override
  public void onComplete(Task task) {
    WhiteLabelActivity.handleTaskComplete((Intent) target, task);
  }

}
