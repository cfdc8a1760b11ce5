// Stand-in for the GarnoTia web API (apiv2.garnotia.com): a small HTTP server with the endpoints the plugin's client calls
// (credentials check, login history, ban and report submission, guild invites with a QR PNG, player verifications). It
// checks the bearer key, remembers pending invites and verifications, and posts the guildInvite / playerVerification
// webhooks to the webhook URL the plugin sent when a console line accepts an invite or answers a verification.
package standin.garnotia;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import standin.console.Console;
import standin.console.InviteAnswers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class GarnoTiaApiStandIn implements InviteAnswers {
	/** The plugin starts waiting for a webhook only after it has read the invite/verification reply. */
	private static final long WEBHOOK_DELAY_MS = 2000;
	/** How long an answer waits for the plugin's invite/verification request to arrive. */
	private static final long PENDING_WAIT_MS = 10000;
	private static final int QR_MODULE_PIXELS = 4;

	private record Pending(String id, String webhookUrl, long createdAt) {
	}

	private final HttpServer server;
	private final String apiKey;
	private final String guildId;
	private final Map<UUID, Pending> invites = new ConcurrentHashMap<>();
	private final Map<String, Pending> verifications = new ConcurrentHashMap<>();
	/** lower-cased player name -> guild member id, from accepted invites */
	private final Map<String, String> members = new ConcurrentHashMap<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();

	private GarnoTiaApiStandIn(HttpServer server, String apiKey, String guildId) {
		this.server = server;
		this.apiKey = apiKey;
		this.guildId = guildId;
	}

	/** Starts the API on 127.0.0.1:port (0 picks a free port). */
	public static GarnoTiaApiStandIn start(int port, String apiKey, String guildId) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			GarnoTiaApiStandIn api = new GarnoTiaApiStandIn(server, apiKey, guildId);
			server.createContext("/", api::handle);
			server.start();
			Console.out("api", "event", "GarnoTia API stand-in on " + api.baseUrl());
			return api;
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the GarnoTia API stand-in on port " + port, e);
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Every request received, as "METHOD /path body". */
	public List<String> requests() {
		return List.copyOf(requests);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public boolean acceptInvite(String playerName, String guildMemberId, String ageGroup) {
		UUID internalId = offlineUuid(playerName);
		Pending invite = take(() -> invites.remove(internalId));
		if (invite == null) {
			Console.out("api", "error", "no pending invite for " + playerName);
			return false;
		}
		members.put(playerName.toLowerCase(Locale.ROOT), guildMemberId);
		JsonObject payload = new JsonObject();
		payload.addProperty("code", invite.id());
		payload.addProperty("guildMemberId", guildMemberId);
		payload.addProperty("internalId", internalId.toString());
		// ageGroup is "<label>" or "<label>:<confidence>"
		String[] age = ageGroup.split(":", 2);
		JsonObject group = new JsonObject();
		group.addProperty("label", age[0]);
		group.addProperty("confidence", age.length > 1 ? age[1] : "high");
		JsonObject event = new JsonObject();
		event.addProperty("event", "guildInvite");
		event.add("payload", payload);
		event.add("ageGroup", group);
		return postWebhook(invite.webhookUrl(), event);
	}

	/** playerName is a player whose invite was accepted here, or else a guild member id. */
	@Override
	public boolean answerVerification(String playerName, boolean approved) {
		String guildMemberId = members.getOrDefault(playerName.toLowerCase(Locale.ROOT), playerName);
		Pending verification = take(() -> verifications.remove(guildMemberId));
		if (verification == null) {
			Console.out("api", "error", "no pending verification for " + playerName + " (pending guild member ids: " + verifications.keySet() + ")");
			return false;
		}
		JsonObject payload = new JsonObject();
		payload.addProperty("guildMemberId", guildMemberId);
		payload.addProperty("verified", approved);
		JsonObject event = new JsonObject();
		event.addProperty("event", "playerVerification");
		event.add("payload", payload);
		return postWebhook(verification.webhookUrl(), event);
	}

	/** The UUID an offline-mode host gives a player name. */
	static UUID offlineUuid(String playerName) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		requests.add(body.isEmpty() ? request : request + " " + body);
		Console.out("api", "request", body.isEmpty() ? request : request + " " + body);
		int status;
		JsonObject reply = new JsonObject();
		try {
			// Only an Authorization header equal to "Bearer " plus the configured key gets past
			// this check; a missing header compares against null and gets 401, even for the
			// credentials route.
			if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				reply.addProperty("error", "invalid API key");
			} else {
				status = switch (request) {
					case "GET /organization/credentials" -> {
						reply.addProperty("guildId", guildId);
						yield 200;
					}
					// These two routes only check that the body parses as a JSON object, so bad
					// JSON gives 400; nothing from the body is kept.
					case "POST /organization/user/history/", "POST /reports" -> {
						JsonParser.parseString(body).getAsJsonObject();
						yield 200;
					}
					case "POST /organization/user/ban/" -> {
						// Accepted only when "organization" equals the configured guild id; a
						// missing field throws and ends as 400.
						if (guildId.equals(JsonParser.parseString(body).getAsJsonObject().get("organization").getAsString())) {
							yield 201;
						}
						reply.addProperty("error", "ban for another organization");
						yield 403;
					}
					case "POST /guilds/invites" -> invite(JsonParser.parseString(body).getAsJsonObject(), reply);
					case "POST /guilds/player-verifications" -> verification(JsonParser.parseString(body).getAsJsonObject(), reply);
					default -> {
						reply.addProperty("error", "not found");
						yield 404;
					}
				};
			}
		} catch (RuntimeException e) {
			// Any parse or field error in any route, such as a missing internalId or webhookUrl,
			// lands here as 400 with a fresh reply.
			status = 400;
			reply = new JsonObject();
			reply.addProperty("error", "bad request: " + e);
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private int invite(JsonObject body, JsonObject reply) {
		UUID internalId = UUID.fromString(body.get("internalId").getAsString());
		// The code is the first 8 characters of a random UUID; a second invite for the same
		// internalId replaces the pending one.
		String code = UUID.randomUUID().toString().substring(0, 8);
		invites.put(internalId, new Pending(code, body.get("webhookUrl").getAsString(), System.currentTimeMillis()));
		reply.addProperty("qrCode", "data:image/png;base64," + Base64.getEncoder().encodeToString(qrPng(baseUrl() + "guilds/invites/" + code)));
		return 200;
	}

	private int verification(JsonObject body, JsonObject reply) {
		String id = UUID.randomUUID().toString();
		verifications.put(body.get("guildMemberId").getAsString(), new Pending(id, body.get("webhookUrl").getAsString(), System.currentTimeMillis()));
		reply.addProperty("playerVerificationId", id);
		return 200;
	}

	/** A QR PNG with a white quiet zone and square modules of QR_MODULE_PIXELS pixels. */
	private static byte[] qrPng(String text) {
		try {
			QRCodeWriter writer = new QRCodeWriter();
			// Encoding at size 0 yields one pixel per module, quiet zone included, so a 37-wide
			// matrix is redrawn at 148 by 148.
			int size = writer.encode(text, BarcodeFormat.QR_CODE, 0, 0).getWidth() * QR_MODULE_PIXELS;
			BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(matrix, "PNG", png);
			return png.toByteArray();
		} catch (WriterException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits for the plugin's request to be pending, then until the plugin listens for the webhook. */
	private static Pending take(Supplier<Pending> remove) {
		long end = System.currentTimeMillis() + PENDING_WAIT_MS;
		Pending pending;
		// Polls every 100 ms; remove both checks for the entry and claims it, so each pending
		// request is answered once.
		while ((pending = remove.get()) == null && System.currentTimeMillis() < end) {
			sleep(100);
		}
		if (pending != null) {
			// For example, created at t and taken at t+500 ms, it sleeps 1500 ms more; a negative
			// wait is skipped by sleep.
			sleep(pending.createdAt() + WEBHOOK_DELAY_MS - System.currentTimeMillis());
		}
		return pending;
	}

	private static void sleep(long ms) {
		try {
			if (ms > 0) Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static boolean postWebhook(String webhookUrl, JsonObject event) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(webhookUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(event.toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = conn.getResponseCode();
			Console.out("api", "webhook", "POST " + webhookUrl + " " + event + " -> " + code);
			// Any 2xx status counts as delivered, e.g. 204 gives true and 301 false.
			return code / 100 == 2;
		} catch (IOException e) {
			Console.out("api", "webhook", "POST " + webhookUrl + " " + event + " failed: " + e);
			return false;
		}
	}
}
