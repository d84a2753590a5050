/*
 * A queued event with a type, date and string data, identified by its id alone. Two items with the
 * same id count as one in sets even if their type or data differ, and a null id makes equals and
 * hashCode throw.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;
import java.util.Map;

/** An event waiting to be uploaded to the server. Equal when the local ids are equal. */
public final class SyncItem {
    private final String id;
    private final String type;
    private final Date date;
    private final Map<String, String> data;

    public SyncItem(String id, String type, Date date, Map<String, String> data) {
        this.id = id;
        this.type = type;
        this.date = date;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SyncItem && id.equals(((SyncItem) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
