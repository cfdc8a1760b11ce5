/*
 * Turns a JSON object into a WebhookFetch by reading only its data array and converting every
 * element, in array order, into a WebhookCachedRequest. Other fields are ignored, and input that
 * is not an object, or whose data is not an array, is rejected.
 */
package com.garnotia.minecraft.auth.common.webhook.serial;

import com.garnotia.minecraft.auth.common.webhook.model.WebhookCachedRequest;
import com.garnotia.minecraft.auth.common.webhook.model.WebhookFetch;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WebhookFetchSerializer implements JsonDeserializer<WebhookFetch> {

    @Override
    public WebhookFetch deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        if(!json.isJsonObject())
            throw new IllegalArgumentException("Expected a JSON object for WebhookFetch");

        JsonObject object = json.getAsJsonObject();
        JsonElement data = object.get("data");
        if(!data.isJsonArray()) {
            throw new IllegalArgumentException("Expected a JSON array for WebhookFetch.data");
        }

        // deserialize each cached request
        List<WebhookCachedRequest> l = new ArrayList<>(100);
        // The context hands each element back to the Gson that called this adapter, so adapters
        // registered there, such as the Date one in WebhookSerializer, also apply inside each
        // request.
        data.getAsJsonArray().forEach(e -> {
            l.add(context.deserialize(e, WebhookCachedRequest.class));
        });
        return new WebhookFetch(l);
    }

}
