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
            s.awaitLine("Gus", "chat: I'm sorry, but you do not have permission");

            LuckPermsStandIn.perm("Gus", "gsauth.room");
            s.paper.playerCommand("Gus", "gsroom");
            await(() -> s.paper.player("Gus").getWorld() == s.paper.world("garnotia-room"));
            // Sending someone else needs gsauth.room.other.
            s.paper.playerCommand("Gus", "gsroom Hal");
            s.awaitLine("Gus", "chat: You are not permitted to use this command!");

            s.paper.consoleCommand("gsroom Hal");
            s.awaitLine("console", "chat: Hal has been sent to the onboarding room.");
            await(() -> s.paper.player("Hal").getWorld() == s.paper.world("garnotia-room"));

            s.paper.consoleCommand("gsroom reload");
            s.awaitLine("console", "chat: Reloaded holograms and lectern book.");
            s.awaitLine("Hal", "packet: ENTITY_DESTROY");
            // After the reload a fall into the void still ends at the room spawn.
            s.paper.move("Hal", null, 3, 5, -4);
            assertEquals(60, s.paper.player("Hal").getLocation().getY());
        }
    }
}
