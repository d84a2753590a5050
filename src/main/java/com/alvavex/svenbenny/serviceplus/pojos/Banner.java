/*
 * Holds the one value a banner carries; BannerTypeAdapter fills it from either of its JSON forms.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

/** A library banner: the URL of its image. */
public class Banner {
    public String image;
}
