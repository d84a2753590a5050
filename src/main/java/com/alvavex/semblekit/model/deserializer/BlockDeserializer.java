/*
 * Chooses the block subclass from the JSON "type" member. A "video" type, matched without regard
 * to case, goes back through the context as a VideoBlock. Every other type, or none, is read as a
 * plain Block. Both paths read a rect with RectDeserializer.
 */
package com.alvavex.semblekit.model.deserializer;

import com.alvavex.semblekit.model.blocks.Block;
import com.alvavex.semblekit.model.blocks.VideoBlock;
import com.alvavex.semblekit.utils.Rect;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads a block as the class its "type" names ("video" gives a VideoBlock).
 */
public class BlockDeserializer implements JsonDeserializer<Block> {
    /**
     * Built once and shared. Its only adapter is the Rect one, so rects parse the same way in both
     * paths.
     */
    private static final Gson PLAIN = new GsonBuilder().registerTypeAdapter(Rect.class, new RectDeserializer()).create();

    @Override
    public Block deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A missing "type" is allowed and yields a plain Block; a non-string "type" such as an
        // object throws.
        JsonElement type = json.getAsJsonObject().get("type");
        if (type != null && "video".equalsIgnoreCase(type.getAsString())) {
            return context.deserialize(json, VideoBlock.class);
        }
        // Block itself is read by a Gson without this deserializer, or this method would recurse.
        return PLAIN.fromJson(json, Block.class);
    }
}
