package nl.galtatia.cert;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jmrtd.Util;

public class CSCAMasterListVerifier
{

    private static final Logger logger = Logger.getLogger("nl.galtatia.cert");

    /**
     * Checks whether a certification path to a self-signed certificate can be
     * built from the given certificates up to the given CSCA certificate.
     * 
     * @param eContent
     *            the signed content (not inspected)
     * @param encryptedDigest
     *            the encrypted digest (not inspected)
     * @param certificates
     *            the list of certificates used for path building
     * @param cscaCaCert
     *            the certificate used as trust anchor
     * 
     * @return <code>true</code> if a path could be built, <code>false</code>
     *         otherwise.
     */
    public boolean checkValidity(byte[] eContent, byte[] encryptedDigest,
            Collection<? extends Certificate> certificates,
            Certificate cscaCaCert)
    {
        // The cast throws ClassCastException for a non-X.509 anchor; a null name-constraints
        // argument means no constraints.
        return checkValidity(eContent, encryptedDigest, certificates,
                Collections.singleton(new TrustAnchor((X509Certificate) cscaCaCert, null)));
    }

    /**
     * Checks whether a certification path to a self-signed certificate can be
     * built from the given certificates up to one of the given trust anchors.
     * 
     * @param eContent
     *            the signed content (not inspected)
     * @param encryptedDigest
     *            the encrypted digest (not inspected)
     * @param certificates
     *            the list of certificates used for path building
     * @param cscaCaCertificates
     *            the trust anchors
     * 
     * @return <code>true</code> if a path could be built, <code>false</code>
     *         otherwise.
     */
    public boolean checkValidity(byte[] eContent, byte[] encryptedDigest,
            Collection<? extends Certificate> certificates,
            Set<TrustAnchor> cscaCaCertificates)
    {
        try
        {
            CertStore certs = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(certificates));
            CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", Util.getBouncyCastleProvider());
            // The target is any self-signed certificate in the store, so success means at least
            // one such certificate chains to an anchor.
            PKIXParameters params = new PKIXBuilderParameters(cscaCaCertificates, CertUtil.SELF_SIGNED_SELECTOR);
            // Revocation is turned off, so no CRLs or OCSP are needed and revoked certificates are
            // not rejected.
            params.setRevocationEnabled(false);
            params.addCertStore(certs);
            // Only path building is tested; eContent and encryptedDigest are never checked against
            // each other or any signature.
            builder.build(params);
            return true;
        }
        catch (GeneralSecurityException e)
        {
            logger.log(Level.WARNING, "Exception", e);
            return false;
        }
    }
}
