/*
 * A mutable bean whose fields start at download 0 and id -1 until the setters run; each getter
 * returns its public field as it stands.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Download state of the product with this id: 1 while downloading, 2 once ready.
 */
public class DownloadFeaturedContentEvent {
    public int download = 0;
    public long id = -1;

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
