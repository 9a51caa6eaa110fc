package nl.galtatia.docmetadata;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.InterpreterUtil;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DLSequence;

/**
 * Database class for document metadata.
 * 
 */
public class MetadataDB {

	private static final Logger logger = Logger.getLogger("nl.galtatia.docmetadata");

	/**
	 * Timestamp when this database was created. This will be a negative value for databases in the
	 * older format without a timestamp.
	 */
	private final long creationTimeStamp;

	/**
	 * Immutable list containing the document info elements.
	 */
	private final List<DocumentInfo> documentInfos;

	/**
	 * Constructor.
	 * 
	 * @param creationTimestamp
	 *            the creation timestamp. MAY be a negative value when no timestamp is available
	 * @param documentInfos
	 *            list of document info elements to store in this database
	 */
	public MetadataDB(long creationTimestamp, List<DocumentInfo> documentInfos) {
		this.creationTimeStamp = creationTimestamp;
		// The list is wrapped, not copied, and a null list throws NullPointerException here.
		this.documentInfos = Collections.unmodifiableList(documentInfos);
	}

	/**
	 * Returns this object as {@link ASN1Primitive}.
	 * 
	 * @return a sequence of the timestamp and the document infos
	 */
	ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector documentInfosAsEncodables = new ASN1EncodableVector(documentInfos.size()); // exact

		/* Encode document infos */
		for (DocumentInfo info : documentInfos) {
			if (info == null)
				continue;
			documentInfosAsEncodables.add(info.toASN1Primitive2());
		}

		/* Collect all document infos in ASN1 compatible type */
		ASN1EncodableVector collector = new ASN1EncodableVector(2); // exact
		// The timestamp comes first and the list of infos second, matching the newer format that
		// the stream constructor detects.
		collector.add(Asn1Codec.toAsn1Integer(creationTimeStamp));
		collector.add(new DLSequence(documentInfosAsEncodables));
		return new DLSequence(collector);
	}

	/**
	 * @return the timestamp when this database was created
	 */
	public long getCreationTimeStamp() {
		return creationTimeStamp;
	}

	/**
	 * @return an immutable list containing all document info elements stored in this database
	 */
	public List<DocumentInfo> getDocumentInfos() {
		return Collections.unmodifiableList(documentInfos);
	}

	/**
	 * Returns the document version for a given document code, issuing country, birth date and
	 * expiration date. The birth date and expiration date are used if multiple "versions" of the document
	 * are available and we want to select the correct version according to the validity ranges.
	 * 
	 * @param documentCode
	 *            the document code
	 * @param issuingCountry
	 *            the issuing country
	 * @param birthDate
	 *            the birth date in MRZ format
	 * @param expiration
	 *            the expiration date in MRZ format
	 * @return a document version that matches the given data or <code>null</code> if no such version
	 *         was found or a date is missing or cannot be parsed
	 */
	public DocumentVersion getDocumentVersion(String documentCode, String issuingCountry,
			String birthDate, String expiration) {
		return findDocumentVersion(documentCode, issuingCountry, birthDate, expiration, -1);
	}

	/**
	 * @return the DER encoded version of this {@link MetadataDB}
	 */
	public byte[] getEncoded() {
		try {
			return toASN1Primitive().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			/* Cannot happen! */
			throw new IllegalStateException("Cannot happen", e);
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "DocumentInfoDatabase [Creation timestamp: "
				+ (creationTimeStamp < 0 ? "-" : creationTimeStamp) + "Document-infos: "
				+ documentInfos.size() + "]";
	}

	/**
	 * Returns the document infos matching the given document code and issuing country.
	 * 
	 * @param documentCode
	 *            the document code
	 * @param issuingCountry
	 *            the issuing country
	 * @return the result
	 */
	public List<DocumentInfo> getDocumentInfos(String documentCode, String issuingCountry) {
		List<DocumentInfo> matches = new ArrayList<DocumentInfo>(documentInfos.size()); // maximum
																						// size
		for (DocumentInfo info : documentInfos) {
			// Matching ignores case, treats '<' as a space and trims, so MRZ padded values such as
			// "P<" match "P".
			if (!matchesField(documentCode, info.getDocumentCode()) || !matchesField(issuingCountry, info.getIssuingCountryCode()))
				continue;
			matches.add(info);
		}
		return matches;
	}

	/**
	 * Returns the document version for a given document code, issuing country and eDL version number.
	 * Note that <code>documentCode</code> and <code>issuingCountry</code> should still be set so we
	 * only search in the correct {@link DocumentInfo}.
	 * 
	 * @param documentCode
	 *            the document code
	 * @param issuingCountry
	 *            the issuing country
	 * @param edlVersionNumber
	 *            the eDL version number to match against a document version's versions number
	 * @return a document version that matches the given data or <code>null</code> if no such version
	 *         was found
	 */
	public DocumentVersion getDocumentVersion(String documentCode, String issuingCountry,
			int edlVersionNumber) {
		return findDocumentVersion(documentCode, issuingCountry, null, null, edlVersionNumber);
	}

	/**
	 * Constructor that takes an {@link InputStream} as parameter.
	 * 
	 * @param is
	 *            the input stream
	 * @throws IOException
	 *             when the stream could not be read or its contents cannot be read as valid
	 *             of {@link MetadataDB}.
	 */
	public MetadataDB(InputStream is) throws IOException {
		ASN1InputStream asn1In = (is instanceof ASN1InputStream) ? (ASN1InputStream) is
				: new ASN1InputStream(is);
		try {
			ASN1Sequence sequence = (ASN1Sequence) asn1In.readObject();

			/*
			 * First check what type of sequence we have. If it contains a sequence of document info-s,
			 * then it's an older version of the database.
			 */
			ASN1Encodable firstObject = sequence.getObjectAt(0);
			// The format is detected by the type of the first element: the older format is a bare
			// sequence of infos, while the newer one starts with a non-sequence timestamp.
			if (firstObject instanceof ASN1Sequence) {
				/* Older version of the database. Need to parse document infos only */
				creationTimeStamp = -1;
				documentInfos = parseDocumentInfos(sequence);
			} else {
				/* Newer version of database. Read timestamp and document-infos separately */
				creationTimeStamp = Asn1Codec.decodeTimestamp(firstObject);
				documentInfos = parseDocumentInfos((ASN1Sequence) sequence.getObjectAt(1));
			}
		} finally {
			try {
				// The stream is always closed, including a caller-supplied ASN1InputStream and the
				// stream it wraps.
				asn1In.close();
			} catch (IOException e) {
				logger.log(Level.FINE, "Error closing stream", e);
			}
		}
	}

	/**
	 * Finds a document version matching some of the given parameters. Depending on the eDL version
	 * number either the version number or the date information is used to find the document version.
	 * 
	 * @param documentCode
	 *            the document code
	 * @param issuingCountry
	 *            the issuing country code
	 * @param birthDate
	 *            the birth date
	 * @param expirationDate
	 *            the expiration date of the document
	 * @param edlVersionNumber
	 *            the EDL version number to filter against if set (>= 0)
	 * @return A match, if available or <code>null</code> if no found
	 */
	private DocumentVersion findDocumentVersion(String documentCode, String issuingCountry,
			String birthDate, String expirationDate, int edlVersionNumber) {
		// A negative number selects lookup by date; 0 or more selects lookup by eDL version.
		if (edlVersionNumber < 0)
			return findDocumentVersionByMrzDate(birthDate, expirationDate,
					getDocumentInfos(documentCode, issuingCountry));
		else
			return findDocumentVersionByEdlVersion(edlVersionNumber,
					getDocumentInfos(documentCode, issuingCountry));
	}

	/**
	 * Finds the newest document version (in terms of first issued date) from a list of document info
	 * elements that has the given eDL version number.
	 * 
	 * @param edlVersionNumber
	 *            the eDL version number to filter against
	 * @param infos
	 *            the list of document infos elements to filter on
	 * @return the match
	 */
	private static DocumentVersion findDocumentVersionByEdlVersion(int edlVersionNumber,
			List<DocumentInfo> infos) {
		// The first info in list order with a match wins, even if a later info has a newer
		// version.
		for (DocumentInfo info : infos) {
			DocumentVersion match = info.getNewestMatchingVersionForEDLVersion(edlVersionNumber);
			if (match != null)
				return match;
		}
		return null;
	}

	/**
	 * Tries to find a document version based on birth date and expiration date. These parameters are
	 * used to check against validity ranges of the {@link DocumentVersion}s.
	 * 
	 * @param birthDate
	 *            the birth date
	 * @param expirationDate
	 *            the date-of-expiry
	 * @param infos
	 *            the list of document infos elements to filter on
	 * @return the match or <code>null</code> if none found
	 */
	private static DocumentVersion findDocumentVersionByMrzDate(String birthDate,
			String expirationDate, List<DocumentInfo> infos) {
		if (null == birthDate || null == expirationDate) {
			return null;
		}

		/* Make sure expiry and birthday are Dates. */
		try {
			// The second argument is handed to interpretMRZDate, 0 for birth and 70 for expiry.
			Date birthInterpretedDate = InterpreterUtil.interpretMRZDate(birthDate,
					0);
			Date expiryInterpretedDate = InterpreterUtil.interpretMRZDate(expirationDate,
					70);
			/* Now iterate over versions and find next match. */
			for (DocumentInfo info : infos) {
				/* First get newest matching version */
				DocumentVersion match = info.getNewestMatchingVersionFor(birthInterpretedDate,
						expiryInterpretedDate);
				if (match != null)
					return match;
			}
		} catch (ParseException e) {
			// A date that cannot be parsed gives null instead of an exception.
			logger.log(Level.WARNING, "Error parsing date", e);
		}

		/* No match found */
		return null;
	}

	/**
	 * Parses the elements of an ASN.1 sequence into a list of {@link DocumentInfo} elements.
	 * 
	 * @param sequence
	 *            the sequence from which to parse and read
	 * @return the parsed list of document infos elements
	 */
	private static List<DocumentInfo> parseDocumentInfos(ASN1Sequence sequence) {
		List<DocumentInfo> infos = new ArrayList<>(sequence.size());
		for (ASN1Encodable element : sequence) {
			infos.add(new DocumentInfo((ASN1Object) element));
		}
		return infos;
	}

	/**
	 * Checks whether the given field matches the database field after replacing filler symbols
	 * with spaces, trimming and checking for case-insensitive equality. Two <code>null</code>
	 * values are treated as matching.
	 * 
	 * @param searchField
	 *            the search field
	 * @param dbField
	 *            the database field
	 * @return <code>true</code> whenever the fields match
	 */
	private static boolean matchesField(String searchField, String dbField) {
		// Reference equality covers the case where both are null.
		if (searchField == dbField)
			return true;
		if (searchField == null || dbField == null)
			return false;
		return searchField.replace("<", " ").trim()
				.equalsIgnoreCase(dbField.replace("<", " ").trim());
	}
}
