/*
 * Holds the single shared Gson instance that applies the custom Date, UserIdentity and Ban
 * adapters. The private constructor keeps the class from being instantiated.
 */
package com.garnotia.minecraft.auth.common.shared.messages.serializer;

import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class WireSerializer {
    /**
     * Hierarchy registration makes the identity and ban adapters apply to their subtypes as well.
     * The Date adapter is registered for Date itself.
     */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new ISODateSerializer())
            .registerTypeHierarchyAdapter(UserIdentity.class, new UserIdentitySerializer())
            .registerTypeHierarchyAdapter(Ban.class, new BanSerializer())
            .create();

    private WireSerializer() {
    }
}
