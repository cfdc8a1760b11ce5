/*
 * Its payload is read directly as the GuildVerify that completes a verify await.
 */
package com.garnotia.minecraft.auth.common.webhook.model;

import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildVerify;

/**
 * A playerVerification webhook body.
 */
public class ResponseVerify {
    private GuildVerify payload;

    public GuildVerify getPayload() {
        return payload;
    }
}
