/*
 * Holds the app version, customer name and package name, which are set through setters and
 * compared and printed field by field.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * 
 * This class stores the application metadata
 */
@Setter
@EqualsAndHashCode
@ToString
public class App implements Serializable {

	private static final long serialVersionUID = 599216L;

	private String appVersion;
	private String customerName;
	private String packageName;
}
