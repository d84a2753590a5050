/*
 * Schema migration that adds a TEXT payload_encoding column to the events table; existing rows
 * hold NULL in it, since no default is given.
 */
package transport.store;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager;

public final class AddEventPayloadEncodingMigration implements SchemaManager.Migration {
  public static final AddEventPayloadEncodingMigration INSTANCE = new AddEventPayloadEncodingMigration();

  @Override
  public void upgrade(SQLiteDatabase db) {
    db.execSQL("ALTER TABLE events ADD COLUMN payload_encoding TEXT");
  }
}
