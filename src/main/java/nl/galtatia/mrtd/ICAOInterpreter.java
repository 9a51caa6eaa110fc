package nl.galtatia.mrtd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.ICAODocumentContentBuilder;
import nl.galtatia.mrtd.model.Image;

import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

/**
 *
 * Class to interpret basic demographic data in EF_COM, EF_DG1, EF_DG2, EF_DG7,
 * EF_DG11, and EF_DG12
 *
 *
 */
public final class ICAOInterpreter {

    private static final Logger LOG = Logger.getLogger("nl.galtatia.mrtd");

    /** File containing the list of data-groups present. */
    private COMFile comFile;

    /** File containing the MRZ. */
    private DG1File dg1File;

    /** File containing the facial image(s). */
    private DG2File dg2File;

    /** File containing displayed signature image(s). */
    private DG7File dg7File;

    /** File containing extended personal details. */
    private DG11File dg11File;

    /** File containing issuance details. */
    private DG12File dg12File;

    /** File containing the document security object. */
    private SODFile sodFile;

    /**
     * SimpleDateFormat is not thread-safe, so one interpreter must not be used from several
     * threads at once.
     */
    private final SimpleDateFormat dateFormat =
	    new SimpleDateFormat("yyyyMMdd");

    private ICAODocumentContentBuilder contentBuilder;

    private final boolean interpretFaceImages;

    /**
     * Performs the interpretation. {@code COMFile}, {@code DG1},
     * {@code DG2}, {@code DG11}, {@code DG12}, {@code DG7}, and
     * {@code SODFile} need to be set using the other methods in this class.
     *
     * @return result
     */
    public ICAODocumentContent interpret() {
        // Order matters: the DG11 and DG12 steps run after the DG1 step and overwrite the
        // MRZ-derived name, identifiers and personal number. Each step catches its own errors, so
        // one bad file does not stop the rest.
        interpretMetadata();
        interpretMrz();
        interpretFaces();
        interpretSignatureImages();
	interpretPersonalDetails();
	interpretIssuanceDetails();
        return contentBuilder.build();
    }

    /**
     * Builds a new {@link ICAOInterpreter} instance.
     */
    public ICAOInterpreter() {
        this(new ICAODocumentContent());
    }

    /**
     * Builds a new {@link ICAOInterpreter} instance with initial state.
     *
     * @param content The initial state.
     */
    public ICAOInterpreter(ICAODocumentContent content) {
        this(content, true);
    }

    /**
     * Builds a new {@link ICAOInterpreter} instance.
     *
     * @param interpretFaceImages Whether to interpret the face images.
     */
    public ICAOInterpreter(boolean interpretFaceImages) {
        this(new ICAODocumentContent(), interpretFaceImages);
    }

    /**
     * Builds a new {@link ICAOInterpreter} instance with initial state.
     *
     * @param content The initial state.
     * @param interpretFaceImages Whether to interpret the face images.
     */
    public ICAOInterpreter(ICAODocumentContent content, boolean interpretFaceImages) {
        // A null content starts from an empty builder rather than throwing.
        if (content == null) {
            contentBuilder = new ICAODocumentContentBuilder();
        } else {
            contentBuilder = new ICAODocumentContentBuilder(content);
        }
        this.interpretFaceImages = interpretFaceImages;
    }

    /**
     * Sets the {@code COMFile}.
     *
     * @param comFile the comFile.
     *
     * @return this object
     */
    public ICAOInterpreter withCOM(final COMFile comFile) {
        this.comFile = comFile;
        return this;
    }

    /**
     * Sets EF_DG1.
     *
     * @param dg1File the dg1File.
     *
     * @return this object.
     */
    public ICAOInterpreter withDG1(final DG1File dg1File) {
        this.dg1File = dg1File;
        return this;
    }

    /**
     * Sets {@code DG2}.
     *
     * @param dg2File the dg2File.
     *
     * @return this object.
     */
    public ICAOInterpreter withDG2(final DG2File dg2File) {
        this.dg2File = dg2File;
        return this;
    }

    /**
     * Sets {@code DG7}.
     *
     * @param dg7File the dg7File.
     *
     * @return this object.
     */
    public ICAOInterpreter withDG7(final DG7File dg7File) {
        this.dg7File = dg7File;
        return this;
    }

    /**
     * Sets {@code DG11}.
     *
     * @param dg11File the dg11File.
     *
     * @return this object.
     */
    public ICAOInterpreter withDG11(final DG11File dg11File) {
	this.dg11File = dg11File;
	return this;
    }
    /**
     * Sets {@code DG12}.
     *
     * @param dg12File the dg12File.
     *
     * @return this object.
     */
    public ICAOInterpreter withDG12(final DG12File dg12File) {
	this.dg12File = dg12File;
	return this;
    }

    /**
     * Sets the {@code SODFile}.
     *
     * @param sodFile the sodFile.
     *
     * @return this object.
     */
    public ICAOInterpreter withSOD(final SODFile sodFile) {
        this.sodFile = sodFile;
        return this;
    }

    /**
     * Interpret the metadata with which the interpreter was launched.
     */
    private void interpretMetadata() {
        // With neither COM nor SOD, the data-group list and versions already in the builder are
        // left unchanged.
        if (comFile == null && sodFile == null) {
            return;
        }
        List<Integer> dataGroupNumbers = CardServiceUtil
		.getDGList(DocumentType.ICAO_MRTD, comFile);
        List<Integer> sodDataGroupNumbers = CardServiceUtil
		.getDGList(sodFile);
        // An empty SOD list falls back to the COM list, because an empty list would drop
        // everything.
        if (sodDataGroupNumbers != null && !sodDataGroupNumbers.isEmpty()) {
            /* SOD, if available, is authoritative. */
            dataGroupNumbers = sodDataGroupNumbers;
        }
        contentBuilder = contentBuilder
                .withDataGroupNumbers(dataGroupNumbers);

        String comLdsVersion = comFile != null ? comFile.getLDSVersion() : null;
        String sodLdsVersion = sodFile != null ? sodFile.getLDSVersion() : null;
        // An empty SOD version also falls back to the COM value.
        if (sodLdsVersion != null && !sodLdsVersion.isEmpty()) {
            comLdsVersion = sodLdsVersion;
        }
        contentBuilder = contentBuilder.withLDSVersion(comLdsVersion);

        String comUnicodeVersion = comFile != null ? comFile.getUnicodeVersion() : null;
        String sodUnicodeVersion = sodFile != null ? sodFile.getUnicodeVersion() : null;
        if (sodUnicodeVersion != null && !sodUnicodeVersion.isEmpty()) {
            comUnicodeVersion = sodUnicodeVersion;
        }
        contentBuilder = contentBuilder.withUnicodeVersion(comUnicodeVersion);
    }

    /**
     * Interprets EF.DG1 if available. Extracts MRZ info into formatted
     * representations.
     *
     */
    private void interpretMrz() {
        if (dg1File == null) {
            return;
        }

        try {
            MRZInfo mrzInfo = dg1File.getMRZInfo();
            // The date of birth is computed first because interpreting the expiry date uses it to
            // pick the century of a two-digit year.
            String interpretedDateOfBirth =
		    InterpreterUtil.interpretMRZDateOfBirth(
			    mrzInfo.getDateOfBirth(), new Date(), "dd.MM.yyyy");
            String mrzPrimaryIdentifier =
		    InterpreterUtil.fromMRZString(
			    mrzInfo.getPrimaryIdentifier(), true);
            String mrzSecondaryIdentifier =
		    InterpreterUtil.fromMRZString(
			    mrzInfo.getSecondaryIdentifier(), true);
            contentBuilder = contentBuilder
                    .withMRZPrimaryIdentifier(mrzPrimaryIdentifier)
                    .withMRZSecondaryIdentifier(mrzSecondaryIdentifier)
                    .withPrimaryIdentifier(mrzPrimaryIdentifier)
                    .withSecondaryIdentifier(mrzSecondaryIdentifier)
                    .withNameOfHolder(InterpreterUtil.interpretICAONameOfHolder(
                            mrzInfo.getPrimaryIdentifier(),
                            mrzInfo.getSecondaryIdentifier()))
                    .withDateOfBirth(mrzInfo.getDateOfBirth())

                    .withInterpretedDateOfBirth(interpretedDateOfBirth)
                    .withInterpretedNationality(InterpreterUtil
                            .interpretNationality(mrzInfo.getNationality()))
                    .withGender(InterpreterUtil.interpretGender(
                            mrzInfo.getGender()))

                    .withDocumentCode(
                            mrzInfo.getDocumentCode())
                    .withPersonalNumber(
                            mrzInfo.getPersonalNumber())
                    .withDocumentNumber(
                            mrzInfo.getDocumentNumber())
                    .withIssuingCountry(
                            mrzInfo.getIssuingState())
                    .withInterpretedIssuingCountry(InterpreterUtil
                            .interpretIssuingCountry(mrzInfo.getIssuingState()))
                    .withDateOfExpiry(mrzInfo.getDateOfExpiry())
                    .withInterpretedDateOfExpiry(
                            InterpreterUtil.interpretMRZDateOfExpiry(mrzInfo.getDateOfExpiry(),
                            new Date(),
                            interpretedDateOfBirth,
                            "dd.MM.yyyy"))
                    .withNationality(mrzInfo.getNationality())
                    .withInterpretedNationality(
                            InterpreterUtil.interpretNationality(mrzInfo.getNationality()))
                    .withMRZString(mrzInfo.toString().replaceAll("\n", ""));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG1", e);
        }
    }

    /**
     * Interprets EF.DG11
     *
     */
    private void interpretPersonalDetails() {
        if (dg11File == null) {
            return;
        }

        try {
            String personalNumber = dg11File.getPersonalNumber();
            // An empty DG11 personal number keeps the one taken from the MRZ.
            if (personalNumber != null && !personalNumber.isEmpty()) {
                contentBuilder = contentBuilder.withPersonalNumber(personalNumber);
            }

            String custodyInformation = dg11File.getCustodyInformation();
            if (custodyInformation != null) {
                contentBuilder = contentBuilder.withCustodianInformation(custodyInformation);
            }

	    String nameOfHolder = dg11File.getNameOfHolder();
            if (nameOfHolder != null) {
		if (dg1File == null) {
		    applyNameOfHolder(null, null, nameOfHolder);
		} else {
		    String mrzPrimaryIdentifier = dg1File.getMRZInfo().getPrimaryIdentifier();
		    String mrzSecondaryIdentifier = dg1File.getMRZInfo().getSecondaryIdentifier();
		    // Rebuilds the MRZ name: primary "DOE" with secondary "JOHN" gives "DOE<<JOHN"; with
		    // no secondary it is just "DOE".
		    String mrzName = mrzPrimaryIdentifier + (mrzSecondaryIdentifier != null ? "<<" + mrzSecondaryIdentifier : "");
		    applyNameOfHolder(mrzPrimaryIdentifier, mrzName, nameOfHolder);
		}
            }

	    String fullDateOfBirth = dg11File.getFullDateOfBirth();
	    if (fullDateOfBirth != null && !fullDateOfBirth.isEmpty()) {
		try {
		    // The DG11 date is expected as yyyyMMdd, for example "19750102"; a bad value is logged
		    // and skipped without ending the DG11 step.
		    Date dateOfBirth = dateFormat.parse(dg11File.getFullDateOfBirth());
		    if (dateOfBirth != null) {
			contentBuilder = contentBuilder.withFullDateOfBirth(dateOfBirth);
		    }
		} catch (Exception ex) {
		    LOG.log(Level.WARNING, "Unable to parse full date of birth " + dg11File.getFullDateOfBirth(), ex);
		}
	    }

	    List<String> otherNames = dg11File.getOtherNames();
	    if (otherNames != null && !otherNames.isEmpty()) {
		contentBuilder = contentBuilder.withOtherNames(otherNames);
	    }

	    List<String> permanentAddress = dg11File.getPermanentAddress();
	    if (permanentAddress != null && !permanentAddress.isEmpty()) {
		contentBuilder = contentBuilder.withPermanentAddress(permanentAddress);
	    }

	    List<String> placeOfBirth = dg11File.getPlaceOfBirth();
	    if (placeOfBirth != null && !placeOfBirth.isEmpty()) {
		contentBuilder = contentBuilder.withPlaceOfBirth(placeOfBirth);
	    }

	    String profession = dg11File.getProfession();
	    if (profession != null) {
		contentBuilder = contentBuilder.withProfession(profession);
	    }

	    String telephone = dg11File.getTelephone();
	    if (telephone != null) {
		contentBuilder = contentBuilder.withTelephone(telephone);
	    }

	    String title = dg11File.getTitle();
	    if (title != null) {
		contentBuilder = contentBuilder.withTitle(title);
	    }

        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG11", e);
        }
    }

    /**
     * Interprets EF.DG12
     *
     */
    private void interpretIssuanceDetails() {
        if (dg12File == null) {
            return;
        }

        try {
	    String fullDateOfIssue = dg12File.getDateOfIssue();
            if (fullDateOfIssue != null) {
		// The raw date of issue is stored even when it cannot be parsed as yyyyMMdd.
		contentBuilder = contentBuilder.withDateOfIssue(fullDateOfIssue);

		try {
		    Date dateOfIssue = dateFormat.parse(dg12File.getDateOfIssue());
		    if (dateOfIssue != null) {
			String interpretedDateOfIssue = InterpreterUtil.interpretDate(dateOfIssue, new SimpleDateFormat("dd.MM.yyyy"), null);
			contentBuilder = contentBuilder
			    .withDateOfIssue(fullDateOfIssue)
			    .withInterpretedDateOfIssue(interpretedDateOfIssue);
		    }
		} catch (Exception ex) {
		    LOG.log(Level.WARNING, "Unable to parse full date of issue " + dg12File.getDateOfIssue(), ex);
		}
            }

	    String issuingAuthority = dg12File.getIssuingAuthority();
	    if (issuingAuthority != null) {
		contentBuilder = contentBuilder.withIssuingAuthority(issuingAuthority);
	    }

        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG12", e);
        }
    }

    /**
     * Interprets EF.DG2 to extract the facial images.
     */
    private void interpretFaces() {
        if (dg2File == null) {
            return;
        }

        try {
            List<FaceInfo> faceInfos = dg2File.getFaceInfos();
            if (faceInfos == null || faceInfos.isEmpty()) {
                LOG.info("No face infos in EF.DG2");
                return;
            }
            if (faceInfos.size() != 1) {
                LOG.info("Found " + faceInfos.size() + " face infos in EF.DG2");
            }
            // Existing faces are cleared only when DG2 has at least one face info; an empty DG2
            // leaves the earlier faces in place.
            contentBuilder = contentBuilder.clearFaceImages();
            for (FaceInfo faceInfo: faceInfos) {
                List<FaceImage> faceImages = InterpreterUtil.interpretFaceInfo(faceInfo, interpretFaceImages);
                for (FaceImage faceImage: faceImages) {
                    contentBuilder = contentBuilder.withFaceImage(faceImage);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG2", e);
        }
    }

    /**
     * Interprets EF.DG7.
     *
     */
    private void interpretSignatureImages() {
        if (dg7File == null) {
            return;
        }
        try {
            List<DisplayedImageInfo> displayedImageInfos = dg7File.getImages();
            if (displayedImageInfos == null || displayedImageInfos.isEmpty()) {
                LOG.info("No images in EF.DG7");
                return;
            }
            // Likewise, signature images are replaced only when DG7 has images.
            contentBuilder = contentBuilder.clearSignatureImages();
            for (DisplayedImageInfo displayedImageInfo: displayedImageInfos) {
                Image image = new Image(
                        displayedImageInfo.getWidth(),
                        displayedImageInfo.getHeight(),
                        displayedImageInfo.getMimeType(),
                        displayedImageInfo.getImageInputStream());
                contentBuilder = contentBuilder.withSignatureImage(image);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unexpected exception during interpretation of EF.DG7", e);
        }
    }

    /**
     * Synchronizes the "name of holder", "primary identifier" and "secondary identifier" fields as good as it can.
     *
     * If "name of holder" contains no "<" characters, it is used as is.
     * Otherwise it is converted from MRZ format, and the primary and secondary identifiers
     * are derived from it when the MRZ name allows.
     *
     * @param primaryIdentifier The primary identifier, possibly with <'s instead of spaces.
     * @param mrzName The MRZ name, possibly with <'s.
     * @param nameOfHolder The "name of holder", possibly partial.
     */
    private void applyNameOfHolder(String primaryIdentifier, String mrzName, String nameOfHolder) {
        if (!nameOfHolder.contains("<")) {
            /*
             * No "<" characters, then there is no secondary name.
             */
            contentBuilder = contentBuilder.withNameOfHolder(nameOfHolder);
	    return;
	}

	final String PREFIX = primaryIdentifier == null ? "" : primaryIdentifier;
	final String MRZ_PREFIX = InterpreterUtil.toMRZString(PREFIX);
	contentBuilder = contentBuilder.withNameOfHolder(InterpreterUtil.fromMRZString(nameOfHolder, false));

	// Identifiers are derived from the name only when there is no MRZ name, or when the MRZ name
	// does not end in '<' and the name starts with the MRZ primary identifier.
	if (mrzName == null || (!mrzName.endsWith("<") && nameOfHolder.startsWith(MRZ_PREFIX))) {
	    /*
	     * Derive primary and secondary identifier from the name of holder.
	     */
	    String[] components = nameOfHolder.split("<<");

	    // A name with no "<<" gives one component, so the whole name becomes the primary
	    // identifier.
	    String primary = components[0];
	    primary = InterpreterUtil.fromMRZString(primary, true);

	    // The secondary part is cut at the length of the converted primary part. It lines up with
	    // the raw name only if the conversion keeps that length.
	    String secondary = nameOfHolder.substring(primary.length());
	    secondary = InterpreterUtil.fromMRZString(secondary, true);

	    contentBuilder = contentBuilder
		.withPrimaryIdentifier(primary)
		.withSecondaryIdentifier(secondary);
	}
    }
}
