/*
 * Loads e2e.properties once, when the class is first used, and serves each filter setting from it.
 * Any key the file lacks, or every key when there is no file, falls back to the default named in
 * its getter.
 */
package kr.co.ixdador.e2e.filters;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Filter settings from an optional e2e.properties on the class path, with defaults for each.
 */
public class E2EConfig {
	/**
	 * Shared by all getters and filled only by the static block, so settings are read once per
	 * class loader.
	 */
	private static Properties properties = new Properties();

	static {
		// The leading slash looks the file up from the class path root rather than from this
		// class's package.
		try( InputStream inputStream = E2EConfig.class.getResourceAsStream("/e2e.properties") ) {
			// A missing resource gives null, which leaves the properties empty so that every
			// default applies.
			if( inputStream != null ) {
				properties.load(inputStream);
			}
		} catch( IOException exception ) {
			// A read error fails class initialization, so the first call to any getter throws.
			throw new ExceptionInInitializerError(exception);
		}
	}

	public static String getCharacterEncoding() {
		return properties.getProperty("characterEncoding", "UTF-8");
	}

	public static String getSeedPrefix() {
		return properties.getProperty("seedPrefix", "_E2E_SEED_");
	}

	public static String getEncryptionPrefix() {
		return properties.getProperty("encryptionPrefix", "_E2E_ENC_");
	}

	public static String getExtEncryptionPrefix() {
		return properties.getProperty("extEncryptionPrefix", "_E2E_EXT_");
	}

	public static String getIntegrityVerificationPrefix() {
		return properties.getProperty("integrityVerificationPrefix", "_E2E_IV_");
	}

	public static String getSecurePrefix() {
		return properties.getProperty("securePrefix", "_E2E_SECURE_");
	}

	public static String getInsecurePrefix() {
		return properties.getProperty("insecurePrefix", "_E2E_INSECURE_");
	}

	// A path relative to the working directory
	public static String getPrivateKeyFile() {
		return properties.getProperty("privateKeyFile", "e2e-private.der");
	}
}
