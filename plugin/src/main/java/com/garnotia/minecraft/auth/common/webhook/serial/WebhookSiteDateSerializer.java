/*
 * Turns webhook.site's space-separated timestamps into Dates. Because the text carries no zone,
 * the time is read as UTC.
 */
package com.garnotia.minecraft.auth.common.webhook.serial;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Reads the dates webhook.site writes, "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class WebhookSiteDateSerializer implements JsonDeserializer<Date> {

    /**
     * Seconds are required and a fraction is not accepted, so a value with ".123" or a "T"
     * separator fails.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        try {
            // A local time of 12:00:00 becomes the instant 12:00:00Z, whatever the server's own
            // zone is.
            return Date.from(LocalDateTime.parse(json.getAsString(), FORMAT).toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            throw new JsonParseException("Invalid webhook.site date: " + json, e);
        }
    }

}
