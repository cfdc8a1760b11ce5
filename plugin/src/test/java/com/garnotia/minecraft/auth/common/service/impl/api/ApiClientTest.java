/*
 * Checks GarnoTiaMinecraftJavaUserAPI against the GarnoTiaApiStandIn server, a socket that never
 * answers, and a proxy whose calls all fail. The client reports failures as false or null results
 * instead of throwing, while the limiter passes failures on through its future. The last test
 * starts a second JVM with ISO-8859-1 as its default charset. That JVM runs this class's main,
 * which posts one report to the server's base URL, and the parent then inspects the requests the
 * server recorded.
 */
package com.garnotia.minecraft.auth.common.service.impl.api;

import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.service.IGarnoTiaMinecraftJavaUserAPI;
import org.junit.jupiter.api.Test;
import standin.garnotia.GarnoTiaApiStandIn;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiClientTest {

  @Test
  void wrongApiKeyFailsTheCallsWithoutThrowing() {
    GarnoTiaApiStandIn api = GarnoTiaApiStandIn.start(0, "key-1", "guild1");
    try {
      // The third argument, which ApiWebhookTest fills with the webhook address, points at local
      // port 1 here because these tests need no webhook.
      GarnoTiaMinecraftJavaUserAPI good = new GarnoTiaMinecraftJavaUserAPI(api.baseUrl(), "key-1", "http://127.0.0.1:1/");
      GarnoTiaMinecraftJavaUserAPI wrong = new GarnoTiaMinecraftJavaUserAPI(api.baseUrl(), "key-2", "http://127.0.0.1:1/");
      assertTrue(good.testConnection().join());
      assertFalse(wrong.testConnection().join());
      assertNull(wrong.postInvite(UUID.randomUUID()).join());
      assertNull(wrong.postVerify("gm-1").join());
      // A base URL with nothing listening also yields false rather than an exception.
      assertFalse(new GarnoTiaMinecraftJavaUserAPI("http://127.0.0.1:1/", "key-1", "http://127.0.0.1:1/").testConnection().join());
    } finally {
      api.stop();
    }
  }

  @Test
  void anApiHostThatNeverAnswersFailsTheCallWithinItsTimeout() throws Exception {
    // accepts connections (the backlog) but never reads or answers
    try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      var client = new GarnoTiaMinecraftJavaUserAPI("http://127.0.0.1:" + silent.getLocalPort() + "/", "key-1", "http://127.0.0.1:1/");
      assertTimeoutPreemptively(Duration.ofSeconds(15), () -> assertFalse(client.testConnection().join()));
    }
  }

  @Test
  void aFailedCallFailsTheLimitersFuture() {
    // Every interface method returns an already failed future, whatever the arguments, so the null
    // report below is never looked at.
    var failing = (IGarnoTiaMinecraftJavaUserAPI) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IGarnoTiaMinecraftJavaUserAPI.class},
        (proxy, method, args) -> CompletableFuture.failedFuture(new IOException("network down")));
    var limiter = new GarnoTiaMinecraftJavaUserAPILimiter(failing);
    try {
      // The failure must reach the caller of the limiter's future, wrapped in ExecutionException.
      // The 10 second bound keeps a future that never completes from hanging the test.
      var e = assertThrows(ExecutionException.class, () -> limiter.postLogReport(null).get(10, TimeUnit.SECONDS));
      assertTrue(e.getCause().getMessage().contains("network down"));
    } finally {
      // The limiter is shut down in finally so it is stopped even when an assertion fails.
      limiter.shutdown();
    }
  }

  @Test
  void aReportIsSentAsUtf8OnAServerWithAnotherCharset() throws Exception {
    GarnoTiaApiStandIn api = GarnoTiaApiStandIn.start(0, "key-1", "guild1");
    try {
      // The child reuses this JVM's java binary and class path. inheritIO sends its output to the
      // test log.
      Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Dfile.encoding=ISO-8859-1",
          "-cp", System.getProperty("java.class.path"), ApiClientTest.class.getName(), api.baseUrl()).inheritIO().start();
      assertTrue(child.waitFor(60, TimeUnit.SECONDS));
      // main exits with 0 only when postLogReport completed with true.
      assertEquals(0, child.exitValue());
      // The umlauts must arrive intact in the JSON body. That holds only if the client encodes the
      // body as UTF-8 regardless of the child's default charset.
      assertTrue(api.requests().stream().anyMatch(r -> r.startsWith("POST /reports") && r.contains("\"comment\":\"Grüße aus Köln\"")), api.requests().toString());
    } finally {
      api.stop();
    }
  }

  /**
   * The server of the test above: posts a report with a non-ASCII description to the API at args[0].
   */
  public static void main(String[] args) {
    // The last argument is the text expected in the comment field of the posted JSON.
    var log = new ReportLog(0, false, "Warn", "guild1", null, new Date(), null, UUID.randomUUID(), "Kai", null, new UUID(0, 0), "CONSOLE", "spamming", "Grüße aus Köln");
    System.exit(new GarnoTiaMinecraftJavaUserAPI(args[0], "key-1", "http://127.0.0.1:1/").postLogReport(log).join() ? 0 : 1);
  }
}
