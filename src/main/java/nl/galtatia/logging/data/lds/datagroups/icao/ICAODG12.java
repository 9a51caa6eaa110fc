package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Additional information
 *
 */
@Data
public class ICAODG12 implements Serializable {

	/**
	 * Boolean and Integer fields stay null when a value was not recorded, so null is distinct from
	 * false or zero. Lombok generates accessors, equals and hashCode over every field, including
	 * the list.
	 */
	private static final long serialVersionUID = 555299L;

	/**
	 * Date of Issue Presence Indicator
	 */
	private Boolean dateOfIssuePresent;
	/**
	 * Endorsements / Observations Presence Indicator
	 */
	private Boolean endorsementsObservationsPresent;
	/**
	 * Image of Back of Document Present
	 */
	private Boolean imageOfBackPresent;
	/**
	 * Image of Front of Document Present
	 */
	private Boolean imageOfFrontPresent;
	/**
	 * Issuing Authority Presence Indicator
	 */
	private Boolean issuingAuthorityPresent;
	/**
	 * Other Person Details Present
	 */
	private Boolean otherPersonDetailsPresent;
	/**
	 * Personalisation Time, latest time the document was personalised
	 */
	private String personalisationTime;
	/**
	 * Personalisation Device Serial Number. Device used to personalise the
	 * document
	 */
	private String personalizationDeviceSerialNumber;
	/**
	 * List of all Tags
	 */
	private List<Integer> tagPresenceList;
	/**
	 * Tax/Exit Requirements Presence Indicator
	 */
	private Boolean taxExitRequirementsPresent;
	/**
	 * Year of Issue
	 */
	private Integer yearOfIssue;

}
