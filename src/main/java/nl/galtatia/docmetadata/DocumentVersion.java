package nl.galtatia.docmetadata;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * Data class representing an specific version of a document.
 */
public class DocumentVersion {

	private static final Logger logger = Logger.getLogger("nl.galtatia.docmetadata");

	private int edlVersionNumber;

	private String firstIssuedDate;

	private String invalidDate;

	private SupportType chipSupport;

	private ReadLocationInfo readLocation;

	private AccessControlLimitationType accessControlLimitation;

	private Boolean extendedLengthAPDUFallbackSupported;

	private Set<ValidityRange> validity;

	private AccessControlLimitationType accessControlLimitationIOS;

	private AccessControlLimitationType accessControlLimitationAndroid;

	/**
	 * Constructor. The {@link #edlVersionNumber} will be <code>-1</code>.
	 * 
	 * @param firstIssuedDate
	 *            the date the document was first issued
	 * @param invalidDate
	 *            the date this version of the document becomes invalid
	 * @param chipSupport
	 *            the chip support on device
	 * @param readLocation
	 *            the read location(s) if MRTD
	 * @param accessControlLimitation
	 *            the access control limitation stored in {@link DocumentVersion}
	 * @param isExtendedLengthAPDUFallbackSupported
	 *            whether or not the extended length APDU fallback is supported
	 * @param validity
	 *            the validity ranges in use
	 * @param accessControlLimitationIOS
	 *            the iOS access control limitation. Can be <code>null</code>.
	 * @param accessControlLimitationAndroid
	 *            the Android access control limitation. Can be <code>null</code>.
	 */
	public DocumentVersion(String firstIssuedDate, String invalidDate, SupportType chipSupport,
			ReadLocationInfo readLocation, AccessControlLimitationType accessControlLimitation,
			Boolean isExtendedLengthAPDUFallbackSupported, Set<ValidityRange> validity,
			AccessControlLimitationType accessControlLimitationIOS,
			AccessControlLimitationType accessControlLimitationAndroid) {
		// -1 marks "no eDL version number"; toASN1Primitive leaves out tag 1 for negative values.
		this(-1, firstIssuedDate, invalidDate, chipSupport, readLocation, accessControlLimitation,
				isExtendedLengthAPDUFallbackSupported, validity, accessControlLimitationIOS,
				accessControlLimitationAndroid);
	}

	/**
	 * Every field is written as an implicitly tagged element, 1 to 10, and null fields are left
	 * out; the ASN.1 constructor maps these same tag numbers back.
	 */
	ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector documentVersion = new ASN1EncodableVector();

		/* Encode version number */
		if (edlVersionNumber >= 0)
			documentVersion.add(new DLTaggedObject(false, 1, Asn1Codec.encodeInt(edlVersionNumber)));

		/* Encode date strings */
		if (firstIssuedDate != null)
			documentVersion.add(new DLTaggedObject(false, 2, Asn1Codec.encodeString(firstIssuedDate)));
		if (invalidDate != null)
			documentVersion.add(new DLTaggedObject(false, 3, Asn1Codec.encodeString(invalidDate)));

		/* Encode support type */
		if (chipSupport != null)
			documentVersion.add(new DLTaggedObject(false, 4, Asn1Codec.encodeInt(chipSupport.getCode())));

		/* Encode read-location(s) */
		if (readLocation != null)
			documentVersion.add(new DLTaggedObject(false, 5, Asn1Codec.encodeInt(readLocation.getCode())));

		/* Encode access control limitation */
		if (accessControlLimitation != null)
			documentVersion.add(new DLTaggedObject(false, 6, Asn1Codec.encodeInt(accessControlLimitation.getCode())));

		/* Encode is-extended-length-apdu-fallback-supported */
		if (this.extendedLengthAPDUFallbackSupported != null)
			documentVersion.add(new DLTaggedObject(false, 7, Asn1Codec.encodeBoolean(extendedLengthAPDUFallbackSupported)));

		/* Encode validity ranges */
		if (!validity.isEmpty()) {
			// The validity set is never null here, because both constructors replace null with an
			// empty set.
			ASN1EncodableVector validityCollected = new ASN1EncodableVector();
			for (ValidityRange range : validity) {
				if (range == null)
					continue;
				validityCollected.add(range.toAsn1());
			}
			// Tag 8 wraps a SET under implicit tagging, so the decoder has to re-read it with
			// getBaseUniversal as a SET, not with getObject.
			documentVersion.add(new DLTaggedObject(false, 8, new DLSet(validityCollected)));
		}

		/* Encode access control limitation IOS */
		if (accessControlLimitationIOS != null)
			documentVersion.add(new DLTaggedObject(false, 9, Asn1Codec.encodeInt(accessControlLimitationIOS.getCode())));

		/* Encode access control limitation Android */
		if (accessControlLimitationAndroid != null)
			documentVersion.add(new DLTaggedObject(false, 10, Asn1Codec.encodeInt(accessControlLimitationAndroid.getCode())));

		/* Finally create sequence containing all collected tagged objects */
		return new DLSequence(documentVersion);
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DocumentVersion other = (DocumentVersion) obj;
		if (accessControlLimitation != other.accessControlLimitation)
			return false;
		if (chipSupport != other.chipSupport)
			return false;
		if (edlVersionNumber != other.edlVersionNumber)
			return false;
		if (firstIssuedDate == null) {
			if (other.firstIssuedDate != null)
				return false;
		} else if (!firstIssuedDate.equals(other.firstIssuedDate))
			return false;
		if (invalidDate == null) {
			if (other.invalidDate != null)
				return false;
		} else if (!invalidDate.equals(other.invalidDate))
			return false;
		if (extendedLengthAPDUFallbackSupported == null) {
			if (other.extendedLengthAPDUFallbackSupported != null)
				return false;
		} else if (!extendedLengthAPDUFallbackSupported
				.equals(other.extendedLengthAPDUFallbackSupported))
			return false;
		if (readLocation != other.readLocation)
			return false;
		if (validity == null) {
			if (other.validity != null)
				return false;
		} else if (!validity.equals(other.validity))
			return false;
		if (accessControlLimitationIOS != other.accessControlLimitationIOS)
			return false;
		if (accessControlLimitationAndroid != other.accessControlLimitationAndroid)
			return false;
		return true;
	}

	/**
	 * @return the type of access control needed to access the NFC chip, or <code>null</code> if
	 *         not set
	 */
	@Deprecated
	public AccessControlLimitationType getAccessControlLimitation() {
		return accessControlLimitation;
	}

	/**
	 * Returns the access control limitation for Android.
	 * See {@link AccessControlLimitationType} for details.
	 * 
	 * @return the access control limitation for Android, or <code>null</code> if not set
	 */
	public AccessControlLimitationType getAccessControlLimitationAndroid() {
		return accessControlLimitationAndroid;
	}

	/**
	 * Returns the access control limitation for iOS.
	 * See {@link AccessControlLimitationType} for details.
	 * 
	 * @return the access control limitation for iOS, or <code>null</code> if not set
	 */
	public AccessControlLimitationType getAccessControlLimitationIOS() {
		return accessControlLimitationIOS;
	}

	/**
	 * @return the type of chip support for this document version
	 */
	public SupportType getChipSupport() {
		return chipSupport;
	}

	/**
	 * @return the eDLVersion number or <code>-1</code> if it is not available
	 */
	public int getEDLVersionNumber() {
		return edlVersionNumber;
	}

	/**
	 * @return the firstIssuedDate
	 */
	public String getFirstIssuedDate() {
		return firstIssuedDate;
	}

	/**
	 * @return the invalidDate
	 */
	public String getInvalidDate() {
		return invalidDate;
	}

	/**
	 * @return the type of information needed to access the NFC chip
	 */
	public ReadLocationInfo getReadLocation() {
		return readLocation;
	}

	/**
	 * @return the validity ranges
	 */
	public Set<ValidityRange> getValidity() {
		return validity;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accessControlLimitation == null) ? 0 : accessControlLimitation.hashCode());
		result = prime * result + ((chipSupport == null) ? 0 : chipSupport.hashCode());
		result = prime * result + edlVersionNumber;
		result = prime * result + ((firstIssuedDate == null) ? 0 : firstIssuedDate.hashCode());
		result = prime * result + ((invalidDate == null) ? 0 : invalidDate.hashCode());
		result = prime * result + ((extendedLengthAPDUFallbackSupported == null) ? 0 : extendedLengthAPDUFallbackSupported.hashCode());
		result = prime * result + ((readLocation == null) ? 0 : readLocation.hashCode());
		result = prime * result + ((validity == null) ? 0 : validity.hashCode());
		result = prime * result + ((accessControlLimitationIOS == null) ? 0 : accessControlLimitationIOS.hashCode());
		result = prime * result + ((accessControlLimitationAndroid == null) ? 0 : accessControlLimitationAndroid.hashCode());
		return result;
	}

	/**
	 * Tells whether the extended length APDU fallback is supported (<code>true</code>), is not
	 * supported (<code>false</code>) or it is unknown (<code>null</code>).
	 * 
	 * @return <code>true</code>, <code>false</code> or <code>null</code> when this information is
	 *         missing
	 */
	public Boolean isExtendedLengthAPDUFallbackSupported() {
		return extendedLengthAPDUFallbackSupported;
	}

	/**
	 * Checks whether the current document version matches the given date of birth and expiry dates.
	 * 
	 * @param birthDate
	 *            the birth date
	 * @param expiryDate
	 *            the expiry date
	 * @return <code>true</code> if this version matches the given dates
	 */
	public boolean isValidFor(Date birthDate, Date expiryDate) {
		// A new formatter per call, because SimpleDateFormat is not thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

		Set<ValidityRange> validity = getValidity();
		Date firstIssuedDate = null;

		if (getFirstIssuedDate() != null) {
			try {
				firstIssuedDate = formatter.parse(getFirstIssuedDate());
			} catch (ParseException e) {
				logger.warning("Unable to parse first issued date: " + this.firstIssuedDate);
				/* We're not gonna use it then. */
				firstIssuedDate = null;
			}
		}

		// With no validity ranges, the only check is that the expiry date falls after the first
		// issued date; missing data counts as a match.
		if (validity.isEmpty()) {
			if (expiryDate == null || firstIssuedDate == null)
				return true; // we can't check, so we just return true
			return expiryDate.after(firstIssuedDate);
		}

		/* Check whether expiry and birthday given */
		if (birthDate == null || expiryDate == null)
			return false; // we cannot checks without having them

		Calendar birthCal = Calendar.getInstance();
		// The age below is measured between the birth date and the shifted expiry date, the issue
		// date of a document that was given its maximum validity.
		birthCal.setTime(birthDate);

		Date invalidDate = null;

		/* If set, store the invalid date. No exception thrown when parsing fails. */
		if (getInvalidDate() != null) {
			try {
				invalidDate = formatter.parse(getInvalidDate());
			} catch (ParseException e) {
				logger.warning("Unable to parse invalid date: " + this.invalidDate);
				/* The same as before. */
				invalidDate = null;
			}
		}

		for (ValidityRange range : validity) {
			Calendar issueCal;
			int monthSubtract = 0;
			int age;

			/* Months to subtract, taken from the max-validity if set */
			ValidityDuration maxValidity = range.getMaxValidity();
			if (maxValidity != null) {
				monthSubtract = maxValidity.getTotalMonths();
			}

			/* Adjust expiry date using monthSubtract */
			issueCal = Calendar.getInstance();
			issueCal.setTime(expiryDate);
			// For example, a max validity of 120 months moves the expiry date ten years earlier
			// before the age is computed.
			issueCal.add(Calendar.MONTH, -monthSubtract);

			/* Calculate the age in full years between both calendars */
			age = (issueCal.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR));
			if ((birthCal.get(Calendar.MONTH) > issueCal.get(Calendar.MONTH)) || ((birthCal.get(Calendar.MONTH) == issueCal
					.get(Calendar.MONTH)) && (birthCal.get(Calendar.DAY_OF_MONTH) > issueCal.get(Calendar.DAY_OF_MONTH)))) {
				age = age - 1;
			}

			/* Now test if test date falls in any of the ranges */
			if (range.contains(age)) {
				Date testDate = issueCal.getTime();

				/* If it the test date is before the first issued date, then return false */
				if (firstIssuedDate != null && testDate.before(firstIssuedDate))
					return false;

				// The invalid date is exclusive: a test date equal to it already fails.
				if (invalidDate != null && (testDate.equals(invalidDate) || testDate.after(invalidDate)))
					return false;

				/* Otherwise return true */
				return true;
			}
		}

		/* Nothing found, so returning false */
		return false;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "DocumentVersion [edlVersionNumber: " + edlVersionNumber + ", firstIssuedDate: "
				+ (firstIssuedDate == null ? "null" : firstIssuedDate) + ", invalidDate: "
				+ (invalidDate == null ? "null" : invalidDate) + ", chipSupport: " + chipSupport
				+ ", readLocation: " + readLocation + ", accessControlLimitation: "
				+ accessControlLimitation + ", isExtendedLengthAPDUFallbackSupported: "
				+ extendedLengthAPDUFallbackSupported + ", validity: " + validity
				+ ", accessControlLimitationIOS: " + accessControlLimitationIOS
				+ ", accessControlLimitationAndroid: " + accessControlLimitationAndroid + "]";
	}

	/** 
	 * Constructor where access control limitation for iOS and Android devices can be set explicitly.
	 * 
	 * @param edlVersionNumberNew
	 *            the versions number of the eDL, if any
	 * @param firstIssuedDate
	 *            the date the document was first issued
	 * @param invalidDate
	 *            the date this version of the document becomes invalid
	 * @param chipSupport
	 *            the chip support on device
	 * @param readLocation
	 *            the read location(s) if MRTD
	 * @param accessControlLimitation
	 *            the access control limitation stored in {@link DocumentVersion}
	 * @param isExtendedLengthAPDUFallbackSupported
	 *            whether or not the extended length APDU fallback is supported
	 * @param validity
	 *            the validity ranges in use
	 * @param accessControlLimitationIOS
	 *            the iOS access control limitation. Can be <code>null</code>.
	 * @param accessControlLimitationAndroid
	 *            the Android access control limitation. Can be <code>null</code>.
	 */
	public DocumentVersion(int edlVersionNumberNew, String firstIssuedDate, String invalidDate, SupportType chipSupport,
			ReadLocationInfo readLocation, AccessControlLimitationType accessControlLimitation,
			Boolean isExtendedLengthAPDUFallbackSupported, Set<ValidityRange> validity,
			AccessControlLimitationType accessControlLimitationIOS, AccessControlLimitationType accessControlLimitationAndroid) {
		this.edlVersionNumber = edlVersionNumberNew;
		this.firstIssuedDate = firstIssuedDate;
		this.invalidDate = invalidDate;
		this.chipSupport = chipSupport;
		this.readLocation = readLocation;
		this.accessControlLimitation = accessControlLimitation;
		this.extendedLengthAPDUFallbackSupported = isExtendedLengthAPDUFallbackSupported;
		this.validity = validity == null ? Collections.<ValidityRange> emptySet() : Collections
				.unmodifiableSet(validity);
		this.accessControlLimitationIOS = accessControlLimitationIOS;
		this.accessControlLimitationAndroid = accessControlLimitationAndroid;
	}

	/**
	 * Constructor.
	 * 
	 * @param is
	 *            the stream to read the document version from
	 * 
	 * @throws IOException
	 *             when the stream could not be read or its contents is not a valid
	 *             {@link DocumentVersion}.
	 */
	public DocumentVersion(InputStream is) throws IOException {
		this((is instanceof ASN1InputStream ? (ASN1InputStream) is : new ASN1InputStream(is))
				.readObject());
	}

	/**
	 * Constructor from {@link ASN1Object}.
	 * 
	 * @param documentVersion
	 *            the object to read the document version from
	 */
	DocumentVersion(ASN1Object documentVersion) {
		// The cast throws ClassCastException on anything but a sequence.
		Iterator<ASN1Encodable> seq = ((ASN1Sequence) documentVersion).iterator();

		/**
		 * We use a map to collect all {@link ASN1Primitive}. Afterwards we decode them from the
		 * map. This way, we don't have to have them encoded in a particular order.
		 */
		Map<Integer, ASN1Primitive> encodables = new HashMap<Integer, ASN1Primitive>();

		/* Now walk through all encodables and collect the tagged objects by tag number */
		while (seq.hasNext()) {
			int tagNo;
			ASN1Primitive value;

			ASN1Encodable next = seq.next();
			if (next instanceof ASN1TaggedObject) {
				ASN1TaggedObject tagged = ASN1TaggedObject.getInstance(next);
				tagNo = tagged.getTagNo();

				/* Special case: a context-specific tag 8 is read as a SET */
				if (tagNo == 8 && tagged.getTagClass() == BERTags.CONTEXT_SPECIFIC) {
					value = tagged.getBaseUniversal(false, BERTags.SET);
					encodables.put(tagNo, value);
					continue;
				}

				value = tagged.getObject();
				// A repeated tag number overwrites the earlier value, so the last occurrence wins.
				encodables.put(tagNo, value);
			}

			else if (next instanceof ASN1Set) {
				// An untagged set is still taken as validity ranges, but a tagged 8 found later
				// replaces it.
				logger.warning("Found untagged set in document version");
				Set<ValidityRange> validityRanges = parseValidityRanges((ASN1Set) next);
				this.validity = validityRanges;
			}

			else {
				// Any other untagged element aborts parsing of the whole version.
				throw new IllegalArgumentException("Unexpected object "
						+ next.getClass().getCanonicalName());
			}
		}

		/* Take all collected encodables and "decode" them */
		if (encodables.get(1) != null)
			edlVersionNumber = ((ASN1OctetString) encodables.get(1)).getOctets()[0] & 0xff;
		else
			edlVersionNumber = -1;

		/* Decoding date strings */
		if (encodables.get(2) != null)
			firstIssuedDate = Asn1Codec.decodeString(encodables.get(2));
		if (encodables.get(3) != null)
			invalidDate = Asn1Codec.decodeString(encodables.get(3));

		/* Decoding support type */
		if (encodables.get(4) != null)
			chipSupport = SupportType.getInstance(Asn1Codec.decodeInt(encodables.get(4)));

		/* Decoding read-location */
		if (encodables.get(5) != null)
			readLocation = ReadLocationInfo.getInstance(Asn1Codec.decodeInt(encodables.get(5)));

		/* Decoding access control limitation */
		if (encodables.get(6) != null)
			accessControlLimitation = AccessControlLimitationType.getInstance(Asn1Codec
					.decodeInt(encodables.get(6)));

		/* Decoding is-extended-length-apdu-fallback-supported */
		if (encodables.get(7) != null)
			this.extendedLengthAPDUFallbackSupported = Asn1Codec.decodeBoolean(encodables.get(7));

		/* Decoding validity */
		if ((encodables.get(8)) != null) {
			if (validity != null)
				logger.warning("Overwriting validity");
			validity = parseValidityRanges((ASN1Object) encodables.get(8));
		}

		// Validity is never null after construction, which isValidFor and toASN1Primitive rely on.
		if (validity == null)
			validity = Collections.emptySet();

		/* Decoding access control limitation for iOS */
		if (encodables.get(9) != null)
			accessControlLimitationIOS = AccessControlLimitationType.getInstance(Asn1Codec
					.decodeInt(encodables.get(9)));

		/* Decoding access control limitation for Android */
		if (encodables.get(10) != null)
			accessControlLimitationAndroid = AccessControlLimitationType.getInstance(Asn1Codec
					.decodeInt(encodables.get(10)));
	}

	private static Set<ValidityRange> parseValidityRanges(ASN1Object collectionOfRanges) {
		/* Decoding as list, since SET can be treated as SEQUENCE also */
		List<?> list = Asn1Codec.toList(collectionOfRanges);
		Set<ValidityRange> validityRanges = new HashSet<ValidityRange>(list.size());
		for (Object item : list) {
			validityRanges.add(new ValidityRange((ASN1Object) item));
		}
		return validityRanges;
	}
}
