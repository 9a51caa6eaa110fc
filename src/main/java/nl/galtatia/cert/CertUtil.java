package nl.galtatia.cert;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.security.auth.x500.X500Principal;

import net.sf.scuba.data.Country;
import net.sf.scuba.util.Hex;

import nl.galtatia.mrtd.JMRTDSecurityProvider;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.jmrtd.Util;

/**
 * Some common cert stuff, constants and static functionality.
 */
public final class CertUtil {

	public static final String KEY_USAGE_EXTENSION_OID = "2.5.29.15";
	public static final String SUBJECT_ALTERNATIVE_NAME_EXTENSION_OID = "2.5.29.17";
	public static final String SUBJECT_KEY_IDENTIFIER_EXTENSION_OID = "2.5.29.14";
	public static final String PRIVATE_KEY_USAGE_EXTENSION_OID = "2.5.29.16";
	public static final String ISSUER_ALTERNATIVE_NAME_EXTENSION_OID = "2.5.29.18";
	public static final String BASIC_CONSTRAINTS_EXTENSION_OID = "2.5.29.19";
	public static final String NAME_CONSTRAINTS_EXTENSION_OID = "2.5.29.30";
	public static final String POLICY_CONSTRAINTS_EXTENSION_OID = "2.5.29.36";
	public static final String POLICY_MAPPINGS_EXTENSION_OID = "2.5.29.33";

	public static final String ID_AT_COUNTRY_NAME = "2.5.4.6";
	public static final String ID_AT_STATE_OR_PROVINCE_NAME = "2.5.4.8";
	public static final String ID_AT_LOCALITY_NAME = "2.5.4.7";
	public static final String ID_AT_ORGANIZATION_NAME = "2.5.4.10";
	public static final String ID_AT_ORGANIZATIONAL_UNIT_NAME = "2.5.4.11";
	public static final String ID_AT_COMMON_NAME = "2.5.4.3";
	public static final String ID_AT_SERIAL_NUMBER = "2.5.4.5";

	private static final Logger LOGGER = Logger.getLogger("nl.galtatia.cert");

	private static final Provider BOUNCY_CASTLE_PROVIDER = JMRTDSecurityProvider.getBouncyCastleProvider();

	/**
	 * Return a selector that selects any X509Certificate.
	 */
	// FIXME: refactor this selector functionality to class, since it is more
	// than
	// a simple constant it is a stateless helper class that could support
	// multiple properties
	public static final CertSelector IDENTITY_SELECTOR = new X509CertSelector() {
		// Accepts any X509Certificate and ignores every criterion the X509CertSelector base would
		// check.
		@Override
		public boolean match(Certificate cert) {
			return cert instanceof X509Certificate;
		}
	};

	/**
	 * Return a selector that selects any X509Certificate that is self-signed,
	 * that is, any certificate where issuer and subject are the same and where
	 * the signature holds.
	 */
	public static final CertSelector SELF_SIGNED_SELECTOR = new X509CertSelector() {
		@Override
		public boolean match(Certificate cert) {
			if (!(cert instanceof X509Certificate)) {
				return false;
			}
			X509Certificate x509Cert = (X509Certificate) cert;
			// The issuer/subject check and the algorithm check run first because they are cheap
			// and reject most certificates before any signature verification.
			if (!isIssuerEqualToSubject(x509Cert)) {
				return false;
			}
			if (!isAlgorithmsConsistentWithSelfSigned(x509Cert)) {
				return false;
			}
			// The provider preference changes only around the verify call and is restored in
			// finally, so a failing or throwing verification leaves it as it was.
			Object bouncyCastleProviderInstance = JMRTDSecurityProvider.beginPreferBouncyCastleProvider();
			try {
				x509Cert.verify(x509Cert.getPublicKey(), BOUNCY_CASTLE_PROVIDER.getName());
			} catch (SignatureException sigEx) {
				// A bad signature is expected for certificates that merely share issuer and
				// subject, so it is logged at FINEST. Other security errors are logged as warnings
				// and also count as not self-signed.
				LOGGER.log(Level.FINEST, "Signature not valid", sigEx);
				return false;
			} catch (GeneralSecurityException gsr) {
				LOGGER.log(Level.WARNING, "Some error validating signature, but not a signature exception", gsr);
				return false;
			} finally {
			    JMRTDSecurityProvider.endPreferBouncyCastleProvider(bouncyCastleProviderInstance);
			}
			return true;
		}
	};

	/**
	 * Return a selector that selects any X509Certificate that is not
	 * self-signed, that is, any certificate where the issuer and subject are
	 * not equal or where the signature does not hold.
	 */
	public static final CertSelector NON_SELF_SIGNED_SELECTOR = new X509CertSelector() {
		// For X509 certificates this is the complement of SELF_SIGNED_SELECTOR: any failed step,
		// including a verification error, selects the certificate. Both selectors reject non-X509
		// certificates.
		@Override
		public boolean match(Certificate cert) {
			if (!(cert instanceof X509Certificate)) {
				return false;
			}
			X509Certificate x509Cert = (X509Certificate) cert;
			if (!isIssuerEqualToSubject(x509Cert)) {
				return true;
			}
			if (!isAlgorithmsConsistentWithSelfSigned(x509Cert)) {
				return true;
			}
			Object bouncyCastleProviderInstance = JMRTDSecurityProvider.beginPreferBouncyCastleProvider();
			try {
				x509Cert.verify(x509Cert.getPublicKey(), BOUNCY_CASTLE_PROVIDER.getName());
			} catch (SignatureException sigEx) {
				LOGGER.log(Level.FINEST, "Signature not valid", sigEx);
				return true;
			} catch (GeneralSecurityException gsr) {
				LOGGER.log(Level.WARNING, "Some error validating signature, but not a signature exception", gsr);
				return true;
			} finally {
				JMRTDSecurityProvider.endPreferBouncyCastleProvider(bouncyCastleProviderInstance);
			}
			return false;
		}
	};

	/**
	 * Orders certificates by the issuer's alpha-2 country code; an issuer without a "C=" part
	 * sorts as "XX".
	 */
	public static final Comparator<X509Certificate> ALPHA2_CERTIFICATE_COMPARATOR = new Comparator<X509Certificate>() {

		@Override
		public int compare(X509Certificate first, X509Certificate second) {
			Country firstCountry = getCountry(first.getIssuerX500Principal());
			Country secondCountry = getCountry(second.getIssuerX500Principal());
			return firstCountry.toAlpha2Code().compareTo(secondCountry.toAlpha2Code());
		}

	};

	/**
	 * Static helpers only; this class cannot be instantiated.
	 */
	private CertUtil() {
	}

	/**
	 * TODO: if this supports flags, make this do more than what the
	 * CollectionCertStore would do.
	 * 
	 * @param certificates certificates
	 * @param selector certificate selector
	 * @return certificates
	 */
	public static Collection<Certificate> filterCertificates(Collection<? extends Certificate> certificates, CertSelector selector) {
		// A null selector keeps every certificate. The result is a new list in input order.
		List<Certificate> result = new ArrayList<Certificate>();
		for (Certificate certificate: certificates) {
			if (selector == null || selector.match(certificate))  {
				result.add(certificate);
			}
		}
		return result;
	}

	/**
	 * Tries to get this input stream as a {@code TrustedCertStore}.
	 * May return {@code null} if this is not possible.
	 * The type will be guessed on the basis of the file name.
	 * 
	 * @param fileName file name
	 * @param inputStream input stream
	 * @return trusted certificate store
	 * @throws IOException on error
	 */
	public static TrustedCertStore getAsTrustedCertStore(String fileName, InputStream inputStream) throws IOException {
		if (fileName == null) {
			LOGGER.warning("Unexpected null file name");
			return null;
		}

		TrustedCertStore trustedCertStore;
		// Only the suffix match ignores case. The name is cut from the original string, so "NL.ML"
		// yields "NL". The cut equals the suffix length: 3 for ".ml" and ".ks", 4 for ".cer" and
		// ".crt". Any other suffix returns null, which the ZIP loader logs and skips.
		if (fileName.toLowerCase().endsWith(".ml")) {
			trustedCertStore = getTrustedCertStoreFromMasterList(fileName.substring(0, fileName.length() - 3), inputStream);
		} else if (fileName.toLowerCase().endsWith(".ks")) {
			trustedCertStore = getTrustedCertStoreFromKeyStore(fileName.substring(0, fileName.length() - 3), inputStream);
		} else if (fileName.toLowerCase().endsWith(".cer") || fileName.toLowerCase().endsWith(".crt")) {
			trustedCertStore = getTrustedCertStoreFromCertificate(fileName.substring(0, fileName.length() - 4), inputStream);
		} else {
			return null;
		}
		return trustedCertStore;
	}

	// FIXME: consolidate KeyIdentifier getters for AKI and SKI
	public static byte[] getAuthorityKeyIdentifier(Certificate cert) {
		if (!(cert instanceof X509Certificate)) {
			LOGGER.warning("Cannot get AKI from non-X509 certificate");
			return null;
		}
		X509Certificate x509Cert = (X509Certificate) cert;
		byte[] derValue = x509Cert.getExtensionValue("2.5.29.35");
		if (derValue == null) {
			return null;
		}
		try {
			ASN1OctetString asn1OctetString = ASN1OctetString.getInstance(derValue);
			return AuthorityKeyIdentifier.getInstance(asn1OctetString.getOctets()).getKeyIdentifier();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not interpret key identifier, returning raw bytes of the extension",  e);
			// The fallback here is the still-wrapped extension bytes.
			return derValue;
		}
	}

	/**
	 * Gets a two alpha digits country code of this cert issuer (based on the C=
	 * part of the issuer refDN).
	 * 
	 * @param issuer issuer
	 * @return country
	 */
	public static Country getCountry(X500Principal issuer) {
		// In RFC1779 form, "CN=CSCA, O=Gov, C=nl" gives "nl": the text after "C=" up to the next
		// comma or the end. It is then trimmed and upper-cased to "NL". The first "C=" in the
		// string wins.
		String principalName = issuer.getName("RFC1779");
		int indexOfC = principalName.indexOf("C=");
		if (indexOfC < 0) {
			LOGGER.info("Could not get country from issuer name");
			return UNKNOWN_COUNTRY;
		}
		int nextComma = principalName.indexOf(',', indexOfC);
		if (nextComma < 0) {
			nextComma = principalName.length();
		}
		String codeWithSpaces = principalName.substring(indexOfC + 2, nextComma);
		String alpha2code = codeWithSpaces.trim().toUpperCase();
		try {
			// Codes that Country rejects still produce a value: an ad-hoc country that keeps the
			// given alpha-2 code.
			return Country.getInstance(alpha2code);
		} catch (Exception e) {
			LOGGER.log(Level.OFF, "Could not determine country for code " + alpha2code, e);
			return getCountryOrUnknown(alpha2code);
		}
	}

	/**
	 * An (immutable) empty list of CRLs.
	 */
	public static List<CRL> getEmptyCRLList() {
		return Collections.<CRL>emptyList();
	}
	
	/**
	 * An (immutable) empty list of certifiates.
	 * 
	 * @return the empty list
	 */
	public static List<Certificate> getEmptyCertificateList() {
		return Collections.<Certificate>emptyList();
	}

	/**
	 * Gets a list of alternative names of this cert issuer (based on issuerAltNames).
	 * 
	 * @return a list of names
	 */
	public static List<String> getIssuerAlternativeNames(X509Certificate certificate) {
		Collection<List<?>> altNames;
		try {
			// Follows the same null and empty-list rules as getSubjectAlternativeNames.
			altNames = certificate.getIssuerAlternativeNames();
			if (altNames == null) { return null; }
			return toAltNameStrings(altNames);
		} catch (CertificateParsingException cpe) {
			LOGGER.log(Level.WARNING, "Error parsing certificate", cpe);
			return null;
		}
	}

	/**
	 * Gets an RDN for the <code>refDN</code>.
	 * An RDN is an <i>relative distinguished name</i>.
	 * Multiple values are joined with {@code ", "}.
	 * 
	 * @param principal the principal (an X.500 distinguished name)
	 * @param oid the OID identifying the attribute type in the RDN
	 * 
	 * @return the RDN or null
	 */
	public static String getRDN(X500Principal principal, String oid) {
		// Returns null when the attribute type is absent. Multiple values join in encoding order,
		// for example OU values "A" and "B" give "A, B".
		Map<String, Collection<String>> rdns = getRDNs(principal);
		Collection<String> rdnValues = rdns.get(oid);
		if (rdnValues == null) {
			return null;
		}
		StringBuilder rdnValue = new StringBuilder();
		boolean isFirst = true;
		for (String value: rdnValues) {
			if (isFirst) {
				isFirst = false;
			} else {
				rdnValue.append(", ");
			}
			rdnValue.append(value);
		}
		return rdnValue.toString();
	}

	/**
	 * Gets the RDNs of an X500 name
	 * "An RDN is an assertion about an entity, represented as a set of attributes (attribute-value pairs). For example, a
	 * person entry might have RDNs CN=John Doe, O=ABC Corp, and C=GB."
	 * 
	 * @param encodedName encoded name
	 * @return components
	 */
	public static Map<String, Collection<String>> getRDNs(String encodedName) {
		// This parses the string form of the name; the X500Principal overload parses the DER
		// encoding instead.
		X500Name name = new X500Name(encodedName);
		return buildRdnMap(name);
	}

	/**
	 * Gets the SHA-1 thumbprint of the encoded certificate as a hex string.
	 * 
	 * @param cert certificate
	 * @return string representation of thumbprint
	 */
	public static String getSHA1ThumbPrintString(Certificate cert) {
		byte[] thumbPrint = getThumbPrint(cert, "SHA-1");
		if (thumbPrint == null) {
			return "";
		}
		return Hex.bytesToHexString(thumbPrint);
	}

	/**
	 * Gets a set of trust anchors from self-signed certs. The certificates are
	 * extracted from {@link CertStore}s.
	 * 
	 * @param certStores a list of cert stores
	 * @return the trust anchors
	 */
	public static Set<TrustAnchor> getSelfSignedCertificatesAsTrustAnchors(List<CertStore> certStores) {
		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
		// A null list or a null store gives no anchors rather than an exception.
		if (certStores == null) { return trustAnchors; }
		for (CertStore cs : certStores) {
			if (cs == null) {
				continue;
			}
			trustAnchors.addAll(getSelfSignedCertificatesAsTrustAnchors(cs));
		}
		return trustAnchors;
	}

	/**
	 * Gets a list of alternative names of this cert subject (based on
	 * subjectAltNames).
	 * 
	 * @param certificate certificate
	 * @return a list of names
	 */
	public static List<String> getSubjectAlternativeNames(X509Certificate certificate) {
		Collection<List<?>> altNames;
		try {
			// Null means the extension is absent or could not be parsed. An empty list means it
			// held only unsupported name types.
			altNames = certificate.getSubjectAlternativeNames();
			if (altNames == null) {
				return null;
			}
			return toAltNameStrings(altNames);
		} catch (CertificateParsingException cpe) {
			LOGGER.log(Level.WARNING, "Error parsing certificate", cpe);
			return null;
		}
	}

	public static byte[] getSubjectKeyIdentifier(Certificate cert) {
		if (!(cert instanceof X509Certificate)) {
			return null;
		}
		X509Certificate x509Cert = (X509Certificate) cert;
		byte[] derValue = x509Cert.getExtensionValue(SUBJECT_KEY_IDENTIFIER_EXTENSION_OID);
		if (derValue == null) {
			return null;
		}
		byte[] octets  = null;
		try {
			ASN1OctetString asn1OctetString = ASN1OctetString.getInstance(derValue);
			octets = asn1OctetString.getOctets();
			return SubjectKeyIdentifier.getInstance(octets).getKeyIdentifier();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not interpret key identifier, returning raw bytes", e);
			// If the outer OCTET STRING parsed, its contents are returned; otherwise the wrapped
			// extension bytes are returned.
			return octets != null ? octets : derValue;
		}
	}

	/**
	 * Computes a thumbprint of the encoded certificate with the given digest algorithm.
	 * 
	 * @param cert certificate
	 * @param digestAlgorithm digest algorithm
	 * @return thumbprint
	 */
	@SuppressWarnings("WeakerAccess")
	public static byte[] getThumbPrint(Certificate cert, String digestAlgorithm) {
		// Both checked exceptions become IllegalArgumentException, so a value is returned only on
		// success and is never null.
		try {
			MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
			md.update(cert.getEncoded());
			return md.digest();
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException("Certificate encoding not supported", e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("Digest algorithm not supported", e);
		}
	}

	/**
	 * Gets a trusted store from a {@code .cer} file, or {@code null}.
	 * The friendly name of the resulting {@code TrustedCertStore}
	 * is the name passed in <code>defaultName</code>.
	 * 
	 * @param defaultName default name
	 * @param inputStream input stream
	 * @return trusted certificate store
	 * @throws IOException on error
	 */
	@SuppressWarnings("WeakerAccess")
	public static TrustedCertStore getTrustedCertStoreFromCertificate(String defaultName, InputStream inputStream) throws IOException {
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", Util.getBouncyCastleProvider());
			Certificate certificate = certificateFactory.generateCertificate(inputStream);
			Collection<Certificate> collection = Collections.singleton(certificate);
			CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(collection));
			return new DefaultTrustedCertStore(defaultName, certStore);
		} catch (GeneralSecurityException e) {
			LOGGER.log(Level.WARNING, "Failed to parse certificate as a trusted cert-store", e);
			return null;
		}
	}

	/**
	 * Gets a trusted store from a key-store (in .BKS format), or
	 * <code>null</code>.
	 * 
	 * @param defaultName default name
	 * @param inputStream input stream
	 * @return trusted certificate store
	 * @throws IOException on error
	 */
	public static TrustedCertStore getTrustedCertStoreFromKeyStore(String defaultName, InputStream inputStream) throws IOException {
		try {
			KeyStore keyStore = KeyStore.getInstance("BKS", Util.getBouncyCastleProvider());
			// The key store is loaded with an empty password. An IOException from load propagates;
			// a security error yields null.
			char[] emptyPassword = "".toCharArray();
			keyStore.load(inputStream, emptyPassword);
			return getAsTrustedCertStore(defaultName, keyStore);
		} catch (GeneralSecurityException e) {
			LOGGER.warning("Failed to parse keystore as a trusted cert-store");
			return null;
		}
	}

	/**
	 * Gets a trusted store from a master-list, or throws
	 * a {@code SignatureException} if the master list verification does not succeed.
	 *
	 * @param defaultName default name
	 * @param inputStream input stream
	 * @param signingCertificateInputStream signing certificate input stream
	 * @return trusted certificate store
	 * @throws SignatureException on error
	 * @throws IOException on error
	 */
	@SuppressWarnings("UnusedReturnValue")
	public static TrustedCertStore getTrustedCertStoreFromMasterList(String defaultName, InputStream inputStream, InputStream signingCertificateInputStream) throws SignatureException, IOException {
		try {
			Certificate signingCertificate = CertificateFactory.getInstance("X.509", Util.getBouncyCastleProvider()).generateCertificate(signingCertificateInputStream);
			CSCAMasterList cscaMasterList = new CSCAMasterList(inputStream);
			// The list is accepted only when the signature over its content verifies against the
			// given signing certificate.
			boolean verified = new CSCAMasterListVerifier().checkValidity(cscaMasterList.getEContent(), cscaMasterList.getEncryptedDigest(), cscaMasterList.getEmbeddedValidationCertificates(), signingCertificate);
			if (!verified) {
				throw new SignatureException("Could not validate masterlist");
			}
			return getAsTrustedCertStore(defaultName, cscaMasterList);
		} catch (SignatureException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new SignatureException("Could not interpret or validate masterlist", e);
		}
	}

	/**
	 * Gets all trusted stores inside a ZIP URL.
	 * 
	 * @param zipURL ZIP URL
	 * @return trusted certificate stores
	 * @throws IOException on error
	 */
	public static Collection<TrustedCertStore> getTrustedCertStoresFromZip(URL zipURL) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = zipURL.openStream();
			return getTrustedCertStoresFromZip(inputStream);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close(); 
				} catch (IOException ioe) {
					LOGGER.log(Level.FINE, "Error closing stream", ioe);
				}
			}
		}
	}

	/**
	 * Checks if {@code X509Certificate} algorithms are consistent with a
	 * self-signed certificate.
	 * 
	 * @param cert certificate
	 * @return whether algorithms are consistent with a self-signed certificate
	 */
	public static boolean isAlgorithmsConsistentWithSelfSigned(X509Certificate cert) {
		String sigAlg = cert.getSigAlgName();
		String publicKeyAlg = cert.getPublicKey().getAlgorithm();
		// Two nulls count as consistent; a single null cannot be.
		if (sigAlg == null && publicKeyAlg == null) {
			return true;
		}
		if (sigAlg == null || publicKeyAlg == null) {
			return false;
		}
		// Matching is by substring on upper-cased names. Key "RSA" with "SHA256withRSA" passes,
		// and key "EC" with "SHA256withECDSA" passes. Key "EC" with "SHA256withRSA" fails both
		// tests. Algorithms that mention neither family, such as DSA, pass unchecked.
		if ((publicKeyAlg.toUpperCase().contains("RSA") && !sigAlg.toUpperCase().contains("RSA")) || (!publicKeyAlg.toUpperCase().contains("RSA") && sigAlg.toUpperCase().contains("RSA"))) {
			return false;
		}
		if ((publicKeyAlg.toUpperCase().contains("EC") && !sigAlg.toUpperCase().contains("EC")) || (!publicKeyAlg.toUpperCase().contains("EC") && sigAlg.toUpperCase().contains("EC"))) {
			return false;
		}
		return true;
	}

	/**
	 * Check whether the {@code BasicConstraintsExtension} extension is present
	 * and whether the {@code isCA} field is set.
	 * 
	 * @param x509Cert certificate
	 * @return whether this is extension is present and states that the certificate is a CA certificate
	 */
	public static boolean isBasicConstraintsIsCAExtension(X509Certificate x509Cert) {
		try {
			byte[] derValue = x509Cert.getExtensionValue(BASIC_CONSTRAINTS_EXTENSION_OID);
			if (derValue == null) {
				return false;
			}
			// The extension value is a DER OCTET STRING wrapping the BasicConstraints SEQUENCE.
			// The scan looks for a SEQUENCE tag 0x30 and reads the next byte as its length. Length
			// 0 is an empty SEQUENCE, where cA takes its default of false. Length 3 is taken as a
			// lone cA BOOLEAN, and length 6 as cA plus a pathLenConstraint INTEGER. The first
			// matching pair decides the result.
			for (int i = 0; i < derValue.length; i++) {
				if (i > 0 && derValue[i - 1] == 0x30 && derValue[i] == 0x00) {
					return false;
				}
				if (i > 0 && derValue[i - 1] == 0x30 && derValue[i] == 0x03) {
					return true;
				}
				if (i > 0 && derValue[i - 1] == 0x30 && derValue[i] == 0x06) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Exception trying to get extension value for CA", e);
			return false;
		}
	}

	/**
	 * Determines if the issuer and subject are equal. That is, if the issuer
	 * X500Principal and the subject X500Principal are equal.
	 * 
	 * @param x509Cert certificate
	 * @return whether the issuer equals the subject
	 */
	@SuppressWarnings("WeakerAccess")
	public static boolean isIssuerEqualToSubject(X509Certificate x509Cert) {
		X500Principal issuer = x509Cert.getIssuerX500Principal();
		X500Principal subject = x509Cert.getSubjectX500Principal();
		if (issuer == null && subject == null) {
			return true;
		}
		if (issuer == null || subject == null) {
			return false;
		}
		return subject.equals(issuer);
	}

	/**
	 * Checks if the <code>keyCertSign</code> key usage is allowed according to
	 * the certificate extension.
	 * 
	 * @param cert certificate
	 * @return whether key cert sign is allowed
	 */
	public static boolean isKeyUsageKeyCertSignAllowed(X509Certificate cert) {
		boolean keyUsage[] = cert.getKeyUsage();
		// Index 5 of the key-usage array is the keyCertSign bit. If the extension is absent (null)
		// or the array is too short to hold bit 5, the usage counts as not granted.
		if (keyUsage == null || keyUsage.length <= 5) { return false; }
		return keyUsage[5];
	}

	public static String toString(Certificate cert) {
		if (!(cert instanceof X509Certificate)) {
			return "Certificate";
		}
		X509Certificate x509Cert = (X509Certificate) cert;
		String issuerName = x509Cert.getIssuerX500Principal().getName(X500Principal.RFC2253);
		String subjectName = x509Cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
		BigInteger serialNumber = x509Cert.getSerialNumber();
		Date notBefore = x509Cert.getNotBefore();
		Date notAfter = x509Cert.getNotAfter();
		// The format is created per call because SimpleDateFormat is not thread-safe and this
		// method is static.
		DateFormat format = new SimpleDateFormat("yyyyMMdd");

		// TODO: see if we can print keyUsage and basicConstraints easily.

		byte[] skiValue = x509Cert.getExtensionValue(SUBJECT_KEY_IDENTIFIER_EXTENSION_OID);
		// Both identifiers are printed as raw extension bytes, still DER-wrapped, not the bare key
		// identifiers returned by the getters above.
		byte[] akiValue = x509Cert.getExtensionValue("2.5.29.35");

		/*
		 * WISH: check if it was self-signed, check which trust anchor
		 * verified
		 * it, if any.
		 */
		return "Certificate ["
				+ "issuer: " + issuerName
				+ ", subject: " + subjectName
				+ ", " + serialNumber.toString()
				+ ", " + "valid from - to: " + format.format(notBefore) + " - " + format.format(notAfter)
				+ ", signature alg: " + x509Cert.getSigAlgName()
				+ ", ski: " + Hex.bytesToHexString(skiValue)
				+ ", aki: " + Hex.bytesToHexString(akiValue)
				+ ", public key: " + Util.getDetailedPublicKeyAlgorithm(x509Cert.getPublicKey()) + "]";
	}

	/**
	 * These codes match the tag numbers of the X.509 GeneralName CHOICE, which the
	 * alternative-name lists use to identify entry types.
	 */
	private enum GeneralName {
		OTHER_NAME(0),
		RFC822_NAME(1),
		DNS_DAME(2),
		X400_ADDRESS(3),	// X400Address ::= ORAddress
		DIRECTORY_NAME(4),	// Name ::= RDNSequence
		EDI_PARTY_NAME(5),	// EDIPartyName ::= SEQUENCE { nameAssigner [0] DIRECTORY_STRING OPTIONAL, partyName [1] DIRECTORY_STRING}
		URI(6),				// IA5String
		IP_ADDRESS(7),		// OCTETSTRING
		REGISTERED_ID(8);	// OID
		private int code;

		GeneralName(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
		
		@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
		public static GeneralName fromCode(int code) {
			for (GeneralName name: GeneralName.values()) {
				if (code == name.getCode()) {
					return name;
				}
			}
			return null;
		}
	}

	/**
	 * TODO: refactor to class
	 * Returns a list of String representations for the alternative names.
	 * Each alternative name is a String of this format: {@code <label>:
	 * <name_value>}.
	 * 
	 * @param altNames alt names
	 * @return list of string representations
	 */
	private static List<String> toAltNameStrings(Collection<List<?>> altNames) {
		List<String> ret = new ArrayList<String>();
		for (List<?> altName: altNames) {
			String altNameString = formatAltName(altName);
			if (altNameString != null) {
				ret.add(altNameString);
			}
		}
		return ret;
	}

	/**
	 * Anchors are created without name constraints, and non-X509 certificates are dropped.
	 */
	private static Set<TrustAnchor> createTrustAnchors(Collection<? extends Certificate> certificates) {
		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>(certificates.size());
		for (Certificate c: certificates) {
			if (c instanceof X509Certificate) {
				trustAnchors.add(new TrustAnchor((X509Certificate) c, null));
			}
		}
		return trustAnchors;
	}

	/**
	 * Parses an X.500 name as a mapping from RDN identifiers to sets of attribute values.
	 * For example, for an X-509 certificate this could be a map from {@code "2.5.4.3"}
	 * to a collection of common names.
	 * 
	 * @param principal X.500 distinguished name
	 *
	 * @return a map from RDN identifiers to collections of attribute values
	 */
	public static Map<String, Collection<String>> getRDNs(X500Principal principal) {
		byte[] encoded = principal.getEncoded();
		X500Name issuerName = X500Name.getInstance(encoded);
		return buildRdnMap(issuerName);
	}
			
	private static String formatAltName(List<?> altNames) {
		// Each entry comes from the alternative-name lists: index 0 is the GeneralName tag as an
		// Integer, and index 1 is a String or a DER-encoded byte[]. A tag outside 0..8 yields
		// null, and toAltNameStrings drops it.
		Integer type = (Integer) altNames.get(0);
		GeneralName generalNameType = type == null ? null : GeneralName.fromCode(type.intValue());
		if (generalNameType == null) {
			LOGGER.warning("Unsupported type " + type);
			return null;
		}
		StringBuilder result = new StringBuilder();
		// The label is the enum constant name exactly as spelled, followed by ": ".
		result.append(generalNameType.toString()).append(": ");
		try {
			Object nameValue = altNames.get(1);
			if (nameValue == null) {
				result.append("null");
				return result.toString();
			} else if (nameValue instanceof String) {
				result.append((String) nameValue);
			} else if (nameValue instanceof byte[]) {
				ASN1InputStream asn1InputStream = new ASN1InputStream((byte[])nameValue);
				ASN1Primitive dataObject = asn1InputStream.readObject();
				try {
					// Tags are peeled off until the content shows. Sequence members are appended
					// one after another with no separator.
					while (dataObject instanceof ASN1TaggedObject) {
						dataObject = ((ASN1TaggedObject)dataObject).getObject();
					}
					if (dataObject instanceof ASN1Sequence) {
						List<?> objects = Arrays.asList(((ASN1Sequence)dataObject).toArray());
						for (Object object: objects) {
							while (object instanceof ASN1TaggedObject) {
								object = ((ASN1TaggedObject)object).getObject();
							}
							if (object instanceof DERUTF8String) {
								result.append(((DERUTF8String)object).getString());
							} else {
								result.append(object.toString());
							}
						}
					} else if (dataObject instanceof DERUTF8String) {
						result.append(((DERUTF8String)dataObject).getString());
					} else {
						result.append(dataObject.toString());
					}
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "Error parsing alt names", e);
					result.append("?");
				} finally {
					try {
						asn1InputStream.close();
					} catch (IOException ioe) {
						LOGGER.log(Level.FINE, "Error closing stream", ioe);
					}
				}
			}
			else {
				result.append(nameValue.toString());
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Error decoding subjectAltName", e);
		}
		return result.toString();
	}

	@Deprecated
	public static TrustedCertStore getAsTrustedCertStore(KeyStore keyStore) throws GeneralSecurityException {
		// The deprecated overloads use "csca" as the store name.
		return getAsTrustedCertStore("csca", keyStore);
	}

	/**
	 * A CertStoreException is logged and yields an empty set instead of propagating.
	 */
	public static Set<TrustAnchor> getSelfSignedCertificatesAsTrustAnchors(CertStore certStore) {
		List<Certificate> selfSignedCertificates = new ArrayList<Certificate>();
		if (certStore == null) return Collections.emptySet();
		try {
			selfSignedCertificates.addAll(certStore.getCertificates(SELF_SIGNED_SELECTOR));
		} catch (CertStoreException cse) {
			LOGGER.log(Level.WARNING, "Could not get certificates", cse);
		}
		return createTrustAnchors(selfSignedCertificates);
	}

	@Deprecated
	public static TrustedCertStore getAsTrustedCertStore(CSCAMasterList cscaMasterList) throws GeneralSecurityException {
		return getAsTrustedCertStore("csca", cscaMasterList);
	}

	public static TrustedCertStore getAsTrustedCertStore(String defaultName, KeyStore keyStore) throws GeneralSecurityException {
		if (keyStore == null) {
			throw new IllegalArgumentException("Cannot get certificates from null key-store");
		}
		List<Certificate> cscaCerts = new ArrayList<Certificate>(keyStore.size()); 
		List<Certificate> selfSignedCerts = new ArrayList<Certificate>(keyStore.size());
		for (String alias: Collections.list(keyStore.aliases())) {
			if (!keyStore.isCertificateEntry(alias)) {
				continue;
			}

			Certificate cert = keyStore.getCertificate(alias);
			cscaCerts.add(cert);
			// An alias containing "_root_" becomes a trust anchor with no signature check. An
			// alias containing "_link_" never becomes an anchor, even if the certificate is
			// self-signed. Any other alias becomes an anchor only when SELF_SIGNED_SELECTOR
			// matches. Every certificate entry goes into the store whether or not it is an anchor;
			// key entries are skipped.
			if (alias.contains("_root_")) {
				selfSignedCerts.add(cert);
			} else if (!alias.contains("_link_")) {
				if (SELF_SIGNED_SELECTOR.match(cert)) {
					selfSignedCerts.add(cert);
				}
			}
		}
		CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(cscaCerts));
		return new DefaultTrustedCertStore(defaultName, certStore, createTrustAnchors(selfSignedCerts));
	}

	/**
	 * Gets multiple trusted stores from a ZIP file. Exceptions while reading
	 * the ZIP are mostly ignored.
	 * 
	 * @param zipIn input stream of the ZIP file
	 * @return a collection of certificate stores
	 * @throws IOException on error
	 */
	public static Collection<TrustedCertStore> getTrustedCertStoresFromZip(InputStream zipIn) throws IOException {
		// This method does not close the stream; the caller owns zipIn, and the URL overload
		// closes it.
		ZipInputStream zipInputStream = new ZipInputStream(zipIn);
		List<TrustedCertStore> trustedCertStores = new ArrayList<TrustedCertStore>();
		while(true) {
			ZipEntry entry = zipInputStream.getNextEntry();
			if (entry == null) {
				break;
			}
			String name = entry.getName();
			// Each entry is parsed straight from the shared ZipInputStream, which reads only to
			// the end of the current entry. The parsers must leave it open, or the next
			// getNextEntry fails. An IOException ends the whole loop, while a security parse
			// failure drops only that entry.
			TrustedCertStore trustedCertStore = getAsTrustedCertStore(name, zipInputStream);
			if (trustedCertStore == null) {
				LOGGER.warning("Not adding " + name);
				continue;
			}
			trustedCertStores.add(trustedCertStore);
		}
		return trustedCertStores;
	}

	/**
	 * Gets a trusted store from a master-list, or <code>null</code>.
	 * 
	 * @param defaultName default name (may be <code>null</code>)
	 * @param inputStream input stream
	 * @return trusted certificate store
	 * @throws IOException on error
	 */
	@SuppressWarnings("WeakerAccess")
	public static TrustedCertStore getTrustedCertStoreFromMasterList(String defaultName, InputStream inputStream) throws IOException {
		try {
			CSCAMasterList cscaMasterList = new CSCAMasterList(inputStream);
			return getAsTrustedCertStore(defaultName, cscaMasterList);
		} catch (GeneralSecurityException e) {
			LOGGER.warning("Failed to parse masterlist as a trusted cert-store");
			return null;
		}
	}

	public static TrustedCertStore getAsTrustedCertStore(String defaultName, CSCAMasterList cscaMasterList) throws GeneralSecurityException {
		if (cscaMasterList == null) {
			throw new IllegalArgumentException("Cannot get certificates from null masterlist");
		}
		List<Certificate> certificates = cscaMasterList.getCertificates();
		Collection<Certificate> selfSignedCertificates = filterCertificates(certificates, SELF_SIGNED_SELECTOR);
		List<Certificate> selfSignedCerts = new ArrayList<Certificate>(selfSignedCertificates);
		// Every certificate in the list goes into the store; only the self-signed ones become
		// trust anchors.
		CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates));
		return new DefaultTrustedCertStore(defaultName, certStore, createTrustAnchors(selfSignedCerts));
	}

	/**
	 * Construct a map from RDN identifier to set of values.
	 * For example, for an X.509 certificate this will be a map from {@code "2.5.4.3"} to a collection of common names.
	 * 
	 * @param issuerName the name to parse
	 * 
	 * @return a map from RDN identifiers to sets of values
	 */
	private static Map<String, Collection<String>> buildRdnMap(X500Name issuerName) {
		Map<String, Collection<String>> map = new HashMap<String, Collection<String>>();
		RDN[] rdns = issuerName.getRDNs();
		// Attributes from multi-valued RDNs are flattened into the same map as single-valued ones.
		for (RDN rdn: rdns) {
			AttributeTypeAndValue[] attributeTypeAndValues = rdn.getTypesAndValues();
			for(AttributeTypeAndValue attributeTypeAndValue: attributeTypeAndValues) {
				String type = attributeTypeAndValue.getType().getId();
				Collection<String> attributeValues = map.get(type);
				if (attributeValues == null) {
					attributeValues = new ArrayList<String>();
					map.put(type, attributeValues);
				}
				// The type key is created before this null check. A type whose values are all null
				// therefore maps to an empty collection, and getRDN returns "" for it.
				ASN1Encodable value = attributeTypeAndValue.getValue();
				if (value == null) {
					continue;
				}
				attributeValues.add(value.toString());
			}
		}
		return map;
	}

	/**
	 * This is declared after the static selectors and comparator but is read only when getCountry
	 * runs, so its place in static initialisation does not affect them.
	 */
	private static final Country UNKNOWN_COUNTRY = createCountry(-1, "XX", "XXX", "Unknown country", "Unknown nationality");

	private static Country getCountryOrUnknown(String code) {
		// The number -1 marks the country as unknown. For example, code "ZZ" gives alpha-3 "XZZ"
		// and name "Unknown country (ZZ)".
		return createCountry(-1, code, "X" + code, "Unknown country (" + code + ")", "Unknown nationality (" + code + ")");
	}

	private static Country createCountry(final int number, final String alpha2Code, final String alpha3Code, final String countryName, final String nationalityName) {
		return new Country() {
			private static final long serialVersionUID = 8905599771792544765L;
			@Override
			public int valueOf() { return number; }
			@Override
			public String getName() { return countryName; }
			@Override
			public String getNationality() { return nationalityName; }
			@Override
			public String toAlpha2Code() { return alpha2Code; }
			@Override
			public String toAlpha3Code() { return alpha3Code; }
		};
	}

}
