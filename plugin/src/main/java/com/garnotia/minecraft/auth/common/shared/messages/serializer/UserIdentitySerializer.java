/*
 * Writes any UserIdentity as a JSON object with uuid and username keys, and reads that object back
 * as a JavaUserIdentity. After a round trip the concrete type is therefore always
 * JavaUserIdentity.
 */
package com.garnotia.minecraft.auth.common.shared.messages.serializer;

import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;
import com.garnotia.minecraft.auth.common.shared.model.impl.JavaUserIdentity;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.UUID;

public class UserIdentitySerializer implements JsonSerializer<UserIdentity>, JsonDeserializer<UserIdentity> {
    @Override
    public UserIdentity deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonObject()) {
            final JsonObject object = json.getAsJsonObject();
            // The uuid string written by serialize is parsed back through the context's UUID
            // handling, and the username is read through the context as a String.
            return JavaUserIdentity.of(context.deserialize(object.get("uuid"), UUID.class), context.deserialize(object.get("username"), String.class));
        } else {
            throw new IllegalArgumentException("Expected a JSON object for identity");
        }
    }

    @Override
    public JsonElement serialize(UserIdentity src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject object = new JsonObject();
        // The UUID is written with toString, giving the 36-character hyphenated form, instead of
        // going through the context.
        object.addProperty("uuid", src.playerUuid().toString());
        object.addProperty("username", src.playerName());
        return object;
    }
}
