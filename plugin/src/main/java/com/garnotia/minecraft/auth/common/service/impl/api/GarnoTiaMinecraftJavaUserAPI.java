/*
 * HTTP client for the remote user API. Each public method serialises a small request object with
 * WireSerializer.GSON and sends it through postAuthenticated or getAuthenticated. It wraps the
 * outcome in an already completed future, so the request runs on the calling thread and blocks it
 * for up to its timeout. The two helpers return the response body only when the status equals the
 * expected code, and null otherwise. Callers turn null or any exception into false or null instead
 * of failing the future. The private nested classes are the JSON shapes of request and response
 * bodies.
 */
package com.garnotia.minecraft.auth.common.service.impl.api;

import com.garnotia.minecraft.auth.common.db.model.Ban;
import com.garnotia.minecraft.auth.common.db.model.ReportLog;
import com.garnotia.minecraft.auth.common.service.IGarnoTiaMinecraftJavaUserAPI;
import com.garnotia.minecraft.auth.common.shared.messages.serializer.WireSerializer;
import com.garnotia.minecraft.auth.common.shared.model.api.UserIdentity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class GarnoTiaMinecraftJavaUserAPI implements IGarnoTiaMinecraftJavaUserAPI {

  /**
   * Base for every endpoint. Paths such as organization/credentials are appended directly, so it
   * must end with a slash.
   */
  private final String apiUrl;
  /**
   * Sent as a bearer token in the Authorization header of every request.
   */
  private final String apiToken;
  /**
   * Passed in the invite and verification request bodies.
   */
  private final String webhookUrl;

  public GarnoTiaMinecraftJavaUserAPI(String apiUrl, String apiToken, String webhookUrl) {
    this.apiUrl = apiUrl;
    this.apiToken = apiToken;
    this.webhookUrl = webhookUrl;
  }

  @Override
  public CompletableFuture<Boolean> testConnection() {
    try {
      // True only for a 200 answer within the 3-second connect and read timeouts; any other status
      // gives null and so false.
      final boolean res = getAuthenticated(apiUrl + "organization/credentials", new HashMap<>(), 200, 3000) != null;
      return CompletableFuture.completedFuture(res);
    } catch (Exception e) {
      return CompletableFuture.completedFuture(false);
    }
  }

  @Override
  public CompletableFuture<Void> postUserLogin(String guildMemberId, UserIdentity identity) {
    // The response is ignored: the future completes with null whether the post succeeds, fails or
    // throws, so callers cannot tell the outcome.
    try {
      final UserLogEntry entry = new UserLogEntry(identity.playerName(),
          identity.playerUuid(), guildMemberId, "",
          "00000000-0000-0000-0000-000000000000");
      final String data = WireSerializer.GSON.toJson(entry);
      postAuthenticated(apiUrl + "organization/user/history/", data, 200, 30000);
      return CompletableFuture.completedFuture(null);
    } catch (Exception e) {
      e.printStackTrace();
      return CompletableFuture.completedFuture(null);
    }
  }

  @Override
  public CompletableFuture<Boolean> postUserBan(Ban ban) {
    try {
      final String data = WireSerializer.GSON.toJson(ban);
      // Ban creation expects 201, not the 200 that the other posts expect.
      final boolean res = postAuthenticated(apiUrl + "organization/user/ban/", data, 201, 30000) != null;
      return CompletableFuture.completedFuture(res);
    } catch (Exception e) {
      e.printStackTrace();
      return CompletableFuture.completedFuture(false);
    }
  }

  @Override
  public CompletableFuture<Boolean> postLogReport(ReportLog log) {
    try {
      // The stored log is mapped to ReportLogApi, the shape the reports endpoint receives.
      final String data = WireSerializer.GSON.toJson(new ReportLogApi(log));
      final boolean res = postAuthenticated(apiUrl + "reports", data, 200, 30000) != null;
      return CompletableFuture.completedFuture(res);
    } catch (Exception e) {
      e.printStackTrace();
      return CompletableFuture.completedFuture(false);
    }
  }

  @Override
  public CompletableFuture<String> postInvite(UUID playerUuid) {
    try {
      final String data = WireSerializer.GSON.toJson(new Invite(playerUuid.toString(), webhookUrl));
      final String res = postAuthenticated(apiUrl + "guilds/invites", data, 200, 30000);
      // Null when the status is not 200. Otherwise the body is parsed and its qrCode field
      // returned, which is itself null when absent. A body Gson cannot parse throws and also
      // yields null.
      String qr = Optional.ofNullable(res)
          .map(r -> WireSerializer.GSON.fromJson(r, InviteResponse.class))
          .map(InviteResponse::getQrCode)
          .orElse(null);
      return CompletableFuture.completedFuture(qr);
    } catch (Exception e) {
      e.printStackTrace();
      return CompletableFuture.completedFuture(null);
    }
  }

  @Override
  public CompletableFuture<String> postVerify(String guildMemberId) {
    try {
      final String data = WireSerializer.GSON.toJson(new Verify(guildMemberId, webhookUrl));
      final String res = postAuthenticated(apiUrl + "guilds/player-verifications", data, 200, 30000);
      // Same pattern as postInvite, returning the playerVerificationId field or null.
      return CompletableFuture.completedFuture(Optional.ofNullable(res).map(r -> WireSerializer.GSON.fromJson(r, VerifyResponse.class)).map(VerifyResponse::getPlayerVerificationId).orElse(null));
    } catch (Exception e) {
      e.printStackTrace();
      return CompletableFuture.completedFuture(null);
    }
  }

  /**
   * Nothing to release: the instance holds only strings, and each request opens its own
   * connection.
   */
  @Override
  public void shutdown() {
  }

  private String postAuthenticated(String url, String data, int expectedHTTPCode, int timeoutMs) throws Exception {
    final URL requestUrl = new URL(url);
    final HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
    conn.setDoInput(true);
    conn.setDoOutput(true);
    conn.setRequestMethod("POST");
    conn.setConnectTimeout(timeoutMs);
    conn.setReadTimeout(timeoutMs);
    conn.setRequestProperty("Accept-Charset", "UTF-8");
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
    conn.setRequestProperty("Authorization", "Bearer " + apiToken);
    // Content-Length counts UTF-8 bytes, not characters, so a 9-character body holding one é gives
    // 10.
    byte[] postData = data.getBytes(StandardCharsets.UTF_8);
    conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
    OutputStream upStream = conn.getOutputStream();

    upStream.write(postData);
    upStream.close();
    int code = conn.getResponseCode();
    StringBuilder content = new StringBuilder();
    try {
      // A 2xx body comes from the input stream and anything else from the error stream, so error
      // bodies are read too. Read failures, including a null error stream, are swallowed and leave
      // content empty or partial.
      final InputStream is =
          (200 <= code && code < 300) ? conn.getInputStream() :
          conn.getErrorStream();

      BufferedReader in =
          new BufferedReader(new InputStreamReader(is));
      String line;
      while ((line = in.readLine()) != null) {
        // Each line gets a trailing newline, so a body of {} is returned as {} followed by a
        // newline.
        content.append(line + "\n");
      }
    } catch (Exception ex) {
    }

    // Compared with the exact expected code, so any other 2xx status still returns null.
    if (conn.getResponseCode() != expectedHTTPCode) {
      return null;
    }
    return content.toString();
  }

  private String getAuthenticated(String url, Map<String, String> query, int expectedHTTPCode, int timeoutMs) throws Exception {
    // Builds key=value pairs, URL-encoded and joined by &; for example {q: "a b"} becomes q=a+b.
    // An empty map gives an empty string, and then no ? is added.
    String getData = query.entrySet().stream().map(e -> {
      try {
        return URLEncoder.encode(e.getKey(), "UTF-8") + "=" + URLEncoder.encode(e.getValue(), "UTF-8");
      } catch (Exception neverHappens) {
        return null;
      }
    }).collect(Collectors.joining("&"));

    final URL requestUrl = new URL(url + (!getData.isEmpty() ? "?" + getData : ""));
    final HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
    conn.setRequestMethod("GET");
    conn.setConnectTimeout(timeoutMs);
    conn.setReadTimeout(timeoutMs);
    conn.setRequestProperty("Accept-Charset", "UTF-8");
    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("Authorization", "Bearer " + apiToken);
    // getResponseCode sends the GET; the body is then read as in postAuthenticated.
    int code = conn.getResponseCode();
    StringBuilder content = new StringBuilder();
    try {
      final InputStream is =
          (200 <= code && code < 300) ? conn.getInputStream() :
          conn.getErrorStream();

      BufferedReader in =
          new BufferedReader(new InputStreamReader(is));
      String line;
      while ((line = in.readLine()) != null) {
        content.append(line + "\n");
      }
    } catch (Exception ex) {
    }

    if (conn.getResponseCode() != expectedHTTPCode) {
      return null;
    }
    return content.toString();
  }

  private static class UserLogEntry  {
    private final String name;
    private final UUID account_uuid;
    private final String guildMemberId;
    private final String organization;
    private final String connector;

    public UserLogEntry(String name, UUID account_uuid, String guildMemberId, String organization, String connector) {
      this.name = name;
      this.account_uuid = account_uuid;
      this.guildMemberId = guildMemberId;
      this.organization = organization;
      this.connector = connector;
    }
  }
  private static class Invite {
    private final String internalId;
    private final String webhookUrl;

    public Invite(String internalId, String webhookUrl) {
      this.internalId = internalId;
      this.webhookUrl = webhookUrl;
    }
  }
  /**
   * Filled by Gson from the invite response; only qrCode is read.
   */
  private static class InviteResponse {
    private final String qrCode;

    public InviteResponse(String qrCode) {
      this.qrCode = qrCode;
    }

    public String getQrCode() {
      return qrCode;
    }
  }
  private static class Verify {
    private final String guildMemberId;
    private final String webhookUrl;

    public Verify(String guildMemberId, String webhookUrl) {
      this.guildMemberId = guildMemberId;
      this.webhookUrl = webhookUrl;
    }
  }
  /**
   * Flattens a ReportLog into the reports body. Type becomes action, description becomes comment,
   * game is always minecraft, and absent member ids become null.
   */
  private static class ReportLogApi {
    private final String category;
    private final String action;
    private final String comment;
    private final String game = "minecraft";
    private final UUID gamePlayerId;
    private final String guildMemberId;
    private final UUID staffGamePlayerId;
    private final String staffGuildMemberId;

    public ReportLogApi(ReportLog log) {
      this.category = log.getCategory();
      this.action = log.getType();
      this.comment = log.getDescription();
      this.gamePlayerId = log.getPlayerUuid();
      this.guildMemberId = log.getGuildMemberId().orElse(null);
      this.staffGamePlayerId = log.getReporterPlayerUuid();
      this.staffGuildMemberId = log.getReporterGuildMemberId().orElse(null);
    }
  }
  private static class VerifyResponse {
    private final String playerVerificationId;

    public VerifyResponse(String playerVerificationId) {
      this.playerVerificationId = playerVerificationId;
    }

    public String getPlayerVerificationId() {
      return playerVerificationId;
    }
  }
}
