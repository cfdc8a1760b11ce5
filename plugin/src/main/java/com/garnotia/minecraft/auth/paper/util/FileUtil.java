/*
 * Copies resources bundled in the plugin jar into the plugin's data folder, creating missing
 * folders on the way. saveFile looks up the resource by its relative path and hands the stream to
 * saveStream. saveStream copies it in 1024-byte chunks only when the target file does not exist
 * yet, so a file already on disk is kept as it is.
 */
package com.garnotia.minecraft.auth.paper.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.bukkit.plugin.java.JavaPlugin;
import org.checkerframework.checker.nullness.qual.NonNull;

public class FileUtil {
    public static void saveFile(@NonNull final String path, @NonNull final JavaPlugin plugin) throws IllegalArgumentException {
        final File dir = plugin.getDataFolder();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        final File out = new File(dir, path);
        final InputStream in = plugin.getResource(path);
        if (in == null) {
            // A path with no bundled resource fails here, before any target file is created.
            throw new IllegalArgumentException("InputStream of path was null");
        }
        saveStream(in, out);
    }

    public static void saveStream(@NonNull final InputStream inputStream, @NonNull final File output) {
        if (!output.getParentFile().exists()) {
            output.getParentFile().mkdirs();
        }
        // The input stream is closed in every case, also when the file already exists.
        try (inputStream) {
            if (!output.exists()) {
                final OutputStream out = new FileOutputStream(output);
                final byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
            }
        } catch (final Exception e) {
            // Copy errors are printed and not rethrown, so the caller returns normally either way.
            e.printStackTrace();
        }
    }
}
