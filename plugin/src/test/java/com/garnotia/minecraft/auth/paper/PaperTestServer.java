package com.garnotia.minecraft.auth.paper;

import com.garnotia.minecraft.auth.common.DataTestCore;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.garnotia.GarnoTiaApiStandIn;
import standin.paper.PaperStandIn;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GSAuthPaper on the Paper stand-in (with ProtocolLib, PlaceholderAPI and Multiverse-Core present), MariaDB database
 * gsauth_paper_test and the GarnoTia API stand-in. Players' names must differ between tests: the LuckPerms stand-in
 * keeps its users for the whole run.
 */
public final class PaperTestServer implements AutoCloseable {

    public final GarnoTiaApiStandIn api = GarnoTiaApiStandIn.start(0, "paper-key", "paperguild");
    public final PaperStandIn paper;
    public final GSAuthPaper plugin;

    /** The plugin's data folder under the run folder; files written there before the start are kept. */
    public static Path data(Path run) throws Exception {
        return Files.createDirectories(run.resolve("plugins/GSAuth"));
    }

    /** Writes config.yml (connection settings plus the given lines) and, when keyed, keyinput.txt, then starts. */
    public PaperTestServer(Path run, boolean keyed, String... config) throws Exception {
        int webhookPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            webhookPort = socket.getLocalPort();
        }
        Files.writeString(data(run).resolve("config.yml"), String.join("\n", List.of(
                "authentication:",
                "  api-url: " + api.baseUrl(),
                "  webhook:",
                "    url: http://127.0.0.1:" + webhookPort + "/",
                "db:",
                "  type: MariaDB",
                "  connection-string: " + DataTestCore.freshDatabase("gsauth_paper_test"),
                "  user: gsauth",
                "  password: gsauth",
                String.join("\n", config), "")));
        if (keyed) {
            Files.writeString(data(run).resolve("keyinput.txt"), "api-key=paper-key\nguild-id=paperguild\n");
        }
        plugin = new GSAuthPaper();
        paper = PaperStandIn.start(plugin, run.toFile(), PaperStandIn.ALL_HOST_PLUGINS);
    }

    /** Waits up to 20 s until someone ("console", a player, a world) has received a line starting with the prefix. */
    public void awaitLine(String who, String prefix) throws InterruptedException {
        await(() -> paper.received(who).stream().anyMatch(line -> line.startsWith(prefix)));
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Override
    public void close() {
        paper.stop();
        api.stop();
    }
}
