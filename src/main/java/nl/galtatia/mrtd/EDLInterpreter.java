/*
 * Turns parsed EDL data groups into an EDLDocumentContent. Callers hand in the files through
 * fluent with* setters, each returning this, and then call interpret. interpret applies COM, DG1,
 * DG5, the face group, DG11 and DG12 in that order onto one builder and builds the result. A group
 * never supplied is skipped, and an exception inside one group's step is logged and ends only that
 * step, so the other groups still contribute. The builder may start from existing content, and
 * fields that no group sets keep their seeded values.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.CategoryInfo;
import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DocumentInfo;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.EDLDocumentContentBuilder;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.Image;

import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 * Class for interpreting EDL DG files.
 */
public final class EDLInterpreter {

	private static final Logger LOG = Logger.getLogger("nl.galtatia.mrtd");

	/**
	 * Reassigned after each builder call and kept across interpret calls, so a second interpret
	 * starts from what the first applied.
	 */
	private EDLDocumentContentBuilder builder;

	private final boolean interpretFaces;

	private COMFile com;
	private DG1File dg1;
	private DG11File dg11;
	private DG12File dg12;
	private DG5File dg5;
	private DG2File dg2;

	public EDLInterpreter() {
		this(new EDLDocumentContent());
	}

	public EDLInterpreter(boolean interpretFaces) {
		this(new EDLDocumentContent(), interpretFaces);
	}

	public EDLInterpreter(EDLDocumentContent parsedContent) {
		this(parsedContent, true);
	}

	/**
	 * A null parsedContent starts from an empty builder; otherwise the builder begins from the
	 * given content. interpretFaces is forwarded to the face conversion, and the constructors
	 * without it default it to true.
	 */
	public EDLInterpreter(EDLDocumentContent parsedContent,
			boolean interpretFaces) {
		if (parsedContent == null) {
			this.builder = new EDLDocumentContentBuilder();
		} else {
			this.builder = new EDLDocumentContentBuilder(parsedContent);
		}
		this.interpretFaces = interpretFaces;
	}

	private void applyComFile() {
		if (com == null) {
			return;
		}
		// COM contributes the list of present data group numbers and the LDS version.
		builder = builder.withDataGroupNumbers(com.getDGNumbers()).withLDSVersion(
				com.getVersion());
	}

	private void interpretDG1() {
		if (dg1 == null) {
			return;
		}

		try {
			// DG1 dates are day, month and four-digit year, so "01022020" parses to 1 February
			// 2020. SimpleDateFormat is lenient by default, so an out-of-range day such as 32
			// rolls into the next month instead of failing.
			SimpleDateFormat originalDateFormat = new SimpleDateFormat(
					"ddMMyyyy");
			DocumentInfo documentInfo = dg1.getDocumentInfo();

			// Date of issue
			String doi = documentInfo.getDOI();
			Date dateOfIssue;
			try {
				// A bad issue or expiry date only nulls that date, and the remaining fields are
				// still set. A null string makes parse throw NullPointerException instead, which
				// the outer catch turns into the end of the whole DG1 step.
				dateOfIssue = originalDateFormat.parse(doi);
			} catch (ParseException pe) {
				dateOfIssue = null;
				LOG.log(Level.WARNING, "Parse error in date of issue", pe);
			}

			// Date of expiry
			String doe = documentInfo.getDOE();
			Date dateOfExpiry;
			try {
				dateOfExpiry = originalDateFormat.parse(doe);
			} catch (ParseException pe) {
				dateOfExpiry = null;
				LOG.log(Level.WARNING, "Parse error in date of expiry", pe);
			}

			SimpleDateFormat internalDateFormat = new SimpleDateFormat(
					"yyyyMMdd");
			SimpleDateFormat dotPartialDateFormat = new SimpleDateFormat(
					"dd.MM.yyyy");
			// The identifiers come from the last name and given names with each '<' turned into a
			// space and the ends trimmed, so "VAN<DER<BERG<" becomes "VAN DER BERG". Issue and
			// expiry each get the reordered raw string, the parsed Date and a dd.MM.yyyy
			// rendering. Both place-of-birth fields take the DG1 birth place.
			builder =
					builder.withPrimaryIdentifier(documentInfo.getLastName()
							.replace('<', ' ').trim())
							.withSecondaryIdentifier(
									documentInfo.getGivenNames()
									.replace('<', ' ').trim())
									.withNameOfHolder(
											InterpreterUtil.interpretEDLNameOfHolder(
													documentInfo.getLastName(),
													documentInfo.getGivenNames()))
													.withDateOfBirth(
															InterpreterUtil.interpretDate(
																	documentInfo.getBirthDate(),
																	internalDateFormat,
																	""))
																	.withFullDateOfBirth(documentInfo.getBirthDate())
																	.withInterpretedDateOfBirth(
																			InterpreterUtil.interpretDate(
																					documentInfo.getBirthDate(),
																					dotPartialDateFormat, ""))
																					.withDocumentNumber(documentInfo.getDocumentNumber())
																					.withIssuingCountry(documentInfo.getCountryCode())
																					.withInterpretedIssuingCountry(
																							InterpreterUtil.interpretIssuingCountry(
																									documentInfo.getCountryCode()))
																									.withDateOfIssue(
																											InterpreterUtil.reverseOrderEDLDate(
																													doi))
																													.withFullDateOfIssue(dateOfIssue)
																													.withInterpretedDateOfIssue(
																															InterpreterUtil.interpretDate(
																																	dateOfIssue,
																																	dotPartialDateFormat, ""))
																																	.withDateOfExpiry(
																																			InterpreterUtil.reverseOrderEDLDate(
																																					doe))
																																					.withFullDateOfExpiry(dateOfExpiry)
																																					.withInterpretedDateOfExpiry(
																																							InterpreterUtil.interpretDate(
																																									dateOfExpiry,
																																									dotPartialDateFormat, ""))
																																									.withIssuingAuthority(documentInfo.getIssuer())
																																									.withPlaceOfBirth(documentInfo.getBirthPlace())
																																									.withPlaceOfBirthAlt(
																																											documentInfo.getBirthPlace());

			List<CategoryInfo> dg1Categories = dg1.getCategories();
			// Cleared first so that categories from seeded content or an earlier interpret call
			// are replaced rather than appended to.
			builder = builder.clearCategories();

			for (CategoryInfo dg1Category : dg1Categories) {
				String category = dg1Category.getCategory().toString();
				Date doi2;
				String doi2s = dg1Category.getDoI();
				// An empty or missing category date gives a null Date and an empty interpreted
				// string instead of a parse error; the reordered raw string is still computed from
				// the original value.
				if (doi2s == null || doi2s.isEmpty()) {
					doi2 = null;
				} else {
					try {
						doi2 = originalDateFormat.parse(doi2s);
					} catch (ParseException pe) {
						doi2 = null;
						LOG.log(Level.WARNING, "Parse error in date of issue",
								pe);
					}
				}

				Date doe2;
				String doe2s = dg1Category.getDoE();
				if (doe2s == null || doe2s.isEmpty()) {
					doe2 = null;
				} else {
					try {
						doe2 = originalDateFormat.parse(doe2s);
					} catch (ParseException pe) {
						doe2 = null;
						LOG.log(Level.WARNING, "Parse error in date of expiry",
								pe);
					}
				}
				final String dateOfIssue2 =
						InterpreterUtil.reverseOrderEDLDate(doi2s);
				final String dateOfExpiry2 =
						InterpreterUtil.reverseOrderEDLDate(doe2s);
				final String interpretedDateOfIssue2 =
						doi2 == null ? "" : InterpreterUtil.interpretDate(doi2,
								dotPartialDateFormat, "");
				final String interpretedDateOfExpiry2 =
						doe2 == null ? "" : InterpreterUtil.interpretDate(doe2,
								dotPartialDateFormat, "");
				nl.galtatia.mrtd.model.CategoryInfo builtCategory =
						new nl.galtatia.mrtd.model.CategoryInfo(category,
								dateOfIssue2, doi2, interpretedDateOfIssue2,
								dateOfExpiry2, doe2, interpretedDateOfExpiry2);
				builder = builder.withCategory(builtCategory);
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING,
					"Unexpected exception during interpretation of EF.DG1", ex);
		}
	}

	private void interpretDG11() {
		if (dg11 == null) {
			return;
		}

		try {

			// DG11 values are read by tag and applied only when present, so a missing tag leaves
			// the DG1 value in place.
			final String personalNumber = dg11.getTagValue(0x80);
			if (personalNumber != null) {
				builder = builder.withPersonalNumber(personalNumber);
			}

			final String placeOfBirth1 = dg11.getTagValue(0x87);
			if (placeOfBirth1 != null) {
				builder = builder.withPlaceOfBirth(placeOfBirth1);
			}

			final String placeOfBirth2 = dg11.getTagValue(0x88);
			if (placeOfBirth2 != null) {
				builder.withCountryOfBirth(placeOfBirth2);
			}

		} catch (Exception ex) {
			LOG.log(Level.WARNING,
					"Unexpected exception during interpretation of EF.DG11", ex);
		}
	}

	private void interpretDG12() {
		if (dg12 == null) {
			return;
		}

		try {

			// Both values are set even when null, overwriting any seeded values.
			final String saiString = dg12.getSAIString();
			final String saiType = dg12.getMethod();

			builder = builder.withSAIString(saiString).withSAIType(saiType);

		} catch (Exception ex) {
			LOG.log(Level.WARNING,
					"Unexpected exception during interpretation of EF.DG12", ex);
		}
	}

	private void interpretDG5() {
		if (dg5 == null) {
			return;
		}

		try {

			// Earlier signature images are cleared before this one is added.
			Image image =
					new Image(0, 0, dg5.getMimeType(), new ByteArrayInputStream(
							dg5.getImage()));

			builder = builder.clearSignatureImages().withSignatureImage(image);

		} catch (Exception ex) {
			LOG.log(Level.WARNING,
					"Unexpected exception during interpretation of EF.DG5", ex);
		}
	}

	private void interpretDG2() {
		if (dg2 == null) {
			return;
		}

		try {
			final List<FaceInfo> faceInfos = dg2.getFaceInfos();
			// With no face records the step returns before clearing, so face images from seeded
			// content are kept. More than one record is only logged, and every record is still
			// converted.
			if (faceInfos == null || faceInfos.isEmpty()) {
				LOG.info("No face infos in EF.DG6");
				return;
			}
			if (faceInfos.size() != 1) {
				LOG.info("Found " + faceInfos.size()
				+ " face infos in EF.DG6");
			}

			builder = builder.clearFaceImages();

			for (FaceInfo info : faceInfos) {
				// One face record can yield several FaceImage entries, and all of them are added.
				for (FaceImage faceImage : InterpreterUtil.interpretFaceInfo(
						info, interpretFaces)) {
					builder = builder.withFaceImage(faceImage);
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.WARNING,
					"Unexpected exception during interpretation of EF.DG6", ex);
		}
	}

	/**
	 * COM goes first, and DG11 follows DG1, so a place of birth under DG11 tag 0x87 replaces the
	 * one DG1 set.
	 */
	public EDLDocumentContent interpret() {
		applyComFile();
		interpretDG1();
		interpretDG5();
		interpretDG2();
		interpretDG11();
		interpretDG12();
		return builder.build();
	}

	/**
	 * Setters only store the file; nothing is interpreted until interpret runs, and passing null
	 * leaves that group out of the next run.
	 */
	public EDLInterpreter withCOM(COMFile com) {
		this.com = com;
		return this;
	}

	public EDLInterpreter withDG1(DG1File dg1) {
		this.dg1 = dg1;
		return this;
	}

	public EDLInterpreter withDG11(DG11File dg11) {
		this.dg11 = dg11;
		return this;
	}

	public EDLInterpreter withDG12(DG12File dg12) {
		this.dg12 = dg12;
		return this;
	}

	public EDLInterpreter withDG5(DG5File dg5) {
		this.dg5 = dg5;
		return this;
	}

	/**
	 * The face file is stored in the dg2 field and read by interpretDG2.
	 */
	public EDLInterpreter withDG6(DG2File dg6) {
		this.dg2 = dg6;
		return this;
	}

}
