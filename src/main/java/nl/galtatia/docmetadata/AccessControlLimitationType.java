package nl.galtatia.docmetadata;

/**
 * Documents the method used for access control if available. Some documents can be read only after
 * a special authentication mechanism like PACE or BAC.
 * 
 * <p>
 * See {@link DocumentVersion#getAccessControlLimitation()},
 * {@link DocumentVersion#getAccessControlLimitationAndroid()} and
 * {@link DocumentVersion#getAccessControlLimitationIOS()}. Each of these returns <code>null</code>
 * when no value was stored for the document version.
 */
public enum AccessControlLimitationType {

	/* Note that ASN.1 enums start counting at 1 */

	NONE(1),
	/**
	 * The numeric codes are what gets encoded, so renumbering a constant changes how stored data
	 * decodes; values must stay unique for getInstance to find the right constant.
	 */
	NO_PACE(2),
	NO_BAC(3),
	UNKNOWN(4);

	private final int code;

	private AccessControlLimitationType(int code) {
		this.code = code;
	}

	/**
	 * @param code
	 *            the numeric value representing this enum value
	 * @return the correct instance of the enum
	 * @throws NumberFormatException
	 *             when there is no instance with {@link #getCode()} is equal to the given code
	 */
	public static AccessControlLimitationType getInstance(int code) {
		for (AccessControlLimitationType value : values())
			if (value.getCode() == code)
				return value;
		// An unknown code, for example 0 or 5, fails here instead of mapping to UNKNOWN, so
		// decoding a version with such a value aborts.
		throw new NumberFormatException("Invalid code " + code);
	}

	/**
	 * @return the numeric value representing this enum value
	 */
	public int getCode() {
		return code;
	}
}
