/*
 * Copies the bundled language files from the classpath "lang/" folder into a "lang" folder under
 * the plugin data folder. Files that already exist are left as they are, and a file that fails to
 * copy is skipped without any report.
 */
package com.garnotia.minecraft.auth.common.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

public abstract class Util {

    public static void extractLanguageFiles(File pluginDataFolder) {
        File folder = new File(pluginDataFolder, "lang");
        // The mkdirs result is not checked; if the folder cannot be created, each later write
        // fails and is ignored.
        folder.mkdirs();
        for (String s : List.of("en-US.yml", "de-DE.yml", "pl-PL.yml", "br-PT.yml", "aru-PA.yml", "nl-NL.yml",
                "hu-HU.yml")) {
            File dest = new File(folder, s);
            // Skipping existing files keeps any copy already present on disk from being
            // overwritten.
            if (dest.exists())
                continue;
            try {
                // getResource returns null for a missing resource; the call on the next line then
                // throws, and the catch below skips that file.
                var url = Util.class.getClassLoader().getResource("lang/" + s);
                var connection = url.openConnection();
                connection.setUseCaches(false);
                byte[] data;
                try (var in = connection.getInputStream()) {
                    data = in.readAllBytes();
                }
                // CREATE_NEW throws if the file appeared after the exists check; like any other
                // failure here, it is swallowed, and the loop moves on to the next file.
                Files.write(dest.toPath(), data, StandardOpenOption.CREATE_NEW);
            } catch (Exception e) {
                // ignore
            }
        }

    }
}
