/*
 * Wraps a servlet request so that its parameters come back decrypted and checked. The constructor
 * runs once: it reads a seed parameter, decrypts prefixed parameters and verifies integrity pairs.
 * It records the outcome in two maps: values to add and parameter names to hide. `getParameterMap`
 * applies those maps to a copy of the wrapped request's parameters and caches the result until the
 * wrapped parameters change. The other getters read through that map. An insecure-prefix marker
 * parameter shows whether any step failed.
 */
package kr.co.ixdador.e2e.filters;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class E2ERequestWrapper extends HttpServletRequestWrapper {
	private static Logger logger = Logger.getLogger(E2ERequestWrapper.class.getName());

	/**
	 * Maps a parameter name to a single value, which may be null, that replaces whatever the
	 * wrapped request holds under that name.
	 */
	private HashMap addedValues = new HashMap();
	/**
	 * Names to hide from callers; only the keys are used.
	 */
	private HashMap removedKeys = new HashMap();
	/**
	 * Built on the first `getParameterMap` call; `lastParameters` is the wrapped map it was built
	 * from.
	 */
	private HashMap cachedParameters = null;
	private HashMap lastParameters = null;

	public E2ERequestWrapper( HttpServletRequest httpServletRequest ) throws UnsupportedEncodingException {
		super(httpServletRequest);

		// Set to 1 by any failed decryption, failed verification or exception; it decides the
		// marker at the end.
		int result = 0;

		// Must run before the first parameter read, or the container may already have decoded the
		// parameters with another encoding.
		httpServletRequest.setCharacterEncoding(E2EConfig.getCharacterEncoding());

		try {
			String seedValue = httpServletRequest.getParameter(E2EConfig.getSeedPrefix());
			// Without a seed nothing is decrypted and `result` stays 0, so the marker is hidden.
			if( (seedValue != null) && (seedValue.length() != 0) ) {
				E2EDecrypter e2eDecrypter = new E2EDecrypter(seedValue);

				for( Iterator iterator = httpServletRequest.getParameterMap().entrySet().iterator(); iterator.hasNext(); ) {
					Map.Entry entry = (Map.Entry)iterator.next();
					String key = (String)entry.getKey();
					String[] values = (String[])entry.getValue();

					if( key.startsWith(E2EConfig.getEncryptionPrefix()) ) {
						key = key.substring( E2EConfig.getEncryptionPrefix().length() );
						String[] decryptedValues = new String[values.length];
						for( int i = 0; i < values.length; i++ ) {
							decryptedValues[i] = e2eDecrypter.decrypt(values[i]);
						}
						// Every value is decrypted, but only the first is kept, under both the
						// bare name and the secure-prefixed name.
						addedValues.put(key, decryptedValues[0]);
						addedValues.put(E2EConfig.getSecurePrefix() + key, decryptedValues[0]);
						removedKeys.put(E2EConfig.getInsecurePrefix() + key, "");
					} else if( key.startsWith(E2EConfig.getExtEncryptionPrefix()) ) {
						key = key.substring( E2EConfig.getExtEncryptionPrefix().length() );
						String value = e2eDecrypter.decryptExt(values[0]);
						// A null from `decryptExt` is stored as is, so the name appears in the map
						// but `getParameter` returns null for it.
						if( value == null ) {
							addedValues.put(key, value);
							addedValues.put(E2EConfig.getInsecurePrefix() + key, value);
							removedKeys.put(E2EConfig.getSecurePrefix() + key, "");
							result = 1;
						} else {
							addedValues.put(key, value);
							addedValues.put(E2EConfig.getSecurePrefix() + key, value);
							removedKeys.put(E2EConfig.getInsecurePrefix() + key, "");
						}
					} else if( key.startsWith(E2EConfig.getIntegrityVerificationPrefix()) ) {
						key = key.substring( E2EConfig.getIntegrityVerificationPrefix().length() );
						// Reads the plain value from the wrapped request, not through this
						// wrapper's overrides.
						String plainValue = httpServletRequest.getParameter(key);
						String decryptedValue = e2eDecrypter.decryptExt(values[0]);
						if( decryptedValue == null ) {
							decryptedValue = "";
						}

						if( e2eDecrypter.verify(plainValue, decryptedValue) ) {
							addedValues.put(E2EConfig.getSecurePrefix() + key, decryptedValue);
							removedKeys.put(E2EConfig.getInsecurePrefix() + key, "");
						} else {
							addedValues.put(E2EConfig.getInsecurePrefix() + key, decryptedValue);
							removedKeys.put(E2EConfig.getSecurePrefix() + key, "");
							result = 1;
						}
					}
				}
			}
		} catch( Exception exception ) {
			logger.warning("Kings E2E Filter Exception: " + exception.getClass().getName() + " " + exception.getMessage());
			// Drops every decrypted value but keeps the names already queued for removal.
			addedValues.clear();
			addedValues.put("_E2E_FILTER_EXCEPTION_", exception.getClass().getName() + ": " + exception.getMessage());
			result = 1;
		}

		if( result != 0 ) {
			addedValues.put(E2EConfig.getInsecurePrefix(), E2EConfig.getInsecurePrefix());
		} else {
			removedKeys.put(E2EConfig.getInsecurePrefix(), "");
		}

		// Only a snapshot; the cache itself is still null, so the first `getParameterMap` call
		// builds it.
		lastParameters = new HashMap(httpServletRequest.getParameterMap());
	}

	public String getParameter( String key ) {
		// Reads through `getParameterMap` so that added and removed names apply here too.
		String[] values = (String[])getParameterMap().get(key);
		if( (values != null) && (values.length > 0) ) {
			return values[0];
		}
		return null;
	}

	@Override
	public Map getParameterMap() {
		Map source = super.getParameterMap();

		// Reuse the cached map while the underlying parameters are unchanged
		boolean same = false;
		if( cachedParameters != null) {
			if( lastParameters != null ) {
				if( source.size() == lastParameters.size() ) {
					same = true;
					for( Iterator it = source.entrySet().iterator(); it.hasNext(); ) {
						Map.Entry e = (Map.Entry) it.next();
						// A name missing from the snapshot yields null, which compares unequal to
						// any array, so the map is rebuilt.
						if( !Arrays.equals((Object[]) e.getValue(), (Object[]) lastParameters.get(e.getKey())) ) {
							same = false;
							break;
						}
					}
				}
			}
		}

		if( same ) {
			return Collections.unmodifiableMap(cachedParameters);
		}

		cachedParameters = new HashMap(super.getParameterMap());

		Set keySet = removedKeys.keySet();
		String key;
		// The removal runs in the update clause, after each `next()` has assigned `key`.
		for( Iterator iterator = keySet.iterator(); iterator.hasNext(); cachedParameters.remove(key) ) {
			key = (String) iterator.next();
		}

		// Additions run after removals, so a name in both maps ends up holding the added value.
		for( Iterator iterator = addedValues.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry entry = (Map.Entry)iterator.next();
			// An added value replaces all the key held; the wrapped request's arrays are never written.
			cachedParameters.put(entry.getKey(), new String[]{ (String)entry.getValue() });
		}

		// Records the state this cache was built from, for the next comparison.
		lastParameters = new HashMap(source);
		return Collections.unmodifiableMap(cachedParameters);
	}

	public Enumeration getParameterNames() {
		// Names include added ones and exclude removed ones, because they come from the same map.
		return Collections.enumeration(getParameterMap().keySet());
	}

	public String[] getParameterValues( String key ) {
		return (String[]) getParameterMap().get(key);
	}
}
