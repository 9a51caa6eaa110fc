/*
 * Serializable Lombok bean holding a handwritten-signature flag and a list of Image entries; the
 * Boolean wrapper can also be null.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import nl.galtatia.logging.data.lds.datagroups.icao.dg7.Image;

@Data
public class ICAODG7 implements Serializable {

	private static final long serialVersionUID = 610470L;
	
	private Boolean handwrittenSignaturePresent;

	private List<Image> images;
}
