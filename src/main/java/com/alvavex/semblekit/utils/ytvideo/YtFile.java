/*
 * Immutable description of one stream, stored by YouTubeExtractor in its SparseArray under the
 * same itag.
 */
package com.alvavex.semblekit.utils.ytvideo;

/**
 * One stream of a YouTube video: its format tag (itag, e.g. 22 = MP4 720p with audio) and URL.
 */
public class YtFile {
    private final int itag;
    private final String url;
    private final String mimeType;

    /**
     * url is never null as the extractor builds it; mimeType may be null.
     */
    public YtFile(int itag, String url, String mimeType) {
        this.itag = itag;
        this.url = url;
        this.mimeType = mimeType;
    }

    public int getItag() {
        return itag;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }
}
