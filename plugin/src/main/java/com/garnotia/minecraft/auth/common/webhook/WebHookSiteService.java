package com.garnotia.minecraft.auth.common.webhook;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildInvite;
import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildVerify;
import com.garnotia.minecraft.auth.common.webhook.model.Event;
import com.garnotia.minecraft.auth.common.webhook.model.RequestInvite;
import com.garnotia.minecraft.auth.common.webhook.model.RequestVerify;
import com.garnotia.minecraft.auth.common.webhook.model.ResponseInvite;
import com.garnotia.minecraft.auth.common.webhook.model.ResponseVerify;
import com.garnotia.minecraft.auth.common.webhook.model.WebhookCachedRequest;
import com.garnotia.minecraft.auth.common.webhook.model.WebhookFetch;
import com.garnotia.minecraft.auth.common.webhook.serial.WebhookSerializer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WebHookSiteService implements IWebHookService {

    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final ILogger logger;

    private final String url;

    private long lastDate = System.currentTimeMillis();

    private final Map<UUID, RequestInvite> reqInvite = new HashMap<>();
    private final Map<String, RequestVerify> reqVerify = new HashMap<>();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public WebHookSiteService(ILogger logger, String url) {
        this.logger = logger;
        this.url = url;
        executor.scheduleWithFixedDelay(this::cleanup, 0, 60, TimeUnit.SECONDS);
        executor.scheduleWithFixedDelay(this::loop, 0, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public CompletableFuture<Optional<GuildInvite>> awaitGuildInvite(UUID playerUuid, int timeout, TimeUnit unit) {
        RequestInvite req = new RequestInvite(playerUuid, System.currentTimeMillis() + unit.toMillis(timeout), new CompletableFuture<>());
        synchronized (reqInvite) {
            reqInvite.put(playerUuid, req);
        }
        return req.getFuture();
    }

    @Override
    public CompletableFuture<Optional<GuildVerify>> awaitGuildVerify(String guildMemberId, long timeout, TimeUnit unit) {
        RequestVerify req = new RequestVerify(guildMemberId, System.currentTimeMillis() + unit.toMillis(timeout), new CompletableFuture<>());
        synchronized (reqVerify) {
            reqVerify.put(guildMemberId, req);
        }
        return req.getFuture();
    }

    @Override
    public void shutdown() {
        try {
            executor.shutdown();
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Throwable e) {
            // ignore
        }
    }

    private void cleanup() {
        synchronized (reqInvite) {
            final long now = System.currentTimeMillis();
            new ArrayList<>(reqInvite.keySet()).forEach(key -> {
                RequestInvite req = reqInvite.get(key);
                if(req.getTimeoutAt() < now) {
                    req.getFuture().complete(Optional.empty());
                    reqInvite.remove(key);
                }
            });
        }

        synchronized (reqVerify) {
            final long now = System.currentTimeMillis();
            new ArrayList<>(reqVerify.keySet()).forEach(key -> {
                RequestVerify req = reqVerify.get(key);
                if(req.getTimeoutAt() < now) {
                    req.getFuture().complete(Optional.empty());
                    reqVerify.remove(key);
                }
            });
        }
    }

    private void loop() {
        List<WebhookCachedRequest> contents;
        try {
            contents = fetch();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if(contents.isEmpty()) {
            try {
                Thread.sleep(5000);
            } catch (Throwable e) {
                // ignore
            }
            return;
        }

        contents.forEach(whreq -> {
            try {

                Event event = WebhookSerializer.GSON.fromJson(whreq.getContent(), Event.class);

                if(event.getEvent().equalsIgnoreCase("guildInvite")) {
                    ResponseInvite resp = WebhookSerializer.GSON.fromJson(whreq.getContent(), ResponseInvite.class);
                    UUID playerUuid = resp.getPayload().getInternalId();

                    Optional<RequestInvite> req;
                    synchronized (reqInvite) {
                        req = Optional.ofNullable(reqInvite.remove(playerUuid));
                    }
                    GuildInvite guildInvite = new GuildInvite(resp.getPayload().getCode(), resp.getPayload().getGuildMemberId(), resp.getPayload().getInternalId(), resp.getAgeGroup().getLabel(), resp.getAgeGroup().getConfidence());
                    req.ifPresent(r -> r.getFuture().complete(Optional.of(guildInvite)));
                } else if (event.getEvent().equalsIgnoreCase("playerVerification")) {
                    ResponseVerify resp = WebhookSerializer.GSON.fromJson(whreq.getContent(), ResponseVerify.class);

                    String guildMemberId = resp.getPayload().getGuildMemberId();

                    Optional<RequestVerify> req;
                    synchronized (reqVerify) {
                        req = Optional.ofNullable(reqVerify.remove(guildMemberId));
                    }
                    req.ifPresent(r -> r.getFuture().complete(Optional.of(resp.getPayload())));
                }

                try {
                    if(whreq.getCreated_at().getTime() > lastDate) {
                        lastDate = whreq.getCreated_at().getTime() + 1000L;
                    }
                } catch (Exception e2) {
                    // ignore
                }

            } catch (Exception e) {
                logger.error("Error while handling webhook: " + whreq);
            }
        });
    }

    private List<WebhookCachedRequest> fetch() throws Exception {
        String from = dateTimeFormat.format(lastDate).replace(" ", "%20");
        URL requestUrl = new URL(
                url.replace("webhook.site", "webhook.site/token") +
                        "/requests?sorting=oldest&per_page=100&date_from=" + from);

        HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept-Charset", "UTF-8");

        conn.setRequestProperty("Accept", "application/json");
        int code = conn.getResponseCode();

        StringBuilder content = new StringBuilder();

        try {
            InputStream is = 200 <= code && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = in.readLine()) != null) {
                content.append(line + "\n");
            }
        } catch (Exception e2) {
            // ignore
        }

        if (code != 200) {
            return new ArrayList<>();
        }
        String resp = content.toString();

        final WebhookFetch webhookFetch = WebhookSerializer.GSON.fromJson(resp, WebhookFetch.class);
        return webhookFetch.getData();
    }

}
