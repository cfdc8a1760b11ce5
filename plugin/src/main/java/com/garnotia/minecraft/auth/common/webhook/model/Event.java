package com.garnotia.minecraft.auth.common.webhook.model;

/**
 * The part every webhook body shares: its event name, such as guildInvite or playerVerification.
 */
public class Event {
    private String event;

    public String getEvent() {
        return event;
    }
}
