/*
 * Captures the details of a certificate: issuer and subject names, validity window, serial number,
 * signature algorithm, version and an X.509 flag. It is a serializable value created only through
 * the static of factory, which passes its nine arguments in order to the private constructor.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 
 * This class contains information about the certificate used
 */
@EqualsAndHashCode
@ToString
public class Certificate implements Serializable {
    
    private static final long serialVersionUID = 721300L;

	private String className;
	private String issuerDN;
	private Date notAfter;
	private Date notBefore;
	private String serialNumber;
	private String signatureAlgorithm;
	private String subjectDN;
	private Integer version;
	private Boolean X509Certificate;
	
	private Certificate(String className, String issuerDN, Date notAfter, Date notBefore,
			String serialNumber, String signatureAlgorithm, String subjectDN,
			Integer version, Boolean X509Certificate) {
		this.className = className;
		this.issuerDN = issuerDN;
		this.notAfter = notAfter;
		this.notBefore = notBefore;
		this.serialNumber = serialNumber;
		this.signatureAlgorithm = signatureAlgorithm;
		this.subjectDN = subjectDN;
		this.version = version;
		this.X509Certificate = X509Certificate;
	}
	
	/**
	 * The arguments are positional and several share a type, so swapping notAfter and notBefore,
	 * or issuerDN and subjectDN, still compiles without warning.
	 */
	public static Certificate of(String className, String issuerDN, Date notAfter, Date notBefore,
			String serialNumber, String signatureAlgorithm, String subjectDN,
			Integer version, Boolean X509Certificate) {
		return new Certificate(className, issuerDN, notAfter, notBefore, serialNumber,  
				signatureAlgorithm, subjectDN, version, X509Certificate);
	}
	
}
