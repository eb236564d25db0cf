package kr.co.ixdador.e2e.filters;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the fields of one request with the AES key that its seed carries.
 */
public class E2EDecrypter {
	private SecretKeySpec secretKey;

	public E2EDecrypter( String seedValue ) throws GeneralSecurityException, IOException {
		// The key file is read for each request, so a replaced key needs no restart.
		byte[] privateKey = Files.readAllBytes(Paths.get(E2EConfig.getPrivateKeyFile()));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
		secretKey = new SecretKeySpec(cipher.doFinal(Base64.getDecoder().decode(seedValue)), "AES");
	}

	// The value is Base64 of a 16-byte IV followed by the ciphertext.
	public String decrypt( String value ) throws GeneralSecurityException, IOException {
		byte[] bytes = Base64.getDecoder().decode(value);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bytes, 0, 16));
		return new String(cipher.doFinal(bytes, 16, bytes.length - 16), E2EConfig.getCharacterEncoding());
	}

	// Returns null instead of throwing, so the caller can mark the field insecure.
	public String decryptExt( String value ) {
		try {
			return decrypt(value);
		} catch( Exception exception ) {
			return null;
		}
	}

	public boolean verify( String plain, String decrypted ) {
		return decrypted.equals(plain);
	}
}
