/*
 * Serializable Lombok pair linking a recognized OCR string to its correct replacement.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

import lombok.Data;

@Data
public class OCRSubstitutions implements Serializable {

	private String recognized;

	private String correct;
}
