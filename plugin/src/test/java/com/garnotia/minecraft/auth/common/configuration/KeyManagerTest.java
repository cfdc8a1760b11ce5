/*
 * Checks that KeyManager turns a plain key input file into an encrypted key store and wipes the
 * input, and that it refuses a bad guild id. Instances share state only through files in the
 * temporary directory, so an instance that calls load() sees only what an earlier one wrote to
 * disk.
 */
package com.garnotia.minecraft.auth.common.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnotia.minecraft.auth.bungeecord.abstraction.BungeecordLogger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyManagerTest {

    @TempDir
    Path dir;

    /**
     * Every instance points at the same three files in the per-test directory, with the language
     * file under lang/ there as well.
     */
    private KeyManager keyManager() {
        var logger = new BungeecordLogger(Logger.getLogger("KeyManagerTest"));
        return new KeyManager(dir.resolve("keys.secret").toFile(), dir.resolve("keys.key").toFile(), dir.resolve("keyinput.txt").toFile(), logger, new LanguageConfiguration(new File(dir.toFile(), "lang/en-US.yml"), logger));
    }

    @Test
    void keyInputIsEncryptedIntoKeyStoreAndWiped() throws Exception {
        Files.writeString(dir.resolve("keyinput.txt"), "api-key=secret-key" + System.lineSeparator() + "guild-id=Guild42");
        keyManager().encryptFromInputFile();

        assertTrue(Files.readString(dir.resolve("keyinput.txt")).contains("YOUR_API_KEY_HERE"));
        assertEquals(32, Files.size(dir.resolve("keys.secret")));
        // A new instance reads the keys back from the stored files, not from the writer's memory.
        var loaded = keyManager();
        loaded.load();
        assertEquals("secret-key", loaded.getApiKey());
        assertEquals("Guild42", loaded.getServerId());
    }

    @Test
    void wrongGuildIdIsRefused() throws Exception {
        Files.writeString(dir.resolve("keyinput.txt"), "api-key=secret-key" + System.lineSeparator() + "guild-id=no/such guild");
        var km = keyManager();
        km.encryptFromInputFile();
        km.load();

        // A guild id with a slash and a space produces no key file and leaves the API key unset
        // after load. The input file is kept as it was written.
        assertFalse(Files.exists(dir.resolve("keys.key")));
        assertNull(km.getApiKey());
        assertTrue(Files.readString(dir.resolve("keyinput.txt")).contains("no/such guild"));
    }
}
