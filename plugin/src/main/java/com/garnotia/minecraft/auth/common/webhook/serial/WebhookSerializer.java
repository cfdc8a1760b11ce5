/*
 * Holds one shared Gson that reads Date values through WebhookSiteDateSerializer and reads
 * WebhookFetch and its subclasses through WebhookFetchSerializer.
 */
package com.garnotia.minecraft.auth.common.webhook.serial;

import com.garnotia.minecraft.auth.common.webhook.model.WebhookFetch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class WebhookSerializer {

    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new WebhookSiteDateSerializer())
            .registerTypeHierarchyAdapter(WebhookFetch.class, new WebhookFetchSerializer())
            .create();

}
