/*
 * Runs WebHookStandaloneService together with GarnoTiaMinecraftJavaUserAPI and the
 * GarnoTiaApiStandIn server. It checks that webhook calls complete the futures handed out by
 * awaitGuildInvite and awaitGuildVerify, and that an HTTPS webhook whose certificate files are
 * missing still starts. The logger keeps only error messages, in errors, so each test can assert
 * exactly which errors were logged. In the first test the client is given the webhook's URL, so
 * the server's callbacks reach the service started in that same test.
 */
package com.garnotia.minecraft.auth.common.webhook;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.garnotia.minecraft.auth.common.service.impl.api.GarnoTiaMinecraftJavaUserAPI;
import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildInvite;
import com.garnotia.minecraft.auth.common.shared.model.impl.webhook.GuildVerify;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.garnotia.GarnoTiaApiStandIn;

import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiWebhookTest {

    @TempDir
    File dir;

    /**
     * JUnit makes a new instance per test method by default, so each test starts with an empty
     * list.
     */
    private final List<String> errors = new ArrayList<>();
    private final ILogger logger = new ILogger() {
        public void info(String message, Object... params) { }
        public void warn(String message, Object... params) { }
        public void error(String message, Object... params) { errors.add(message); }
        public void debug(String message, Object... params) { }
        public boolean isVerbose() { return false; }
        public void setVerbose(boolean verbose) { }
    };

    @Test
    void apiWebhooksCompleteTheAwaitedInviteAndVerification() throws Exception {
        GarnoTiaApiStandIn api = GarnoTiaApiStandIn.start(0, "key-1", "guild1");
        // freePort gives a port that was free a moment earlier; the service binds it only
        // afterwards.
        String webhookUrl = "http://127.0.0.1:" + freePort() + "/hook";
        WebHookStandaloneService webhook = new WebHookStandaloneService(logger, new LanguageConfiguration(new File(dir, "lang.yml"), logger), webhookUrl, new File(dir, "cert.pem"), new File(dir, "key.pem"));
        GarnoTiaMinecraftJavaUserAPI client = new GarnoTiaMinecraftJavaUserAPI(api.baseUrl(), "key-1", webhookUrl);
        try {
            // Built the way an offline player's UUID is built from the name.
            UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
            String qr = client.postInvite(alice).join();
            // The invite result is a data URI, and everything after the first comma is base64.
            // ImageIO returns null for bytes it cannot read as an image, so a non-null result
            // proves a real image.
            assertNotNull(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(qr.substring(qr.indexOf(',') + 1)))));
            // The future is requested before the invite is accepted, so it is already waiting when
            // the webhook arrives.
            CompletableFuture<Optional<GuildInvite>> invite = webhook.awaitGuildInvite(alice, 1, TimeUnit.MINUTES);
            assertTrue(api.acceptInvite("Alice", "gm-1", "adult:high"));
            GuildInvite linked = invite.get(5, TimeUnit.SECONDS).orElseThrow();
            assertEquals("gm-1", linked.getGuildMemberId());
            // Accepting with "adult:high" yields the label "adult", the part before the colon.
            assertEquals("adult", linked.getAgeGroupLabel());

            assertNotNull(client.postVerify("gm-1").join());
            CompletableFuture<Optional<GuildVerify>> verify = webhook.awaitGuildVerify("gm-1", 1, TimeUnit.MINUTES);
            assertTrue(api.answerVerification("Alice", false));
            // A declined verification still completes the future with a value, carrying isVerified
            // false rather than an empty Optional.
            assertFalse(verify.get(5, TimeUnit.SECONDS).orElseThrow().isVerified());
            assertTrue(errors.isEmpty(), errors.toString());
        } finally {
            webhook.shutdown();
            api.stop();
        }
    }

    @Test
    void httpsWebhookWithoutCertificateFilesStillStarts() throws Exception {
        LanguageConfiguration lang = new LanguageConfiguration(new File(dir, "lang.yml"), logger);
        WebHookStandaloneService webhook = new WebHookStandaloneService(logger, lang, "https://127.0.0.1:" + freePort() + "/", new File(dir, "missing-cert.pem"), new File(dir, "missing-key.pem"));
        try {
            // The missing files log exactly one error, the language file's TLS failure message,
            // and the constructor still returns.
            assertEquals(List.of(lang.getLogWebhookTLSFileFailed()), errors);
            // After the TLS failure the service still hands out a waiting future, and that future
            // stays pending.
            assertFalse(webhook.awaitGuildVerify("gm-1", 1, TimeUnit.MINUTES).isDone());
        } finally {
            webhook.shutdown();
        }
    }

    /**
     * Binding port 0 lets the system choose a port; the socket is closed right away so the port
     * can be used again.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
