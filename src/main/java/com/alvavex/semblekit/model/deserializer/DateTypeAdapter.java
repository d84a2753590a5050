/*
 * Converts Date to and from JSON for Gson. Text uses one UTC pattern with a literal trailing Z;
 * numbers are read as epoch milliseconds. Writing always produces text, so a number that is read
 * comes back out as a string.
 */
package com.alvavex.semblekit.model.deserializer;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of grid content: ISO 8601 text (UTC) or milliseconds since the epoch.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {
    /**
     * Makes a new formatter per call, because SimpleDateFormat keeps mutable state and a shared
     * one is not usable from several threads.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without UTC the literal Z would be ignored and the text read in the device's time zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(format().format(value));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        if (token == JsonToken.NUMBER) {
            // A number is taken as milliseconds since the epoch, so 0 gives the epoch itself.
            return new Date(in.nextLong());
        }
        // Any other token is read as text. A non-string token such as an object makes nextString
        // throw.
        String s = in.nextString();
        try {
            return format().parse(s);
        } catch (ParseException e) {
            // Text that does not match the pattern becomes a JsonParseException carrying the
            // offending text.
            throw new JsonParseException(s, e);
        }
    }
}
