/*
 * Serializable Lombok bean with three strings: an LDS version, a tag list and a Unicode version.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

import lombok.Data;

@Data
public class ICAOEFCOM implements Serializable {

	private static final long serialVersionUID = 239558L;

	private String LDSVersion;

	private String tagList;

	private String UnicodeVersion;

}
