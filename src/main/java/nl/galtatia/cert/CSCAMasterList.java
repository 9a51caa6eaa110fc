/*
 * Parses a CSCA master list wrapped in CMS SignedData and keeps its certificates and signature
 * material. The stream constructor reads the SignedData and hands it to the private constructor.
 * That constructor runs extractCertificates, which calls decodeContent, getVersion and
 * parseCertificates, and parseCertificates calls decodeCertificate for each element. It then
 * records the signer's issuer and serial number if it can, and stores the eContent and encrypted
 * digest for later signature checks. Unexpected content type, version, object count or sequence
 * length are only logged, while decoding failures surface as IllegalArgumentException. Equality
 * and hashing depend only on the master-list certificates.
 */
package nl.galtatia.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x500.X500Name;
import org.jmrtd.Util;
import org.jmrtd.lds.SignedDataUtil;

/**
 * Representation of the CSCA master list.
 * 
 */
public class CSCAMasterList implements Serializable
{

    /**
     * Shared logger for structural oddities that are tolerated rather than rejected.
     */
    private static final Logger logger = Logger.getLogger("nl.galtatia.cert");

    private final byte[] eContent;

    private final byte[] encryptedDigest;

    /**
     * Certificates carried inside the master list's eContent; null when the SignedData has no
     * encapsulated content info.
     */
    private final List<? extends Certificate> certificates;

    /**
     * Certificates embedded in the SignedData itself, kept apart from the list contents so they
     * can be used to validate the list's signer.
     */
    private final Collection<? extends Certificate> embeddedValidationCertificates;

    /**
     * Not final because it is set only when issuer info can be read; otherwise it and serialNumber
     * stay null and toString prints "-".
     */
    private X500Principal issuerName;

    private BigInteger serialNumber;

    /**
     * Creates the object given a raw byte encoding.
     * 
     * @param bytes
     *            an array containing the encoded master list
     * 
     * @throws IOException
     *             if the raw bytes cannot be read
     */
    @Deprecated
    public CSCAMasterList(final byte[] bytes) throws IOException
    {
        // Wraps the bytes in a stream and delegates, so both public constructors share one parsing
        // path.
        this(new ByteArrayInputStream(bytes));
    }

    private static List<Certificate> extractCertificates(
            SignedData signedData)
    {
        ContentInfo contentInfo = signedData.getEncapContentInfo();
        if (contentInfo == null)
        {
            // Leaves the certificates field null rather than failing.
            return null;
        }
        String contentType = contentInfo.getContentType().getId();
        // 2.23.136.1.1.2
        if (!"2.23.136.1.1.2".equals(contentType))
        {
            logger.warning("Unexpected content-type identifier: "
                            + contentType);
        }
        // The cast assumes an octet string; anything else throws ClassCastException, which the
        // constructor rethrows as IllegalArgumentException.
        ASN1OctetString eContentASN1OctetString = (ASN1OctetString) contentInfo
                .getContent();
        ASN1Sequence mlSequence = decodeContent(eContentASN1OctetString);
        BigInteger version = getVersion(mlSequence);
        // A non-zero version is logged, but its certificates are still parsed the same way.
        if (!BigInteger.ZERO.equals(version))
        {
            logger.warning("Was expecting CSCA master-list version 0, found "
                    + version);
        }
        List<Certificate> certs = parseCertificates(mlSequence);
        return certs;
    }

    private static List<Certificate> parseCertificates(
            ASN1Sequence mlSequence)
    {
        // The decoded content is read as a sequence of a version integer at index 0 and a
        // certificate set at index 1.
        ASN1Set setObject = (ASN1Set) mlSequence.getObjectAt(1);
        List<Certificate> certs = new ArrayList<Certificate>(setObject.size());
        Enumeration<ASN1Object> en = setObject.getObjects();
        while (en.hasMoreElements())
        {
            ASN1Object o = en.nextElement();
            // A single undecodable element aborts the whole parse, because the exception
            // propagates instead of the element being skipped.
            Certificate cert = decodeCertificate(o);
            certs.add(cert);
        }
        return certs;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CSCAMasterList other = (CSCAMasterList) obj;
        // Only the certificate lists are compared, in order; signer identity, eContent and digest
        // are ignored, so lists signed differently but with the same certificates are equal.
        if (certificates == null)
        {
            if (other.certificates != null)
                return false;
        }
        else if (!certificates.equals(other.certificates))
            return false;
        return true;
    }

    /**
     * The list of certificates in the master list.
     * 
     * @return a list of certificates
     */
    public List<Certificate> getCertificates()
    {
        // Returns a fresh read-only view on each call, so callers cannot change the parsed list
        // through it.
        return Collections.unmodifiableList(certificates);
    }

    /**
     * Returns the eContent bytes of the master list.
     * 
     * @return the eContent bytes
     */
    public byte[] getEContent()
    {
        return eContent;
    }

    /**
     * The embedded certificate list, if any, used for validation.
     * 
     * @return a list of certificates
     */
    public Collection<Certificate> getEmbeddedValidationCertificates()
    {
        return Collections.unmodifiableCollection(embeddedValidationCertificates);
    }

    /** Returns the encrypted digest of the eContent. */
    public byte[] getEncryptedDigest()
    {
        return encryptedDigest;
    }

    public X500Principal getIssuerName()
    {
        return issuerName;
    }

    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }

    @Override
    public int hashCode()
    {
        // Uses the same single field as equals, so equal objects always get equal hash codes.
        int result = 61101;
        result += (certificates == null) ? 0 : certificates.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        // With issuer CN=CSCA, serial 5 and three certificates this yields
        // "CSCAMasterList[SignerInfo: CN=CSCA (5)CertificateList: 3]".
        return "CSCAMasterList[" + "SignerInfo: "
                + (issuerName == null ? "-" : issuerName) + " ("
                + (serialNumber == null ? "-" : serialNumber.toString() + ")")
                + "CertificateList: "
                + (certificates != null ? Integer.toString(certificates.size()) : "-")
                + "]";

    }

    /**
     * Creates the object given a raw byte encoding.
     * 
     * @param inputStream
     *            a stream containing the encoded master list
     * 
     * @throws IOException
     *             if the raw bytes cannot be read
     */
    public CSCAMasterList(InputStream inputStream) throws IOException
    {
        // IOException from reading the stream propagates as-is; failures in interpreting the
        // content become IllegalArgumentException in the private constructor.
        this(SignedDataUtil.readSignedData(inputStream));
    }

    private CSCAMasterList(SignedData signedData)
    {
        try
        {
            certificates = extractCertificates(signedData);
            embeddedValidationCertificates = SignedDataUtil.getCertificates(signedData);
            // Missing or unreadable signer info is only logged, so a list whose certificates parse
            // is still usable without issuer and serial number.
            try
            {
                IssuerAndSerialNumber issuerAndSerialNumber = SignedDataUtil.getIssuerAndSerialNumber(signedData);
                if (issuerAndSerialNumber != null)
                {
                    X500Name x500Name = issuerAndSerialNumber.getName();
                    // Re-encoding as DER converts the Bouncy Castle name into a JDK X500Principal.
                    issuerName = new X500Principal(x500Name.getEncoded("DER"));
                    serialNumber = issuerAndSerialNumber.getSerialNumber().getValue();
                }
            }
            catch (Exception e)
            {
                logger.log(Level.WARNING, "Cannot get issuer info from masterlist", e);
            }
            // These run after the signer lookup and outside its inner try, so a failure here
            // rejects the whole master list.
            eContent = SignedDataUtil.getEContent(signedData);
            encryptedDigest = SignedDataUtil.getEncryptedDigest(signedData);
        }
        catch (Exception e)
        {
            // Catching Exception also turns the ClassCastException and IndexOutOfBoundsException
            // from the ASN.1 casts into this single failure type.
            throw new IllegalArgumentException("Could not parse input", e);
        }
    }

    private static BigInteger getVersion(ASN1Sequence mlSequence)
    {
        return ((ASN1Integer) mlSequence.getObjectAt(0)).getValue();
    }

    private static ASN1Sequence decodeContent(ASN1OctetString eContentASN1OctetString)
    {
        List<ASN1Primitive> objects = SignedDataUtil.getObjectsFromOctetString(eContentASN1OctetString);
        // Extra objects are tolerated and only the first is used; an empty list makes get(0)
        // throw, which the constructor reports as a parse failure.
        if (objects.size() != 1)
        {
            logger.warning("Encoded content unexpected number of objects");
        }
        ASN1Object object = objects.get(0);
        // Only warns; the cast below then throws ClassCastException for a non-sequence.
        if (!(object instanceof ASN1Sequence))
        {
            logger.warning("Encoded content not an ASN1 sequence, found "
                    + object);
        }
        ASN1Sequence mlSequence = (ASN1Sequence) object;
        int len = mlSequence.size();
        // Length is only warned about; a one-element sequence still fails later when
        // parseCertificates reads index 1.
        if (len != 2)
        {
            logger.warning("Sequence not of correct length. Was expecting 2, found "
                    + len);
        }
        return mlSequence;
    }

    private static Certificate decodeCertificate(ASN1Object object)
    {
        // Each certificate must be an ASN.1 sequence; any other element rejects the entire list.
        if (!(object instanceof ASN1Sequence))
        {
            throw new IllegalArgumentException(
                    "Was expecting an ASN1 Sequence, found " + object);
        }
        try
        {
            // Re-encodes the element in DER so the standard X.509 factory, backed by the Bouncy
            // Castle provider, can parse it.
            byte[] encodedObject = object.getEncoded("DER");
            ByteArrayInputStream bais = new ByteArrayInputStream(encodedObject);
            CertificateFactory factory = CertificateFactory.getInstance("X.509",
                    Util.getBouncyCastleProvider());
            Certificate cert = factory.generateCertificate(bais);
            return cert;
        }
        catch (Exception e)
        {
            // Wraps encoding or parsing errors so callers see one unchecked exception type per bad
            // certificate.
            throw new IllegalArgumentException("Could not decode certificate",
                    e);
        }
    }

}
