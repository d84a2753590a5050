/*
 * Holds a list of download requests and converts it to and from JSON shaped as {"queue":[...]},
 * with one object per request. DownloadData carries the settings for a single metadata or vertical
 * download, and its JSON constructor reads back what its toJson writes. Downloads.toJson and the
 * string constructor serialize and parse the whole list. toString writes the same shape by hand
 * and, unlike toJson, handles a null queue.
 */
package com.alvavex.svenbenny.mibkit.services.download;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Downloads {
    public static class DownloadData {

        /**
         * Codes for the type field. They have the same values as DownloadNotifier's metadata and
         * vertical codes.
         */
        public static final int TYPE_METADATA = 0;
        public static final int TYPE_VERTICAL = 1;
        public int type;
        public String url;
        public String user_agent;
        public String download_directory;
        public String vertical;
        public long priority;
        public boolean preview_enabled;
        public boolean product_preview_enabled;
        public boolean is_product_entitled;
        public int product_preview_index;


        /**
         * org.json drops a key whose value is null. A null url or download_directory is therefore
         * left out, and the JSON constructor throws when reading it back; a null user_agent or
         * vertical reads back as optString's default.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("type", type)
                    .put("url", url)
                    .put("user_agent", user_agent)
                    .put("download_directory", download_directory)
                    .put("vertical", vertical)
                    .put("priority", priority)
                    .put("preview_enabled", preview_enabled)
                    .put("product_preview_enabled", product_preview_enabled)
                    .put("is_product_entitled", is_product_entitled)
                    .put("product_preview_index", product_preview_index)
                    ;
        }

        @Override
        public String toString() {
            return (new StringBuilder())
                    .append("{\"type\":")
                    .append(type)
                    .append(",\"url\":\"")
                    .append(url)
                    .append("\",\"user_agent\":\"")
                    .append(user_agent)
                    .append("\",\"download_directory\":\"")
                    .append(download_directory)
                    .append("\",\"vertical\":\"")
                    .append(vertical)
                    .append("\",\"priority\":")
                    .append(priority)
                    .append(",\"preview_enabled\":")
                    .append(preview_enabled)
                    .append(",\"product_preview_enabled\":")
                    .append(product_preview_enabled)
                    .append(",\"is_product_entitled\":")
                    .append(is_product_entitled)
                    .append(",\"product_preview_index\":")
                    .append(product_preview_index)
                    .append("}")
                    .toString();
        }

        public DownloadData() {
        }

        /**
         * Every field except user_agent and vertical is required, and a missing or wrongly typed
         * one throws JSONException.
         */
        public DownloadData(JSONObject jsonobject) throws JSONException {
            type = jsonobject.getInt("type");
            url = jsonobject.getString("url");
            user_agent = jsonobject.optString("user_agent");
            download_directory = jsonobject.getString("download_directory");
            vertical = jsonobject.optString("vertical");
            priority = jsonobject.getLong("priority");
            preview_enabled =jsonobject.getBoolean("preview_enabled");
            product_preview_enabled = jsonobject.getBoolean("product_preview_enabled");
            is_product_entitled =jsonobject.getBoolean("is_product_entitled");
            product_preview_index = jsonobject.getInt("product_preview_index");
        }
    }


    /**
     * A queue must be set first: after the no-argument constructor it stays null until setQueue,
     * and iterating it would throw NullPointerException.
     */
    public JSONObject toJson() throws JSONException {
        JSONArray jsontemp = new JSONArray();
        DownloadData downloaddata;
        // The update clause adds each item after the body has fetched it, so the array keeps the
        // list order.
        for(Iterator iterator = queue.iterator(); iterator.hasNext(); jsontemp.put(downloaddata.toJson()))
        {
            downloaddata = (DownloadData)iterator.next();
        }

        return (new JSONObject()).put("queue", jsontemp);
    }


    public String toString() {
        if(queue == null) {
            return "{\"queue\":null}";
        } else {
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append("{\"queue\":[");
            int i = 0;
            // A comma goes before every item except the first. Two items a and b give
            // {"queue":[a,b]}, and an empty list gives {"queue":[]}.
            do
            {
                if(i >= queue.size())
                {
                    stringbuilder.append("]}");
                    return stringbuilder.toString();
                }
                if(i > 0)
                {
                    stringbuilder.append(",");
                }
                stringbuilder.append(((DownloadData)queue.get(i)).toString());
                i++;
            } while(true);
        }
    }

    /**
     * The text must hold a "queue" array. If the array is missing or any item is invalid,
     * JSONException is thrown and no object is returned.
     */
    public Downloads(String json) throws JSONException {
        JSONArray array = (new JSONObject(json)).getJSONArray("queue");
        queue = new ArrayList();
        for(int i = 0; i < array.length(); i++) {
            queue.add(new DownloadData(array.getJSONObject(i)));
        }

    }

    public List<DownloadData> getQueue() {
        return queue;
    }

    public void setQueue(List<DownloadData> value) {
        // Keeps the given list itself, so later changes to that list show up in toJson and
        // toString.
        queue = value;
    }

    private List<DownloadData> queue;

    public Downloads() {
    }
}
