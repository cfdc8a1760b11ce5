package com.garnotia.minecraft.auth.paper.onboarding;

import com.garnotia.minecraft.auth.paper.PaperTestServer;

import java.nio.file.Path;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.luckperms.LuckPermsStandIn;
import standin.paper.StandInPlayer;
import standin.paper.StandInWorld;

import static com.garnotia.minecraft.auth.paper.PaperTestServer.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The onboarding room on the Paper stand-in: world, spawn, lectern book, holograms, hidden players, safety, leaving.
 */
class OnboardingServiceTest {

    @TempDir
    Path run;

    @Test
    void requiredPlayerWaitsInTheSafeRoomUntilLinked() throws Exception {
        try (PaperTestServer s = new PaperTestServer(run, true, "onboarding-room: true")) {
            StandInWorld room = s.paper.world("garnotia-room");
            assertEquals(false, room.gameRule("doDaylightCycle"));
            assertEquals(12000, room.getTime());
            assertEquals(Difficulty.PEACEFUL, room.getDifficulty());
            assertFalse(room.getPVP());
            assertEquals(new Location(room, 3.5, 60, -4.5, 50, 10), room.getSpawnLocation());
            assertEquals(Material.WRITTEN_BOOK, room.lecternBook(-4, 60, 1).getType());

            // Olga joins first so that Rita's view of another player can be checked when she
            // enters and when she leaves the room.
            s.paper.join("Olga", "127.0.0.1");
            LuckPermsStandIn.group("Rita", "vip");
            LuckPermsStandIn.perm("Rita", "garnotia.required.vip");
            s.paper.join("Rita", "127.0.0.1");
            StandInPlayer rita = s.paper.player("Rita");
            // Polled with await, every 100 ms for up to 20 s, rather than asserted straight after
            // the join.
            await(() -> rita.getGameMode() == GameMode.ADVENTURE && !rita.canSee(s.paper.player("Olga")));
            assertEquals(room, rita.getWorld());
            s.awaitLine("Rita", "hologram: #");

            // The lectern opens the configured book.
            assertFalse(s.paper.interact("Rita", -4, 60, 1));
            s.awaitLine("Rita", "book: Hello, and welcome to GarnoTia!");
            // No damage, no fall into the void, no mobs.
            assertFalse(s.paper.damage("Rita", null));
            // A move down to y 5 under the room must end at y 60, the spawn height asserted above.
            s.paper.move("Rita", null, 3.5, 5, -4.5);
            assertEquals(60, rita.getLocation().getY());
            // A false result means the natural spawn in the room was refused.
            assertFalse(s.paper.spawnCreature("garnotia-room", CreatureSpawnEvent.SpawnReason.NATURAL));

            // Linking takes her out of the room: she sees everyone again.
            assertTrue(s.api.acceptInvite("Rita", "member-rita", "adult"));
            // Polled, because the test does not assume the link takes effect before acceptInvite
            // returns.
            await(() -> rita.canSee(s.paper.player("Olga")));
        }
    }
}
