/*
 * Runs E2EFilter against mock requests. A new RSA key pair is made once, its private key is
 * written where E2EConfig points, and a random AES key is RSA-encrypted into the seed. Each test
 * fills the request with the seed and name/value pairs, runs the filter, and checks what the
 * wrapped request exposes.
 */
package kr.co.ixdador.e2e.filters;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class E2EFilterTest {
	/**
	 * One 16-byte AES key is shared by all tests, so every value from enc matches the seed.
	 */
	private static SecretKeySpec aesKey = new SecretKeySpec(new SecureRandom().generateSeed(16), "AES");
	private static String seed;
	/**
	 * JUnit makes a new instance for each test, so each test starts with a fresh request.
	 */
	private MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// This writes into the working directory and replaces any key file already there.
		Files.write(Paths.get(E2EConfig.getPrivateKeyFile()), keyPair.getPrivate().getEncoded());
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
		// The seed is Base64 of the RSA-encrypted raw key bytes, the form E2EDecrypter's
		// constructor reverses.
		seed = Base64.getEncoder().encodeToString(cipher.doFinal(aesKey.getEncoded()));
	}

	// Encrypts as the browser client does, under a random IV.
	private static String enc( String text ) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, aesKey);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The IV goes first because E2EDecrypter.decrypt takes the first 16 bytes as the IV.
		out.write(cipher.getIV());
		out.write(cipher.doFinal(text.getBytes("UTF-8")));
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	// Returns the request that the page behind E2EFilter sees.
	private HttpServletRequest filter( String seedValue, String... parameters ) throws Exception {
		request.addParameter("_E2E_SEED_", seedValue);
		// Parameters come in name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for( int i = 0; i < parameters.length; i += 2 ) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		MockFilterChain chain = new MockFilterChain();
		new E2EFilter().doFilter(request, new MockHttpServletResponse(), chain);
		// MockFilterChain keeps the request the filter passed on, which is the wrapper.
		return (HttpServletRequest)chain.getRequest();
	}

	@Test
	public void cleanRequestPassesWithoutClientFlag() throws Exception {
		// With no encrypted fields, the plain fields should pass and the client's own
		// _E2E_INSECURE_ flag should be dropped.
		HttpServletRequest page = filter("", "name", "kim", "_E2E_INSECURE_", "1");
		assertEquals("kim", page.getParameter("name"));
		assertNull(page.getParameter("_E2E_INSECURE_"));
	}

	@Test
	public void encryptedFieldIsDecrypted() throws Exception {
		// A client-sent _E2E_INSECURE_name is expected to be removed.
		HttpServletRequest page = filter(seed, "_E2E_ENC_name", enc("홍길동"), "_E2E_INSECURE_name", "x", "_E2E_INSECURE_", "1");
		assertEquals("홍길동", page.getParameter("name"));
		assertEquals("홍길동", page.getParameter("_E2E_SECURE_name"));
		assertFalse(page.getParameterMap().containsKey("_E2E_INSECURE_name"));
		assertNull(page.getParameter("_E2E_INSECURE_"));
	}

	@Test
	public void extFieldIsDecryptedOrMarkedInsecure() throws Exception {
		// Here "bad" cannot be decrypted, so b should be left out, marked insecure, and stripped
		// of the client's _E2E_SECURE_b.
		HttpServletRequest page = filter(seed, "_E2E_EXT_a", enc("1"), "_E2E_EXT_b", "bad", "_E2E_SECURE_b", "x");
		assertEquals("1", page.getParameter("_E2E_SECURE_a"));
		assertNull(page.getParameter("b"));
		assertTrue(page.getParameterMap().containsKey("_E2E_INSECURE_b"));
		assertNull(page.getParameter("_E2E_SECURE_b"));
		assertNotNull(page.getParameter("_E2E_INSECURE_"));
	}

	@Test
	public void plainFieldIsVerified() throws Exception {
		// The decrypted copy of a matches its plain value, but b's copy decrypts to 3 against a
		// plain 2. That mismatch should put 3 under _E2E_INSECURE_b.
		HttpServletRequest page = filter(seed, "a", "1", "_E2E_IV_a", enc("1"), "b", "2", "_E2E_IV_b", enc("3"));
		assertEquals("1", page.getParameter("_E2E_SECURE_a"));
		assertEquals("3", page.getParameter("_E2E_INSECURE_b"));
		assertNull(page.getParameter("_E2E_SECURE_b"));
		assertNotNull(page.getParameter("_E2E_INSECURE_"));
	}

	@Test
	public void badSeedOrValueIsReported() throws Exception {
		// Each case makes either the seed or the _E2E_ENC_ value impossible to decrypt.
		for( String[] parameters : new String[][]{ { "AAAA", "x" }, { seed, "AAAA" } } ) {
			// The request is replaced so that parameters from the previous pass do not remain.
			request = new MockHttpServletRequest();
			HttpServletRequest page = filter(parameters[0], "_E2E_EXT_a", enc("1"), "_E2E_ENC_b", parameters[1]);
			assertTrue(page.getParameter("_E2E_FILTER_EXCEPTION_").contains(": "));
			assertNotNull(page.getParameter("_E2E_INSECURE_"));
			// Even the valid ext field should be absent once any failure is reported.
			assertNull(page.getParameter("a"));
		}
	}

	@Test
	public void accessorsAgreeAndFollowTheRequest() throws Exception {
		HttpServletRequest page = filter(seed, "_E2E_ENC_a", enc("1"));
		assertEquals("1", page.getParameter("a"));
		assertArrayEquals(new String[]{ "1" }, page.getParameterValues("a"));
		assertTrue(Collections.list(page.getParameterNames()).contains("a"));
		// A forward with a query string adds to the wrapped request's own parameters.
		request.addParameter("c", "3");
		assertEquals("3", page.getParameter("c"));
		assertEquals("1", page.getParameter("a"));
	}

	@Test
	public void decryptedValueReplacesEveryValue() throws Exception {
		// Both spoofed secure values and both plain card values should give way to the single
		// decrypted value.
		HttpServletRequest page = filter(seed, "_E2E_SECURE_card", "spoof", "_E2E_SECURE_card", "spoof2", "card", "1", "card", "2", "_E2E_EXT_card", enc("4111"));
		assertArrayEquals(new String[]{ "4111" }, page.getParameterValues("_E2E_SECURE_card"));
		assertArrayEquals(new String[]{ "4111" }, page.getParameterValues("card"));
		// The underlying request keeps what the client sent.
		assertArrayEquals(new String[]{ "spoof", "spoof2" }, request.getParameterValues("_E2E_SECURE_card"));
	}
}
