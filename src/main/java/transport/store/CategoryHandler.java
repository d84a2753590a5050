/*
 * Adapts one source object to two callbacks. a() casts it to SchemaManager and returns its
 * writable database. call() passes it and the Category argument to
 * IssuePreviewFragment.handleCategory. Each method needs source to be of its own type.
 */
package transport.store;

import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager;
import com.alvavex.fulfillmentkit.model.Category;
import com.alvavex.svenbenny.whitelabelapplication.fragments.IssuePreviewFragment;

import rx.functions.Action1;

public final class CategoryHandler
    implements SQLiteEventStore.c_2, Action1 {

  public final Object source;

  public CategoryHandler(Object source) {
    this.source = source;
  }

  @Override
  public Object a() {
    return ((SchemaManager) source).getWritableDatabase();
  }

  @Override
  public void call(Object p1) {
    IssuePreviewFragment.handleCategory((IssuePreviewFragment) source, (Category) p1);
  }

}
