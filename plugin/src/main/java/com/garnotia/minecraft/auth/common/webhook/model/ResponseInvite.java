/*
 * Gson fills these fields by name from the JSON body. The payload carries the invite code, guild
 * member id and player UUID, and the age group carries a label and a confidence, both kept as
 * strings.
 */
package com.garnotia.minecraft.auth.common.webhook.model;

import java.util.UUID;

/**
 * A guildInvite webhook body. The age group sits beside the payload, not inside it.
 */
public class ResponseInvite {
    private Payload payload;
    private AgeGroup ageGroup;

    public Payload getPayload() {
        return payload;
    }

    public AgeGroup getAgeGroup() {
        return ageGroup;
    }

    public static class Payload {
        private String code;
        private String guildMemberId;
        /**
         * Read from its string form, this is the key matched against the UUID given to
         * awaitGuildInvite.
         */
        private UUID internalId;

        public String getCode() {
            return code;
        }

        public String getGuildMemberId() {
            return guildMemberId;
        }

        public UUID getInternalId() {
            return internalId;
        }
    }

    public static class AgeGroup {
        private String label;
        private String confidence;

        public String getLabel() {
            return label;
        }

        public String getConfidence() {
            return confidence;
        }
    }
}
