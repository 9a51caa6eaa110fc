/*
 * Serializable Lombok bean storing a public key type string alongside that key's raw bytes.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

import lombok.Data;

/**
 * Public Key Info
 *
 *
 */
@Data
public class ICAODG15 implements Serializable {

	private static final long serialVersionUID = 701422L;

	private String typeOfPublicKey;

	private byte[] rawData;
}
