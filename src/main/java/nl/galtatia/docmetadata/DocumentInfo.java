package nl.galtatia.docmetadata;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;

/**
 * Data class representing the information about a document.
 */
public class DocumentInfo {

	private static final Logger logger = Logger.getLogger("nl.galtatia.docmetadata");
	private static final Comparator<DocumentVersion> dateComparator = new Comparator<DocumentVersion>() {

		@Override
		public int compare(DocumentVersion o1, DocumentVersion o2) {
			// A new formatter per call, because SimpleDateFormat is not thread-safe and this
			// comparator is shared statically.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			long diff;
			try {
				// The order is reversed (o2 minus o1), so sorting puts the latest first issued
				// date first. A version with a null or unparseable date ends up comparing as
				// equal.
				diff = format.parse(o2.getFirstIssuedDate()).getTime() - format.parse(o1.getFirstIssuedDate()).getTime();
				// The millisecond difference is turned into whole days before the int cast, so the
				// value never overflows; for example, 20200102 against 20200101 gives 1.
				return (int)(diff/(1000*60*60*24));
			} catch (ParseException | NullPointerException e) {
				logger.log(Level.WARNING, "Error parsing date", e);
			}
			// When a parse fails the pair counts as equal, so such versions keep no defined place
			// in the sort order.
			return 0;
			
		}
	};

	/**
	 * The issuing country code.
	 */
	private final String issuingCountryCode;

	/**
	 * The document code.
	 */
	private final String documentCode;

	/**
	 * Immutable set of document versions contained in the document info.
	 */
	private final Set<DocumentVersion> versions;

	/**
	 * Constructor. A <code>null</code> versions set is converted to an empty set.
	 * 
	 * @param issuingCountryCode
	 *            the issuing country code
	 * @param documentCode
	 *            the document code
	 * @param versions
	 *            the set of versions
	 */
	public DocumentInfo(final String issuingCountryCode, final String documentCode, Set<DocumentVersion> versions) {
		this.issuingCountryCode = issuingCountryCode;
		this.documentCode = documentCode;
		// The set is wrapped, not copied, so later changes by the caller to the passed set still
		// show through this view.
		this.versions = versions == null ? Collections.<DocumentVersion> emptySet() : Collections.unmodifiableSet(versions);
	}

	ASN1Primitive toASN1Primitive2() {
		ASN1EncodableVector documentInfo = new ASN1EncodableVector();

		/* Encode strings */
		documentInfo.add(new DERUTF8String(issuingCountryCode).toASN1Primitive());
		// The order issuing country, document code, versions set is the order the ASN.1
		// constructor reads back by position; changing it breaks decoding.
		documentInfo.add(new DERUTF8String(documentCode).toASN1Primitive());

		/* Add versions to set */
		ASN1EncodableVector encodableVersions = new ASN1EncodableVector();
		for (DocumentVersion version : versions) {
			// Null entries are left out of the encoding, so a round trip never gives them back.
			if (version == null)
				continue;
			encodableVersions.add(version.toASN1Primitive());
		}

		/* Add versions-set to DOCUMENT_INFO */
		documentInfo.add(new DLSet(encodableVersions));

		/* Finally create sequence of document info and return it */
		return new DLSequence(documentInfo);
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
		DocumentInfo other = (DocumentInfo) obj;
		if (documentCode == null) {
			if (other.documentCode != null)
				return false;
		} else if (!documentCode.equals(other.documentCode))
			return false;
		if (issuingCountryCode == null) {
			if (other.issuingCountryCode != null)
				return false;
		} else if (!issuingCountryCode.equals(other.issuingCountryCode))
			return false;
		// The versions set is never null after construction, so this branch only keeps the usual
		// equals pattern intact.
		if (versions == null) {
			if (other.versions != null)
				return false;
		} else if (!versions.equals(other.versions))
			return false;
		return true;
	}

	/**
	 * @return the document code
	 */
	public String getDocumentCode() {
		return documentCode;
	}

	/**
	 * @return the binary encoding of this class
	 */
	public byte[] getEncoded() {
		try {
			// DER encoding sorts the versions SET, so the bytes do not depend on the iteration
			// order of the HashSet.
			return toASN1Primitive2().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			/* Cannot happen! */
			throw new IllegalStateException("Cannot happen", e);
		}

	}

	/**
	 * @return the issuingCountryCode
	 */
	public String getIssuingCountryCode() {
		return issuingCountryCode;
	}

	/**
	 * Returns the newest (i.e. in terms of <code>firstIssuedDate</code>) version that matches the
	 * given dates or <code>null</code> if none matches.
	 * 
	 * @param birthDate
	 *            the birth date
	 * @param expiryDate
	 *            the expiry date
	 * @return the matching document version, if available
	 */
	public DocumentVersion getNewestMatchingVersionFor(Date birthDate, Date expiryDate) {
		// A version with no valid match is left out; if the set is empty, null is returned without
		// sorting.
		List<DocumentVersion> matchingVersions = new ArrayList<>(versions.size()); // maximum size
		for (DocumentVersion version : versions) {
			if (!version.isValidFor(birthDate, expiryDate))
				continue;
			matchingVersions.add(version);
		}

		/* Check if there are matches */
		int size = matchingVersions.size();
		if (size == 0)
			return null;

		// Sorting with the descending comparator puts the latest first issued date at index 0.
		Collections.sort(matchingVersions, dateComparator);
		return matchingVersions.get(0);
	}

	/**
	 * Returns the newest version that contains the given EDL version number
	 * or <code>null</code> if none matches.
	 * 
	 * @param edlVersionNumberToMatch the EDL version number to match
	 * @return the matching document version, if available
	 */
	public DocumentVersion getNewestMatchingVersionForEDLVersion(int edlVersionNumberToMatch) {
		List<DocumentVersion> matchingVersions = new ArrayList<>(versions.size()); // maximum size
		DocumentVersion version;
		for (DocumentVersion version0 : versions) {
			version = version0;
			// With the default version number of -1, a search for -1 would match versions stored
			// without one, but MetadataDB only calls this with values of 0 or more.
			if (version.getEDLVersionNumber() != edlVersionNumberToMatch)
				continue;
			matchingVersions.add(version);
		}

		/* Check if there are matches */
		int size = matchingVersions.size();
		if (size == 0)
			return null;

		// Of several versions with the same eDL number, the one first issued latest wins.
		Collections.sort(matchingVersions, dateComparator);
		return matchingVersions.get(0);
	}

	/**
	 * @return the immutable set of version. If none available this is an empty set
	 */
	public Set<DocumentVersion> getVersions() {
		return versions;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((documentCode == null) ? 0 : documentCode.hashCode());
		result = prime * result + ((issuingCountryCode == null) ? 0 : issuingCountryCode.hashCode());
		result = prime * result + ((versions == null) ? 0 : versions.hashCode());
		return result;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "DocumentInfo [issuingCountryCode: " + issuingCountryCode + ", documentCode: "
				+ documentCode + ", versions: " + versions + "]";
	}

	/**
	 * Constructor taking an {@link InputStream} as input.
	 * 
	 * @param is
	 *            the input stream
	 * @throws IOException
	 *             when the stream could not be read or when the contents is not a valid
	 *             representation of a {@link DocumentInfo}.
	 */
	public DocumentInfo(InputStream is) throws IOException {
		// An existing ASN1InputStream is reused so its state and limits stay in place; the stream
		// is not closed here.
		this(checkedObject((is instanceof ASN1InputStream ? (ASN1InputStream) is : new ASN1InputStream(is))
				.readObject()));
	}

	private static ASN1Primitive checkedObject(ASN1Primitive obj) throws IOException {
		try {
			new DocumentInfo(obj);
		} catch (ClassCastException | NoSuchElementException | NullPointerException e) {
			throw new IOException("Invalid document info encoding", e);
		}
		return obj;
	}

	/**
	 * Internally used constructor.
	 * 
	 * @param sequence
	 *            the sequence it will get its input from
	 */
	DocumentInfo(ASN1Object sequence) {

		/* Extract ASN1Primitive from ASN.1 structure */
		Iterator<?> it = ((ASN1Sequence) sequence).iterator();

		// Fields are read by position: country, then code, then the versions set. A short sequence
		// throws NoSuchElementException, and a wrong type throws ClassCastException.
		ASN1Primitive issuingCountryCode = ((ASN1Encodable) it.next()).toASN1Primitive();
		this.issuingCountryCode = ((ASN1String) issuingCountryCode).getString();

		ASN1Primitive documentCode = ((ASN1Encodable) it.next()).toASN1Primitive();
		this.documentCode = ((ASN1String) documentCode).getString();

		ASN1Set versions = (ASN1Set) it.next();
		// This set stays mutable, unlike sets passed to the public constructor, but it is never
		// exposed other than through getVersions.
		this.versions = new HashSet<DocumentVersion>(versions.size()); // exact size
		// Duplicate encoded versions collapse into one because DocumentVersion defines equals.
		for (Object v : versions) {
			DocumentVersion version = new DocumentVersion((ASN1Object) v);
			this.versions.add(version);
		}
	}
}
