/*
 * Schema migration that adds a nullable extras BLOB column to transport_contexts and replaces the
 * unique backend/priority index with one over backend, priority and extras.
 */
package transport.store;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager;

/** Adds extras column and updates index to include extras. */
public final class AddContextExtrasMigration implements SchemaManager.Migration {
  public static final AddContextExtrasMigration INSTANCE = new AddContextExtrasMigration();

  @Override
  public void upgrade(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE transport_contexts ADD COLUMN extras BLOB");
    db.execSQL(
        "CREATE UNIQUE INDEX contexts_backend_priority_extras on transport_contexts(backend_name,"
            + " priority, extras)");
    // The old index is dropped only after its replacement has been created.
    db.execSQL("DROP INDEX contexts_backend_priority");
  }
}
