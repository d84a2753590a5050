/*
 * Holds one banner as Gson reads it, through BannerTypeAdapter.
 */
package com.alvavex.fulfillmentkit.model;

/** A library banner: the URL of its image. */
public class Banner {
    public String image;
}
