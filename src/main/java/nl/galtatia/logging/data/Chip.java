/*
 * Describes a chip: whether it was read, its types, support for extended-length APDUs, and nested
 * verification and access-control status objects.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 
 * This class stores the information about the chip 
 */
@Setter
@EqualsAndHashCode
@ToString
public class Chip implements Serializable {

	private static final long serialVersionUID = 469633L;

	private Boolean chipRead;
	private ChipType[] chipTypes;
	/**
	 * Both status objects are created eagerly and exposed through getters, so callers can fill
	 * them in place.
	 */
	@Getter
	private VerificationStatus verificationStatus = new VerificationStatus();
	@Getter
	private AccessControlStatus accessControlStatus = new AccessControlStatus();
	private Boolean extendedLengthAPDUSupported;
}
