package nl.galtatia.cert;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of <code>CertStoreSpi</code> that uses a JDK key store.
 * 
 */
public class KeyStoreCertStoreSpi extends CertStoreSpi
{

    private static final Logger logger = Logger.getLogger("nl.galtatia");

    private KeyStore keyStore;

    /**
     * Creates a certificate store backed by the key store in the
     * <code>KeyStoreCertStoreParameters</code> provided.
     * 
     * @param params
     *            the parameters needed by this certificate store spi
     *
     * @throws InvalidAlgorithmParameterException
     *             as declared by <code>CertStoreSpi</code>
     */
    public KeyStoreCertStoreSpi(CertStoreParameters params)
            throws InvalidAlgorithmParameterException
    {
        super(params);
        // Any other parameter type throws ClassCastException instead of
        // InvalidAlgorithmParameterException.
        keyStore = ((KeyStoreCertStoreParameters) params).getKeyStore();
    }

    /**
     * Returns no <code>CRL</code>s; this store only holds certificates.
     * 
     * @param crlSelector
     *            ignored
     * 
     * @return an empty collection
     * 
     * @throws CertStoreException
     *             never
     */
    @Override
    public Collection<? extends CRL> engineGetCRLs(final CRLSelector crlSelector)
            throws CertStoreException
    {
        return Collections.emptyList();
    }

    /**
     * Gets a collection of <code>Certificate</code>s from this
     * <code>CertStore</code> that match the specified selector. If no
     * <code>Certificate</code>s match the selector, an empty collection will be
     * returned.
     * 
     * @param certSelector
     *            A <code>CertSelector</code> used to select which
     *            <code>Certificate</code>s should be returned. Specify
     *            <code>null</code> to return all <code>Certificate</code>s.
     * 
     * @return A <code>Collection</code> of <code>Certificate</code>s from this
     *         <code>CertStore</code> that match the specified selector
     * 
     * @throws CertStoreException
     *             if an exception occurs
     */
    @Override
    public Collection<? extends Certificate> engineGetCertificates(final CertSelector certSelector) throws CertStoreException
    {
        // A null key store counts as an empty store, not an error.
        if (keyStore == null)
        {
            logger.warning("Keystore is null");
            return Collections.emptyList();
        }
        try
        {
            // The size is only a capacity hint; the result can be smaller.
            List<Certificate> filteredCerts = new ArrayList<Certificate>(keyStore.size());
            List<String> aliases = Collections.list(keyStore.aliases());
            for (String alias : aliases)
            {
                // Key entries are skipped, so certificates that sit only in private key chains are
                // never returned.
                if (!keyStore.isCertificateEntry(alias))
                {
                    continue;
                }
                Certificate cert = keyStore.getCertificate(alias);
                // A null selector matches everything, as CertStoreSpi requires.
                if (certSelector != null && !certSelector.match(cert)) /* false => veto match */
                {
                    continue;
                }
                filteredCerts.add(cert);
            }
            return filteredCerts;
        }
        catch (KeyStoreException e)
        {
            logger.log(Level.WARNING, "Error reading key store", e);
            // Only the message is passed on; the cause is kept only in the log.
            throw new CertStoreException(e.getMessage());
        }
    }
}
