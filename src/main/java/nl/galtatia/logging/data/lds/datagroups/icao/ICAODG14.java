/*
 * Lombok-generated bean pairing raw bytes with an array of supported PACE algorithm OID strings.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

import lombok.Data;

@Data
public class ICAODG14 implements Serializable {

	private static final long serialVersionUID = 266809L;

	private byte[] rawData;

	private String[] supportedPACEAlgorithmOIDs;

}
