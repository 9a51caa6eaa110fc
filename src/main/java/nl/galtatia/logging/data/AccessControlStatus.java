/*
 * Records the Basic Access Control and PACE verdicts and reasons, the PACE algorithm OID, the
 * domain parameters ID and the credential types used, all in fields that only have setters.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * 
 * This class stores the Basic Access Control and PACE status
 */
@Setter
@EqualsAndHashCode
@ToString
public class AccessControlStatus implements Serializable {

	private static final long serialVersionUID = 613157L;

	private String BACVerdict;
	private String BACReason;
	private String PACEVerdict;
	private String PACEReason;
	private String usedPACEAlgorithmOID;
	private Integer usedPACEDomainParametersID;
	private String[] credentialTypesUsed;
	
}
