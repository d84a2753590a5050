/*
 * Immutable record of one video's id, title, author and length, built once and handed with the
 * streams to onExtractionComplete.
 */
package com.alvavex.semblekit.utils.ytvideo;

/**
 * Details of a YouTube video read along with its streams.
 */
public class VideoMeta {
    private final String videoId;
    private final String title;
    private final String author;
    private final long videoLength;

    /**
     * YouTubeExtractor fills this from the player response's videoDetails: title or author is null
     * when missing, and videoLength is 0 when lengthSeconds is absent.
     */
    public VideoMeta(String videoId, String title, String author, long videoLength) {
        this.videoId = videoId;
        this.title = title;
        this.author = author;
        this.videoLength = videoLength;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    /** @return length in seconds */
    public long getVideoLength() {
        return videoLength;
    }
}
