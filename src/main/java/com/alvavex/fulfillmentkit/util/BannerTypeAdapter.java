/*
 * Converts Banner to and from JSON for Gson. Reading accepts either shape, while writing always
 * produces the object shape. A banner written by this adapter therefore reads back to the same
 * image.
 */
package com.alvavex.fulfillmentkit.util;

import com.alvavex.fulfillmentkit.model.Banner;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a banner given either as a plain image URL string or as an object with an "image" member;
 * writes the object form.
 */
public class BannerTypeAdapter extends TypeAdapter<Banner> {
    @Override
    public void write(JsonWriter out, Banner banner) throws IOException {
        out.beginObject().name("image").value(banner.image).endObject();
    }

    @Override
    public Banner read(JsonReader in) throws IOException {
        Banner banner = new Banner();
        // Bare string form: the whole value is the image URL.
        if (in.peek() == JsonToken.STRING) {
            banner.image = in.nextString();
            return banner;
        }
        in.beginObject();
        while (in.hasNext()) {
            // Unknown members are skipped, and so is an "image" that is not a string, such as a
            // JSON null. In that case image stays null.
            if ("image".equals(in.nextName()) && in.peek() == JsonToken.STRING) {
                banner.image = in.nextString();
            } else {
                in.skipValue();
            }
        }
        in.endObject();
        return banner;
    }
}
