package com.garnotia.minecraft.auth.common.webhook.model;

import java.util.Date;

/**
 * One request webhook.site has stored: the raw webhook body and when it arrived.
 */
public class WebhookCachedRequest {
    private String content;
    private Date created_at;

    public String getContent() {
        return content;
    }

    public Date getCreated_at() {
        return created_at;
    }

    @Override
    public String toString() {
        return "WebhookCachedRequest{created_at=" + created_at + ", content=" + content + "}";
    }
}
