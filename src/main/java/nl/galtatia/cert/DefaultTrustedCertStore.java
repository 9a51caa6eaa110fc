/*
 * Pairs a named CertStore with the set of trust anchors used for path validation. The anchors are
 * either derived from the self-signed certificates in the store through CertUtil, or supplied by
 * the caller and exposed as a read-only view. Equality and hash codes cover the name, the store
 * and the anchor set together.
 */
package nl.galtatia.cert;

import java.security.cert.CertStore;
import java.security.cert.TrustAnchor;
import java.util.Collections;
import java.util.Set;

/** Default implementation of TrustedCertStore. */
public class DefaultTrustedCertStore implements TrustedCertStore
{

    private final String name;
    private final CertStore certStore;
    private final Set<TrustAnchor> trustAnchors;

    public DefaultTrustedCertStore(final String name, final CertStore certStore)
    {
        this.name = name;
        this.certStore = certStore;
        // Anchors are computed once at construction, so certificates added to the store afterwards
        // do not become anchors.
        this.trustAnchors = CertUtil.getSelfSignedCertificatesAsTrustAnchors(certStore);
    }

    public DefaultTrustedCertStore(final String name, final CertStore certStore,
            final Set<TrustAnchor> trustAnchors)
    {
        this.name = name;
        this.certStore = certStore;
        // This is a read-only view, not a copy, so later changes the caller makes to its set still
        // show through getTrustAnchors.
        this.trustAnchors = Collections.unmodifiableSet(trustAnchors);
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
        DefaultTrustedCertStore other = (DefaultTrustedCertStore) obj;
        // Each of the three fields is compared null-safely; all must match for equality.
        if (certStore == null)
        {
            if (other.certStore != null)
                return false;
        }
        else if (!certStore.equals(other.certStore))
            return false;
        if (name == null)
        {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        if (trustAnchors == null)
        {
            if (other.trustAnchors != null)
                return false;
        }
        else if (!trustAnchors.equals(other.trustAnchors))
            return false;
        return true;
    }

    /**
     * Gets the underlying certificate store.
     * 
     * @return a certificate store
     */
    @Override
    public CertStore getCertStore()
    {
        return certStore;
    }

    /**
     * Gets the name of this trusted certificate store.
     * 
     * @return a name
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Gets the set of trust anchors.
     * 
     * @return a set of trust anchors
     */
    @Override
    public Set<TrustAnchor> getTrustAnchors()
    {
        return trustAnchors;
    }

    @Override
    public int hashCode()
    {
        // Combines the same three fields as equals with the usual multiply-by-31 scheme, so equal
        // stores hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((certStore == null) ? 0 : certStore.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result
                + ((trustAnchors == null) ? 0 : trustAnchors.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        // Prints the store type and anchor count rather than their contents, e.g.
        // "DefaultTrustedCertStore [name: csca, certStore: Collection, trustAnchors: 2]".
        return "DefaultTrustedCertStore [name: " + name + ", certStore: "
                + certStore.getType() + ", trustAnchors: "
                + trustAnchors.size() + "]";
    }

}
