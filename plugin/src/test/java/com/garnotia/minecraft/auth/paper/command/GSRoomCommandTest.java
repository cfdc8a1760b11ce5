package com.garnotia.minecraft.auth.paper.command;

import com.garnotia.minecraft.auth.paper.PaperTestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.luckperms.LuckPermsStandIn;

import static com.garnotia.minecraft.auth.paper.PaperTestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * /gsroom on the Paper stand-in: yourself, another player, reload, and the permissions for each.
 */
class GSRoomCommandTest {

    @TempDir
    Path run;

    @Test
    void gsroomSendsPlayersToTheRoomAndReloadsIt() throws Exception {
        try (PaperTestServer s = new PaperTestServer(run, true, "onboarding-room: true")) {
            s.paper.join("Gus", "127.0.0.1");
            s.paper.join("Hal", "127.0.0.1");
            s.paper.playerCommand("Gus", "gsroom");
            s.awaitLine("Gus", "chat: You are not permitted to use this command!");

            LuckPermsStandIn.perm("Gus", "gsauth.room");
            s.paper.playerCommand("Gus", "gsroom");
            await(() -> s.paper.player("Gus").getWorld() == s.paper.world("garnotia-room"));
            // Sending someone else needs gsauth.room.other.
            s.paper.playerCommand("Gus", "gsroom Hal");
            await(() -> s.paper.received("Gus").stream().filter(l -> l.equals("chat: You are not permitted to use this command!")).count() == 2);

            s.paper.consoleCommand("gsroom Hal");
            s.awaitLine("console", "chat: Hal has been sent to the onboarding room.");
            await(() -> s.paper.player("Hal").getWorld() == s.paper.world("garnotia-room"));

            s.paper.consoleCommand("gsroom reload");
            s.awaitLine("console", "chat: Reloaded holograms and lectern book.");
            s.awaitLine("Hal", "packet: ENTITY_DESTROY");
            // After the reload a fall into the void still ends at the room spawn.
            s.paper.move("Hal", null, 3, 5, -4);
            assertEquals(60, s.paper.player("Hal").getLocation().getY());

            // In the room /gsroom needs no permission: Hal is put at the room spawn again.
            long teleports = s.paper.received("Hal").stream().filter(l -> l.startsWith("teleport: ")).count();
            s.paper.playerCommand("Hal", "gsroom");
            await(() -> s.paper.received("Hal").stream().filter(l -> l.startsWith("teleport: ")).count() > teleports);
        }
    }
}
