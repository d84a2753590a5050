/*
 * Builds a Tags from either JSON shape. Every entry is trimmed of surrounding spaces.
 */
package com.alvavex.semblekit.model.deserializer;

import com.alvavex.semblekit.model.Tags;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads tags given as an array of strings or as one comma separated string.
 */
public class TagsDeserializer implements JsonDeserializer<Tags> {
    @Override
    public Tags deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        List<String> tags = new ArrayList<>();
        if (json.isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray()) {
                // Each element must be a string or number; getAsString throws on objects and
                // arrays.
                tags.add(e.getAsString().trim());
            }
        } else {
            // " news, sport" gives ["news", "sport"]. split drops trailing empty parts, so "a,b,"
            // gives two tags while "a,,b" keeps an empty one between them. An empty string gives
            // one empty tag.
            for (String s : Arrays.asList(json.getAsString().split(","))) {
                tags.add(s.trim());
            }
        }
        return new Tags(tags);
    }
}
