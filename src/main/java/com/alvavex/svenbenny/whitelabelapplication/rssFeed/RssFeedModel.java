/*
 * A plain holder whose four public fields the constructor sets in title, description, link, image
 * order. None is checked, so any of them may be null.
 */
package com.alvavex.svenbenny.whitelabelapplication.rssFeed;

/**
 * One story of the RSS feed: its title, description, link and image (null when it has none).
 */
public class RssFeedModel {
    public String title;
    public String description;
    public String link;
    public String feedImage;

    public RssFeedModel(String title, String description, String link, String feedImage) {
        this.title = title;
        this.description = description;
        this.link = link;
        this.feedImage = feedImage;
    }
}
