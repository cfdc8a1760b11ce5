/*
 * Gson adapter between java.util.Date and JSON strings. Writing formats the Date's instant, and
 * reading parses an offset date-time and keeps only its instant, so the offset a sender used is
 * not kept.
 */
package com.garnotia.minecraft.auth.common.shared.messages.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Writes dates as ISO-8601 instants in UTC (2024-05-01T12:00:00Z) and reads any ISO-8601 date-time
 * with an offset.
 */
public class ISODateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {
    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // ISO_INSTANT prints seconds and adds a fraction only when it is nonzero, so a Date 500 ms
        // past the second ends in ".500Z".
        return new JsonPrimitive(DateTimeFormatter.ISO_INSTANT.format(src.toInstant()));
    }

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        try {
            // OffsetDateTime.parse needs an offset, either Z or +hh:mm, so a plain local time
            // fails to parse. Given one, 14:00:00+02:00 and 12:00:00Z yield the same Date.
            return Date.from(OffsetDateTime.parse(json.getAsString()).toInstant());
        } catch (DateTimeParseException e) {
            // Only parse failures are wrapped here, and the message quotes the raw JSON element.
            throw new JsonParseException("Invalid ISO-8601 date: " + json, e);
        }
    }
}
