/*
 * Resolves a link or id to a video id, downloads the watch page on a new background thread, cuts
 * the player-response JSON out of it with a regex, and builds from it YtFile entries keyed by itag
 * (from streamingData) and a VideoMeta (from videoDetails). Both results, either of which may be
 * null, are then posted once to the main looper. Each call runs on its own thread, so callbacks of
 * overlapping calls may arrive in any order.
 */
package com.alvavex.semblekit.utils.ytvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the playable streams of a YouTube video: reads the player response of its watch page in
 * the background and hands the streams, keyed by itag, to onExtractionComplete on the main thread
 * (null when the page could not be read).
 */
public abstract class YouTubeExtractor {
    private static final String TAG = "YouTubeExtractor";
    /**
     * Group 1 is the 11 word characters or hyphens after youtu.be/, v=, /embed/ or /v/; e.g.
     * "watch?v=abcdefghijk&t=5" gives abcdefghijk.
     */
    private static final Pattern ID = Pattern.compile("(?:youtu\\.be/|v=|/embed/|/v/)([\\w-]{11})");
    /**
     * The lazy match ends at the first "};" on the same line; if that cut is not valid JSON,
     * parsing throws into the catch in extract.
     */
    private static final Pattern PLAYER_RESPONSE = Pattern.compile("ytInitialPlayerResponse\\s*=\\s*(\\{.+?\\});");

    private final Handler mHandler;

    public YouTubeExtractor(Context context) {
        mHandler = new Handler(Looper.getMainLooper());
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    /**
     * @param youtubeLink a watch, short or embed link, or the bare video id
     * @param parseDashManifest also list the adaptive (video-only and audio-only) streams
     * @param includeWebM keep WebM streams
     */
    public void extract(final String youtubeLink, final boolean parseDashManifest, final boolean includeWebM) {
        new Thread(() -> {
            SparseArray<YtFile> files = null;
            VideoMeta meta = null;
            try {
                Matcher m = ID.matcher(youtubeLink);
                // Without a match the whole input is used as the id.
                String id = m.find() ? m.group(1) : youtubeLink;
                // A network or HTTP error from read ends in the catch with both results still
                // null.
                Matcher p = PLAYER_RESPONSE.matcher(read("https://www.youtube.com/watch?v=" + id));
                if (p.find()) {
                    JsonObject response = JsonParser.parseString(p.group(1)).getAsJsonObject();
                    JsonObject details = response.getAsJsonObject("videoDetails");
                    if (details != null) {
                        meta = new VideoMeta(id, str(details, "title"), str(details, "author"),
                                details.has("lengthSeconds") ? details.get("lengthSeconds").getAsLong() : 0);
                    }
                    // From here files is non-null: empty means the page offered no usable stream,
                    // and a later exception still hands over the entries added so far.
                    files = new SparseArray<>();
                    JsonObject streaming = response.getAsJsonObject("streamingData");
                    if (streaming != null) {
                        add(files, streaming.getAsJsonArray("formats"), includeWebM);
                        if (parseDashManifest) {
                            // put overwrites, so an adaptive entry that shares a muxed entry's
                            // itag replaces it.
                            add(files, streaming.getAsJsonArray("adaptiveFormats"), includeWebM);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "extract: " + youtubeLink, e);
            }
            final SparseArray<YtFile> result = files;
            final VideoMeta resultMeta = meta;
            // The callback runs on the main thread, whichever thread created the extractor.
            mHandler.post(() -> onExtractionComplete(result, resultMeta));
        }).start();
    }

    private static void add(SparseArray<YtFile> files, JsonArray formats, boolean includeWebM) {
        if (formats == null) return;
        for (JsonElement e : formats) {
            JsonObject f = e.getAsJsonObject();
            String url = str(f, "url");
            String mime = str(f, "mimeType");
            // Entries without url are skipped; with includeWebM false only mimeTypes mentioning
            // webm are dropped, so a missing mimeType is kept.
            if (url == null || (!includeWebM && mime != null && mime.contains("webm"))) continue;
            // A missing itag throws, which ends the whole extraction through the catch in extract.
            int itag = f.get("itag").getAsInt();
            files.put(itag, new YtFile(itag, url, mime));
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key and a JSON null both give null.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String read(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
