package com.garnotia.minecraft.auth.common.webhook;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.configuration.LanguageConfiguration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Receives the GarnoTia webhooks on the port of the configured webhook URL: HTTPS with the
 * configured PEM certificate chain and PKCS#8 private key when the URL is https, plain HTTP
 * otherwise. A webhook completes the matching awaitGuildInvite / awaitGuildVerify. Failing to start
 * the server is only logged, so the plugin still starts; awaits then end empty at their timeout.
 */
public class WebHookStandaloneService extends WebHookServiceBase {

    private final LanguageConfiguration lang;
    private HttpServer server;

    public WebHookStandaloneService(ILogger logger, LanguageConfiguration lang, String url, File certFile, File keyFile) {
        super(logger);
        this.lang = lang;
        start(url, certFile, keyFile);
    }

    private void start(String url, File certFile, File keyFile) {
        final URI uri = URI.create(url);
        final boolean https = "https".equalsIgnoreCase(uri.getScheme());
        final int port = uri.getPort() != -1 ? uri.getPort() : (https ? 443 : 80);
        try {
            if (https) {
                logger.info(lang.getLogWebhookTLSInit());
                final SSLContext ssl;
                try {
                    ssl = sslContext(Files.readAllBytes(certFile.toPath()), Files.readAllBytes(keyFile.toPath()));
                } catch (IOException e) {
                    logger.error(lang.getLogWebhookTLSFileFailed());
                    return;
                } catch (GeneralSecurityException | RuntimeException e) {
                    logger.error(lang.getLogWebhookTLSOtherFailed());
                    return;
                }
                final HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(port), 0);
                httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server = httpsServer;
            } else {
                server = HttpServer.create(new InetSocketAddress(port), 0);
            }
            server.createContext("/", this::handle);
            server.start();
            logger.info(lang.getLogWebhookStarted().replace("{port}", String.valueOf(port)));
        } catch (IOException e) {
            server = null;
            logger.error(lang.getLogWebhookStartFailed().replace("{port}", String.valueOf(port)).replace("{exception}", e.toString()));
        }
    }

    /**
     * The PEM certificate chain (leaf first) and an unencrypted PKCS#8 key ("BEGIN PRIVATE KEY").
     */
    private static SSLContext sslContext(byte[] certPem, byte[] keyPem) throws GeneralSecurityException, IOException {
        final Certificate[] chain = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(certPem)).toArray(new Certificate[0]);
        final String keyBase64 = new String(keyPem, StandardCharsets.US_ASCII).replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
        final PrivateKey key = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm())
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keyBase64)));

        final char[] password = new char[0];
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("webhook", key, password, chain);
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    @Override
    public void shutdown() {
        if (server != null) {
            server.stop(0);
        }
        super.shutdown();
    }

    /**
     * Any path takes a webhook. It is answered 200 before it is handled, so the work the completed
     * await starts does not hold up the sender.
     */
    private void handle(HttpExchange exchange) throws IOException {
        final String content = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
        try {
            dispatch(content);
        } catch (Exception e) {
            logger.error(lang.getLogWebhookError().replace("{exception}", e.toString()).replace("{data}", content));
        }
    }
}
