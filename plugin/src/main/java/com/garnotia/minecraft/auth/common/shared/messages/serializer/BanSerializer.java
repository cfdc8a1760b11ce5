/*
 * Converts Ban objects to and from the snake_case JSON object used on the wire. Dates and UUIDs go
 * through the Gson context, so the adapters registered in WireSerializer.GSON handle them. Strings
 * and booleans are read and written directly on the JsonObject.
 */
package com.garnotia.minecraft.auth.common.shared.messages.serializer;

import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class BanSerializer implements JsonSerializer<Ban>, JsonDeserializer<Ban> {
    @Override
    public Ban deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // Any element that is not a JSON object, such as an array or a plain string, leads to the
        // IllegalArgumentException below.
        if (json.isJsonObject()) {
            final JsonObject object = json.getAsJsonObject();
            // These keys are required. If one is missing, object.get returns null and the
            // getAsString or getAsBoolean call on it throws.
            final String organization = object.get("organization").getAsString();
            final Date timestamp = context.deserialize(object.get("timestamp"), Date.class);
            final Date timestampEnding = context.deserialize(object.get("timestamp_ending"), Date.class);
            final UUID playerUuid = context.deserialize(object.get("minecraft_uuid"), UUID.class);
            final String playerName = object.get("minecraft_username").getAsString();
            // The guild member id is optional and may be absent or null on the wire
            final JsonElement guildMemberIdElement = object.get("guild_member_id");
            final String guildMemberId = guildMemberIdElement == null || guildMemberIdElement.isJsonNull()
                    ? null : guildMemberIdElement.getAsString();
            final UUID reporterPlayerUuid = context.deserialize(object.get("reporter_uuid"), UUID.class);
            final String reporterPlayerName = object.get("reporter_minecraft_username").getAsString();
            final String category = object.get("category").getAsString();
            final boolean wasChildInvolved = object.get("was_child_involved").getAsBoolean();
            final String description = object.get("description").getAsString();
            final boolean active = object.get("is_active").getAsBoolean();
            // The first two arguments and the one after playerName are fixed at 0, false and null,
            // because no JSON key supplies them.
            return new Ban(0, false, organization, timestamp, timestampEnding,
                    guildMemberId, playerUuid, playerName, null,
                    reporterPlayerUuid, reporterPlayerName, category,
                    wasChildInvolved, description, active
            );
        } else {
            throw new IllegalArgumentException("Expected a JSON object for user preferences");
        }
    }

    @Override
    public JsonElement serialize(Ban src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject object = new JsonObject();
        object.addProperty("organization", src.getOrganization());
        object.add("timestamp", context.serialize(src.getTimestamp(), Date.class));
        object.add("timestamp_ending", context.serialize(src.getTimestampEnding(), Date.class));
        object.add("minecraft_uuid", context.serialize(src.getPlayerUuid(), UUID.class));
        object.addProperty("minecraft_username", src.getPlayerName());
        // An empty Optional is written as an explicit JSON null, which deserialize reads back as a
        // null id.
        object.addProperty("guild_member_id", src.getGuildMemberId().orElse(null));
        object.add("reporter_uuid", context.serialize(src.getReporterPlayerUuid(), UUID.class));
        object.addProperty("reporter_minecraft_username", src.getReporterPlayerName());
        // The category is lowercased with Locale.ROOT, so "BAN" always becomes "ban" whatever the
        // default locale is. Reading keeps the case as it arrives.
        object.addProperty("category", src.getCategory().toLowerCase(Locale.ROOT));
        object.addProperty("was_child_involved", src.wasChildInvolved());
        object.addProperty("description", src.getDescription());
        object.addProperty("is_active", src.isActive());
        return object;
    }
}
