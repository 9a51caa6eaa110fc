package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Access to the internal state of a session, stored as serializable values by
 * key.
 */
public class ReadIDSessionInternalStateProxy {

	/**
	 * The old single-value API stores its value under this fixed key. New code must not use this
	 * key for anything else, or the two would overwrite each other.
	 */
	private static final String LEGACY_KEY = "legacy-object";

	private ReadIDSessionInternalStateProxy() {
		// Utility class, not intended to be instantiated.
	}

	/**
	 * Returns the object stored under the legacy key {@code "legacy-object"}, or
	 * {@code null} if no such value exists.
	 *
	 * @param readIDSession the session to read from; must not be {@code null}
	 * @return the stored object, or {@code null} if absent
	 * @deprecated Use {@link #getInternalState(ReadIDSession, String)} instead
	 */
	@Deprecated
	public static Serializable getInternalState(ReadIDSession readIDSession) {
		return getInternalState(readIDSession, LEGACY_KEY);
	}

	/**
	 * Stores an object under the legacy key {@code "legacy-object"}. If the
	 * session is {@code null} the call is silently ignored.
	 *
	 * @param readIDSession the session to write to; may be {@code null}
	 * @param value         the object to store
	 * @deprecated Use {@link #setInternalState(ReadIDSession, String, Serializable)} instead
	 */
	@Deprecated
	public static void setInternalState(ReadIDSession readIDSession, Serializable value) {
		setInternalState(readIDSession, LEGACY_KEY, value);
	}

	/**
	 * Returns the object stored under {@code key}, or {@code null} if no such
	 * entry exists.
	 *
	 * @param readIDSession the session to read from; must not be {@code null}
	 * @param key           the key to look up
	 * @return the stored object, or {@code null} if absent
	 */
	public static Serializable getInternalState(ReadIDSession readIDSession, String key) {
		// A null session causes a NullPointerException here. Only the setter tolerates null.
		return readIDSession.internalState.get(key);
	}

	/**
	 * Stores {@code value} under {@code key}. If {@code readIDSession} is
	 * {@code null} the call is silently ignored.
	 *
	 * @param readIDSession the session to write to; may be {@code null}
	 * @param key           the key to store the value under
	 * @param value         the object to store
	 */
	public static void setInternalState(ReadIDSession readIDSession, String key, Serializable value) {
		// Writing with a null session does nothing, so any value passed in is silently dropped.
		if (readIDSession == null) {
			return;
		}
		readIDSession.internalState.put(key, value);
	}
}
