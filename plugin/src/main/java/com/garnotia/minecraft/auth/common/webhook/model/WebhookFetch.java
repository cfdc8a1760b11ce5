package com.garnotia.minecraft.auth.common.webhook.model;

import java.util.List;

/**
 * One page of requests fetched from webhook.site, oldest first.
 */
public class WebhookFetch {
    private final List<WebhookCachedRequest> data;

    public WebhookFetch(List<WebhookCachedRequest> data) {
        this.data = data;
    }

    public List<WebhookCachedRequest> getData() {
        return data;
    }
}
