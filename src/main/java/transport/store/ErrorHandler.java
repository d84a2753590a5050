/*
 * Stateless adapter offered as two shared instances. apply() hands a Throwable to
 * SQLiteEventStore.a and returns its result. call() hands a Throwable to
 * IssuePreviewFragment.logCategoriesError.
 */
package transport.store;

import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment;

import rx.functions.Action1;

public final class ErrorHandler
    implements SQLiteEventStore.a_2, Action1 {

  public static final ErrorHandler THROWABLE_MAPPER = new ErrorHandler();
  public static final ErrorHandler ERROR_CONSUMER = new ErrorHandler();

  @Override
  public Object apply(Object input) {
    return SQLiteEventStore.a((Throwable) input);
  }

  @Override
  public void call(Object p1) {
    IssuePreviewFragment.logCategoriesError((Throwable) p1);
  }

}
