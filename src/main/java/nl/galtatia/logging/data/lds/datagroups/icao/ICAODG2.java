/*
 * Serializable Lombok bean wrapping a list of FaceInfo entries, with accessors, equality and
 * toString generated by @Data.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import nl.galtatia.logging.data.lds.cbeff.FaceInfo;

@Data
public class ICAODG2 implements Serializable {

	private static final long serialVersionUID = 765756L;

	private List<FaceInfo> faceInfos;
}
