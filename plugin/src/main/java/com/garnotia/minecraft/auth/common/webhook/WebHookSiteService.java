/*
 * Polls a webhook.site inbox over HTTP for captured requests and passes each request's content to
 * the inherited dispatch method. A background loop fetches up to 100 requests newer than lastDate,
 * oldest first. It then moves lastDate past the newest request handled, so later polls skip it.
 * lastDate is the only state carried between polls, and only the scheduled loop reads or changes
 * it.
 */
package com.garnotia.minecraft.auth.common.webhook;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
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
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class WebHookSiteService extends WebHookServiceBase {

    /**
     * Formats the query's lower bound in UTC to whole seconds, so the milliseconds in lastDate are
     * dropped.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final String url;

    /**
     * Starts at construction time, so requests captured before the service starts are never
     * fetched.
     */
    private long lastDate = System.currentTimeMillis();

    public WebHookSiteService(ILogger logger, String url) {
        super(logger);
        this.url = url;
        // Runs loop at once and then 100 ms after each run ends. An empty poll sleeps 5 s inside
        // the run, so idle polls happen about every 5.1 s.
        executor.scheduleWithFixedDelay(this::loop, 0, 100, TimeUnit.MILLISECONDS);
    }

    private void loop() {
        List<WebhookCachedRequest> contents;
        try {
            contents = fetch();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed fetch leaves lastDate unchanged, so the next run asks for the same range.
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

                dispatch(whreq.getContent());

                try {
                    // Only a later creation time moves lastDate, to one second past it. A request
                    // created at 12:00:00.500 gives 12:00:01.500, which the next query sends as
                    // 12:00:01.
                    if(whreq.getCreated_at().getTime() > lastDate) {
                        lastDate = whreq.getCreated_at().getTime() + 1000L;
                    }
                } catch (Exception e2) {
                    // ignore
                }

            } catch (Exception e) {
                // A failed dispatch is logged and skips the lastDate update for that request, but
                // the rest of the batch is still handled.
                logger.error("Error while handling webhook: " + whreq);
            }
        });
    }

    private List<WebhookCachedRequest> fetch() throws Exception {
        // The space between date and time is URL-encoded by hand.
        String from = dateTimeFormat.format(lastDate).replace(" ", "%20");
        // Inserts the token path segment after the host name, then adds oldest-first sorting, a
        // page size of 100 and the start time as query parameters.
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
            // Reads the error stream for non-2xx codes. Read failures are ignored and leave the
            // body partial or empty.
            InputStream is = 200 <= code && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = in.readLine()) != null) {
                content.append(line + "\n");
            }
        } catch (Exception e2) {
            // ignore
        }

        // Any status other than 200, other 2xx codes included, yields no requests, whatever the
        // body holds.
        if (code != 200) {
            return new ArrayList<>();
        }
        String resp = content.toString();

        final WebhookFetch webhookFetch = WebhookSerializer.GSON.fromJson(resp, WebhookFetch.class);
        return webhookFetch.getData();
    }

}
