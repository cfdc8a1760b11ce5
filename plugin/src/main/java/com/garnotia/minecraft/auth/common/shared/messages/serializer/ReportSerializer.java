package com.garnotia.minecraft.auth.common.shared.messages.serializer;

import com.garnotia.minecraft.auth.common.report.Report;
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

/**
 * Gson adapter that maps a Report to and from a flat JSON object with snake_case keys; both
 * methods use the same ten keys, so renaming a key in one method requires the same change in the
 * other.
 */
public class ReportSerializer implements JsonSerializer<Report>, JsonDeserializer<Report> {
    @Override
    public Report deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // Arrays, primitives and JsonNull all fall through to the else branch; inside, any missing
        // key makes object.get return null, and calling getAsString or getAsBoolean on it throws a
        // NullPointerException.
        if (json.isJsonObject()) {

            JsonObject object = json.getAsJsonObject();

            // Deserialize organization
            String organization = object.get("organization").getAsString();

            // Deserialize timestamp
            Date timestamp = context.deserialize(object.get("timestamp"), Date.class);

            // Deserialize player uuid
            UUID playerUuid = context.deserialize(object.get("minecraft_uuid"), UUID.class);

            // Deserialize player name
            String playerName = object.get("minecraft_username").getAsString();

            // Deserialize guild member id
            String guildMemberId = object.get("guild_member_id").getAsString();

            // Deserialize reporter uuid
            UUID reporterPlayerUuid = context.deserialize(object.get("reporter_uuid"), UUID.class);

            // Deserialize reporter name
            String reporterPlayerName = object.get("reporter_minecraft_username").getAsString();

            // Deserialize category
            String category = object.get("category").getAsString();

            // Deserialize child involved flag
            boolean wasChildInvolved = object.get("was_child_involved").getAsBoolean();

            // Deserialize description text
            String description = object.get("description").getAsString();

            // Only the ten JSON fields come from the input; the constants 0, false and null fill
            // the constructor slots that serialize never writes. The argument order differs from
            // the read order, with guildMemberId before playerUuid.
            return new Report(
                    0,
                    false,
                    organization,
                    timestamp,
                    guildMemberId,
                    playerUuid,
                    playerName,
                    null,
                    reporterPlayerUuid,
                    reporterPlayerName,
                    category,
                    wasChildInvolved,
                    description
            );
        } else {
            // IllegalArgumentException is unchecked and is not a JsonParseException, so a handler
            // that catches only JsonParseException will not catch it.
            throw new IllegalArgumentException("Expected a JSON object for user preferences");
        }
    }

    /**
     * Date and UUID values go through the context, so their JSON form depends on the adapters
     * registered on the calling Gson instance. String getters that return null are stored as JSON
     * null by addProperty.
     */
    @Override
    public JsonElement serialize(Report src, Type typeOfSrc, JsonSerializationContext context) {
        // Category is lower-cased with Locale.ROOT so the result does not vary with the default
        // locale. Deserialize keeps case, so a stored "SPAM" reads back as "spam", and a null
        // category throws here.
        JsonObject object = new JsonObject();

        // Serialize organization
        object.addProperty("organization", src.getOrganization());

        // Serialize timestamp
        object.add("timestamp", context.serialize(src.getTimestamp(), Date.class));

        // Serialize player uuid
        object.add("minecraft_uuid", context.serialize(src.getPlayerUuid(), UUID.class));

        // Serialize player name
        object.addProperty("minecraft_username", src.getPlayerName());

        // Serialize guild member id
        object.addProperty("guild_member_id", src.getGuildMemberId());

        // Serialize reporter uuid
        object.add("reporter_uuid", context.serialize(src.getReporterPlayerUuid(), UUID.class));

        // Serialize reporter name
        object.addProperty("reporter_minecraft_username", src.getReporterPlayerName());

        // Serialize category
        object.addProperty("category", src.getCategory().toLowerCase(Locale.ROOT));

        // Serialize child involved flag
        object.addProperty("was_child_involved", src.wasChildInvolved());

        // Serialize description text
        object.addProperty("description", src.getDescription());

        // The returned object holds only the ten keyed fields, so the values deserialize fills
        // with constants are not kept across a round trip.
        return object;
    }
}
