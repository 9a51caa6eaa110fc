package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * 
 * This class stores the Active Authentication configuration, challenge and response.
 */
@Setter
@EqualsAndHashCode
@ToString
public class ActiveAuthenticationResult implements Serializable {

	private static final long serialVersionUID = 929503L;

	/**
	 * Lombok's equals and hashCode compare the challenge and response arrays by content.
	 */
	private AAConfig AAConfig;
	private byte[] challenge;
	private byte[] response;
}
