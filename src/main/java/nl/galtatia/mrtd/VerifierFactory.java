package nl.galtatia.mrtd;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.cert.CSCAMasterList;
import nl.galtatia.cert.CertUtil;
import nl.galtatia.cert.TrustedCertStore;

/**
 * Builds verifiers, preferring a class looked up by name at load time and falling back to
 * DefaultMRTDVerifier whenever that class or its members are absent or fail.
 */
public class VerifierFactory {
	private static final Logger log = Logger.getLogger("nl.galtatia.mrtd");
	private static Class<? extends MRTDVerifier> verifierClass = null;
	private static Constructor<? extends MRTDVerifier> verifierConstructor = null;
	private static Method verifierFactoryMethod = null;

	/**
	 * Looks up the concrete verifier class by name. If the class can't be found,
	 * a default verifier is used instead.
	 */
	static {
		try {
			// A missing class is only logged at FINE, so running without the concrete verifier is
			// a normal case; any other failure is logged as a warning.
			verifierClass = Class.forName("nl.galtatia.mrtd.verifier.MRTDVerifierImpl").asSubclass(MRTDVerifier.class);
		} catch (ClassNotFoundException e) {
			log.log(Level.FINE, "Cannot create verifier class", e);
		} catch (Exception e) {
			log.log(Level.WARNING, "Cannot create verifier class", e);
		}
		
		try {
			if (verifierClass != null) {
				// Resolved once here, then reused by every getVerifier call; the implementation
				// must expose a public constructor taking exactly (Collection, ExceptionLogger).
				verifierConstructor = verifierClass.getConstructor(
						new Class[] { Collection.class, ExceptionLogger.class });
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "Cannot create verifier constructor", e);
		}
		
		try {
			if (verifierClass != null) {
				// Must be a public static method, because it is later invoked with a null target.
				verifierFactoryMethod = verifierClass.getMethod("getVerifierFromTrustedCertStores", 
						new Class[] { Collection.class, ExceptionLogger.class });
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "Cannot create verifier factory method", e);
		}
	}

	public MRTDVerifier getVerifier(Collection<CertStore> cscaCertStores,
			ExceptionLogger exceptionLogger) {
		// Each missing piece falls back separately, so a class that has the factory method but
		// lacks the constructor still yields a default verifier here.
		if (verifierClass == null) {
			log.log(Level.FINE, "Could not find concrete verifier class. Falling back to default verifier");
			return new DefaultMRTDVerifier();
		}
		
		if (verifierConstructor == null) {
			log.log(Level.FINE, "Could not find concrete verifier class. Falling back to default verifier");
			return new DefaultMRTDVerifier();
		}
		
		// Any construction failure, including one thrown inside the constructor, ends in the
		// default verifier rather than an exception to the caller.
		try {
			return verifierConstructor.newInstance(cscaCertStores, exceptionLogger);
		} catch (Exception e) {
			log.log(Level.WARNING, "Exception constructing verifier", e);
		}
		
		return new DefaultMRTDVerifier();
	}
	
	/**
	 * Constructs a verifier using a CSCA masterlist.
	 * 
	 * @param cscaMasterlists Collection of CSCA masterlists to use for the verifier.
	 * @param exceptionLogger A callback for reporting exceptions.
	 * 
	 * @return a new verifier.
	 */
	public MRTDVerifier getVerifierFromCSCAMasterLists(Collection<CSCAMasterList> cscaMasterlists,
			ExceptionLogger exceptionLogger) {
		try {
			// A null collection is treated like an empty one, so the concrete verifier is still
			// used, only with no trust anchors.
			if (cscaMasterlists == null) {
				return getVerifierFromTrustedCertStores(Collections.<TrustedCertStore> emptyList(), exceptionLogger);
			}
			
			Collection<TrustedCertStore> tcStores = new ArrayList<TrustedCertStore>(cscaMasterlists.size());
			for (CSCAMasterList ml : cscaMasterlists) {
				// One failing master list aborts the whole conversion, and the caller gets the
				// default verifier instead of a partial store set.
				tcStores.add(CertUtil.getAsTrustedCertStore("csca", ml));
			}
			return getVerifierFromTrustedCertStores(tcStores, exceptionLogger);
		} catch (GeneralSecurityException gse) {
			log.log(Level.WARNING, "Could not find concrete verifier class. Falling back to default verifier", gse);
		}
		
		return new DefaultMRTDVerifier();
	}
	
	/**
	 * Constructs a verifier using a CSCA keystore.
	 * 
	 * @param cscaKeyStore Keystore containing the CSCA certificates.
	 * @param exceptionLogger A callback for reporting exceptions.
	 * 
	 * @return a new verifier.
	 */
	public MRTDVerifier getVerifierFromKeyStore(KeyStore cscaKeyStore,
			ExceptionLogger exceptionLogger) {
		try {
			if (cscaKeyStore == null) {
				return getVerifierFromTrustedCertStores(Collections.<TrustedCertStore> emptyList(), exceptionLogger);
			}
			
			Collection<TrustedCertStore> tcStores = Collections.singletonList(
					CertUtil.getAsTrustedCertStore("csca", cscaKeyStore));
			return getVerifierFromTrustedCertStores(tcStores, exceptionLogger);
		} catch (GeneralSecurityException gse) {
			log.log(Level.WARNING, "Could not find concrete verifier class. Falling back to default verifier", gse);
		}
		
		return new DefaultMRTDVerifier();
	}
	
	/**
	 * Constructs a verifier using a collection of TrustedCertStores.
	 * 
	 * @param stores Collection of TrustedCertStores.
	 * @param exceptionLogger Callback for reporting exceptions.
	 * 
	 * @return a new verifier.
	 */
	public MRTDVerifier getVerifierFromTrustedCertStores(Collection<TrustedCertStore> stores,
			ExceptionLogger exceptionLogger) {
		try {
			if (verifierFactoryMethod == null) {
				log.log(Level.FINE, "Could not find concrete verifier class. Falling back to default verifier");
				return new DefaultMRTDVerifier();
			}
			
			// The null target requires a static method; the cast fails only if the method returns
			// something other than an MRTDVerifier.
			return (MRTDVerifier) verifierFactoryMethod.invoke(null, new Object[] { stores, exceptionLogger });
		} catch (ClassCastException cce) {
			log.log(Level.WARNING, "Constructed verifier not of expected type, falling back to default verifier", cce);
		} catch (Exception e) {
			log.log(Level.WARNING, "Exception constructing verifier", e);
		}
		
		return new DefaultMRTDVerifier();
	}

	/**
	 * Ensures that the verifier supports concurrent use.
	 * 
	 * @param original Verifier to check.
	 * 
	 * @return a verifier supporting concurrent use.
	 */
	public static MRTDVerifier getVerifier(MRTDVerifier original) {
		// Always returns a ConcurrentVerifier, and never wraps one a second time.
		if (original == null) {
			return new ConcurrentVerifier(new DefaultMRTDVerifier());
		}
		
		if (original instanceof ConcurrentVerifier) {
			return original;
		}
		
		return new ConcurrentVerifier(original);
	}
}
