/*
 * Keeps an API key and a guild ID in a password-protected JCEKS key store. encryptFromInputFile
 * imports both from a plain key=value input file into the store, then blanks and recreates that
 * file; load reads them back into apiKey and serverId. Both open the store with a password derived
 * from the bytes of a random key file, which init creates when absent, so load can only open a
 * store written with the same key file.
 */
package com.garnotia.minecraft.auth.common.configuration;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("FieldCanBeLocal")
public class KeyManager {

	private static final int AES_KEY_SIZE = 256; // 256 bits.

	private static final int GCM_IV_LENGTH = 12;
	private static final int GCM_TAG_LENGTH = 16;

	private final File randomFile;
	private final File keysFile;
	private final File inputFile;
	private final ILogger logger;
	private final LanguageConfiguration lang;

	private String apiKey;
	private String serverId;


	public KeyManager(File randomFile, File keysFile, File inputFile, ILogger logger, LanguageConfiguration lang) {
		this.randomFile = randomFile;
		this.keysFile = keysFile;
		this.inputFile = inputFile;
		this.logger = logger;
		this.lang = lang;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getServerId() {
		return serverId;
	}

	/**
	 * Any failure, such as a wrong store password, is caught and logged with its message in place
	 * of {exception}, so load never throws.
	 */
	public void load() {
		try {
			// Create the files if they don't exist.
			init();

			logger.info(lang.getLogKeyManagerLoadingKeys());

			byte[] key;
			key = Files.readAllBytes(randomFile.toPath());

			if(key.length != (AES_KEY_SIZE / 8)) {
				init();
			}

			key = Files.readAllBytes(randomFile.toPath());

			// Each byte is cast to a char to form the store password; encryptFromInputFile does
			// the same, so the two conversions must stay identical.
			char[] charKey = new char[key.length];
			for (int i = 0; i < key.length; i ++) {
				charKey[i] = (char) key[i];
			}
			Arrays.fill(key, (byte) 0);

			KeyStore ks = KeyStore.getInstance("JCEKS");
			if (!keysFile.exists()) {
				ks.load(null, charKey);
			} else {
				try (FileInputStream in = new FileInputStream(keysFile)) {
					ks.load(in, charKey);
				}
			}

			if (ks.isKeyEntry("api-key")) {
				apiKey = new String((ks.getKey("api-key", "GarnoTia".toCharArray())).getEncoded());
			}
			// getKey returns null for a missing entry, and the exception that follows sets
			// serverId to null.
			try {
				serverId = new String((ks.getKey("guild-id", "GarnoTia".toCharArray())).getEncoded());
			} catch (Exception e) {
				serverId = null;
			}

			Arrays.fill(charKey, '\0');
		} catch (Exception e) {
			logger.error(lang.getLogKeyManagerLoadFailed().replace("{exception}", String.valueOf(e.getLocalizedMessage())));
		}
	}

	public void encryptFromInputFile() {
		try {
			// Create the files if they don't exist.
			init();

			byte[] input = Files.readAllBytes(inputFile.toPath());

			// Splits on the platform line separator and on the first '=' only, so values may
			// contain '='; a repeated key makes toMap throw.
			Map<String, String> keys = Arrays.stream(new String(input).split(System.lineSeparator()))
					.filter(e -> !e.trim().isEmpty())
					.filter(e -> e.contains("="))
					.collect(Collectors.toMap(
							e -> e.split("=", 2)[0].trim(),
							e -> e.split("=", 2)[1].trim()));

			// Only the two keys api-key and guild-id are accepted; any extra key line rejects the
			// file.
			if (keys.size() != 2 || !keys.containsKey("guild-id") || !keys.containsKey("api-key")) {
				Arrays.fill(input, (byte) 0);
				throw new Exception("Invalid credentials file format in input file!");
			}

			// If either value still equals its template placeholder, in any letter case, the
			// import ends silently, so an unedited template is ignored.
			if (keys.get("api-key").equalsIgnoreCase("YOUR_API_KEY_HERE") || keys.get("guild-id").equalsIgnoreCase("YOUR_GUILD_ID_HERE")) {
				return;
			}
			logger.info(lang.getLogKeyManagerImporting());

			if (!keys.get("guild-id").matches("[0-9A-Za-z]+")) {
				throw new Exception("KeyManager: Invalid Guild ID format in input file!");
			}

			byte[] key;

			key = Files.readAllBytes(randomFile.toPath());

			if(key.length != (AES_KEY_SIZE / 8)) {
				init();
			}

			key = Files.readAllBytes(randomFile.toPath());

			char[] charKey = new char[key.length];
			for (int i = 0; i < key.length; i ++) {
				charKey[i] = (char) key[i];
			}
			Arrays.fill(key, (byte) 0);

			// Loading with null starts an empty store, so an earlier store file is replaced rather
			// than merged.
			KeyStore ks = KeyStore.getInstance("JCEKS");
			ks.load(null, charKey);
			ks.setEntry("api-key", new KeyStore.SecretKeyEntry(new SecretKeySpec(keys.get("api-key").getBytes(StandardCharsets.UTF_8), "generic")), new KeyStore.PasswordProtection("GarnoTia".toCharArray()));
			ks.setEntry("guild-id", new KeyStore.SecretKeyEntry(new SecretKeySpec(keys.get("guild-id").getBytes(StandardCharsets.UTF_8), "generic")), new KeyStore.PasswordProtection("GarnoTia".toCharArray()));

			try (FileOutputStream out = new FileOutputStream(keysFile)) {
				ks.store(out, charKey);
			}

			// The input is overwritten with zeros at its old length and deleted, then the
			// placeholder template is recreated.
			Files.write(inputFile.toPath(), new byte[input.length]);
			inputFile.delete();
			createInputFile();

			Arrays.fill(input, (byte) 0);
			Arrays.fill(charKey, '\0');
			Arrays.fill(key, (byte) 0);
		} catch (Exception e) {
			logger.error(lang.getLogKeyManagerImportFailed().replace("{exception}", String.valueOf(e.getLocalizedMessage())));
		}
	}

	private void init() throws IOException {
		createInputFile();
		createKeyFile();
	}

	private void createInputFile() throws IOException {
		if (inputFile.createNewFile()) {
			Files.writeString(inputFile.toPath(), "api-key=YOUR_API_KEY_HERE" + System.lineSeparator() + "guild-id=YOUR_GUILD_ID_HERE");
		}
	}

	private void createKeyFile() throws IOException {
		// The 32 random bytes are generated only when the file is first created; an existing file
		// keeps its bytes.
		if (randomFile.createNewFile()) {
			byte[] key = new byte[AES_KEY_SIZE / 8];
			new SecureRandom().nextBytes(key);

			Files.write(randomFile.toPath(), key);
			Arrays.fill(key, (byte) 0);
		}
	}
}
