/*
 * Builds a Rect from either JSON shape, reading each value as a float.
 */
package com.alvavex.semblekit.model.deserializer;

import com.alvavex.semblekit.utils.Rect;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a rect given as [x, y, width, height] or as {"x":..,"y":..,"width":..,"height":..}.
 */
public class RectDeserializer implements JsonDeserializer<Rect> {
    @Override
    public Rect deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonArray()) {
            JsonArray a = json.getAsJsonArray();
            // Fixed order: [10, 20, 100, 50] gives x 10, y 20, width 100, height 50. Extra
            // elements are ignored, and fewer than four throws.
            return new Rect(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat());
        }
        JsonObject o = json.getAsJsonObject();
        // Every member is required, because a missing one makes get() return null and the call
        // throws.
        return new Rect(o.get("x").getAsFloat(), o.get("y").getAsFloat(), o.get("width").getAsFloat(), o.get("height").getAsFloat());
    }
}
