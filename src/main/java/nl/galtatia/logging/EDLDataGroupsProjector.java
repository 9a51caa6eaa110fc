/*
 * Turns parsed driving-licence data group files (COM, DG1, DG5, DG11, DG12) into logging
 * projections that hold lengths, presence flags, codes, years and dates instead of the raw field
 * values. Each data group has a two-argument form that fills a projection supplied by the caller,
 * and a one-argument form that fills a new one. Both forms return empty when either argument is
 * null. ProjectionSupport does the emptiness checks, check-digit validation, date parsing and
 * collection joining, and CodePointsQueries splits strings into code points. create() hands out
 * one shared instance, built by the holder class the first time it is accessed.
 */
package nl.galtatia.logging;

import java.util.Calendar;
import java.util.Map;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DocumentInfo;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG1;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG11;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG12;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG5;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLEFCOM;

public class EDLDataGroupsProjector {

    private final ProjectionSupport projectionSupport;
    private final CodePointsQueries codePointsQueries;

    /**
     * Package-private so that other collaborators can be injected; create() always uses the
     * defaults from the holder.
     */
    EDLDataGroupsProjector(ProjectionSupport projectionSupport,
                           CodePointsQueries codePointsQueries) {
        this.projectionSupport = projectionSupport;
        this.codePointsQueries = codePointsQueries;
    }

    public static EDLDataGroupsProjector create() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Fills the given projection in place and returns that same object, not a copy.
     */
    Optional<EDLDG12> projectDG12(DG12File dg12,
            EDLDG12 result,
            String sai) {
        if (dg12 == null) {
            return Optional.empty();
        }
        if (result == null) {
            return Optional.empty();
        }
        // The method is copied even when sai is null, because sai only affects the bit string.
        result.setMethod(dg12.getMethod());
        fillSaiBitString(result, sai, dg12.getSAIString());
        return Optional.of(result);
    }

    /**
     * Records the cleaned candidate length, then writes a match string only when a reference of
     * the same length is given, for example reference "AB12" and candidate "AB13" give "1110".
     */
    void fillSaiBitString(EDLDG12 edldg12, String referenceSai, String candidate) {
        if (candidate == null) {
            return;
        }
        if (edldg12 == null) {
            return;
        }
        // Newlines are removed and the ends trimmed before measuring, so line breaks in the chip
        // value do not count towards the length or the comparison.
        candidate = candidate.replace("\n", "").trim();
        edldg12.setSaiLength(candidate.length());
        // With no reference only the length is set, and any earlier bit string on the projection
        // is left as it was.
        if (referenceSai == null) {
            return;
        }
        referenceSai = referenceSai.replace("\n", "").trim();
        // Equal char counts do not ensure equal code point counts, because surrogate pairs take
        // two chars, so the arrays are compared again below.
        if (referenceSai.length() != candidate.length()) {
            return;
        }
        final Optional<int[]> codePointsRefOpt = codePointsQueries.toCodePointArray(referenceSai);
        final int[] codePointsRef = codePointsRefOpt.get();
        final Optional<int[]> codePointsCandidateOpt = codePointsQueries.toCodePointArray(candidate);
        final int[] codePointsCandidate = codePointsCandidateOpt.get();
        if (codePointsRef.length != codePointsCandidate.length) {
            return;
        }

        // one bit per code point: 1 where reference and candidate match
        final StringBuilder builder = new StringBuilder(codePointsRef.length);
        for (int index = 0; index < codePointsCandidate.length; ++index) {
            if (codePointsRef[index] == codePointsCandidate[index]) {
                builder.append(1);
            } else {
                builder.append(0);
            }
        }
        edldg12.setSaiBitString(builder.toString());
    }

    Optional<EDLDG12> projectDG12(DG12File dg12,
            String sai) {
        return projectDG12(dg12, new EDLDG12(), sai);
    }

    Optional<EDLDG11> projectDG11(DG11File dg11,
            EDLDG11 projection) {
        if (dg11 == null) {
            return Optional.empty();
        }
        if (projection == null) {
            return Optional.empty();
        }
        // Each field is fetched by its integer tag key, and a missing key gives null, which is
        // then passed to isEmptyString.
        final Map<Integer, String> tagsAndValues = dg11.getTagsAndValues();

        final String personalNumber = tagsAndValues.get(128);
        projection.setBsnPresent(!projectionSupport.isEmptyString(personalNumber));
        // The personal number is only validated here, and the projection stores the outcome rather
        // than the number.
        final Boolean validCheckDigitPersonalNumber = projectionSupport.validateCheckDigit(personalNumber).toBoolean();
        projection.setBsnIsElevenProof(validCheckDigitPersonalNumber);

        final String nationality = tagsAndValues.get(129);
        projection.setNationalityPresent(!projectionSupport.isEmptyString(nationality));

        final String placeOfBirth = tagsAndValues.get(135);
        projection.setPlaceOfBirthPresent(!projectionSupport.isEmptyString(placeOfBirth));

        final String gender = tagsAndValues.get(130);
        projection.setGenderPresent(!projectionSupport.isEmptyString(gender));

        final String nameGBA = tagsAndValues.get(133);
        projection.setNameGBAPresent(!projectionSupport.isEmptyString(nameGBA));

        final String firstNameGBA = tagsAndValues.get(134);
        projection.setFirstNameGBAExists(!projectionSupport.isEmptyString(firstNameGBA));

        final String firstNameICAO = tagsAndValues.get(132);
        projection.setFirstNameICAOPresent(!projectionSupport.isEmptyString(firstNameICAO));
        return Optional.of(projection);
    }

    Optional<EDLDG11> projectDG11(DG11File dg11) {
        return projectDG11(dg11, new EDLDG11());
    }

    Optional<EDLDG5> projectDG5(DG5File dg5, EDLDG5 edldg5) {
        if (dg5 == null) {
            return Optional.empty();
        }
        if (edldg5 == null) {
            return Optional.empty();
        }
        final byte[] imageBytes = dg5.getImage();
        // Without an image the length is not set and keeps whatever value the projection already
        // had.
        if (imageBytes != null) {
            edldg5.setImageLength(imageBytes.length);
        }
        edldg5.setMimeType(dg5.getMimeType());
        return Optional.of(edldg5);
    }

    Optional<EDLDG5> projectDG5(DG5File dg5File) {
        return projectDG5(dg5File, new EDLDG5());
    }

    Optional<EDLDG1> projectDG1(DG1File dg1File, EDLDG1 edldg1) {
        if (dg1File == null) {
            return Optional.empty();
        }
        if (edldg1 == null) {
            return Optional.empty();
        }
        edldg1.setChipIdentifier(dg1File.getChipIdentifier());
        final DocumentInfo documentInfo = dg1File.getDocumentInfo();
        // Without document info, only the chip identifier is filled in, and the projection is
        // still returned as present.
        if (documentInfo == null) {
            return Optional.of(edldg1);
        }
        edldg1.setCountryCode(documentInfo.getCountryCode());
        edldg1.setBirthPlaceExists(!projectionSupport.isEmptyString(documentInfo.getBirthPlace()));
        edldg1.setDocumentNumberExists(!projectionSupport.isEmptyString(documentInfo.getDocumentNumber()));
        edldg1.setGivenNamesExists(!projectionSupport.isEmptyString(documentInfo.getGivenNames()));
        edldg1.setLastNameExists(!projectionSupport.isEmptyString(documentInfo.getLastName()));
        // Only the year taken from the birth date is kept, not the full date.
        edldg1.setYearOfBirth(projectionSupport.getYearFromDate(documentInfo.getBirthDate()).toInteger());
        edldg1.setIssuer(documentInfo.getIssuer());
        // A date that cannot be parsed leaves the field unset, and a parsed one is stored as epoch
        // milliseconds.
        final Optional<Calendar> dateOfExpiry = parseDate(documentInfo.getDOE());
        if (dateOfExpiry.isPresent()) {
            edldg1.setDateOfExpiry(dateOfExpiry.get().getTimeInMillis());
        }
        final Optional<Calendar> dateOfIssue = parseDate(documentInfo.getDOI());
        if (dateOfIssue.isPresent()) {
            edldg1.setDateOfIssue(dateOfIssue.get().getTimeInMillis());
        }
        return Optional.of(edldg1);
    }

    /**
     * Both expiry and issue dates use this day-month-four-digit-year pattern, so changing it
     * affects both.
     */
    Optional<Calendar> parseDate(String dateExpression) {
        return projectionSupport.parseDate(dateExpression, "ddMMyyyy");
    }

    Optional<EDLDG1> projectDG1(DG1File dg1File) {
        return projectDG1(dg1File, new EDLDG1());
    }

    Optional<EDLEFCOM> projectCOM(COMFile comFile, EDLEFCOM projection) {
        if (comFile == null) {
            return Optional.empty();
        }
        if (projection == null) {
            return Optional.empty();
        }
        projection.setLDSVersion(comFile.getVersion());
        // The tag collection is flattened into one string so the projection holds a single text
        // field.
        final String tagList = projectionSupport.joinCollection(comFile.getTagList()).unwrap();
        projection.setTagList(tagList);
        return Optional.of(projection);
    }

    Optional<EDLEFCOM> projectCOM(COMFile comFile) {
        return projectCOM(comFile, new EDLEFCOM());
    }

    /**
     * Class initialization runs the first time INSTANCE is read, so the shared projector is built
     * at the first create() call.
     */
    private static class InstanceHolder {
        final static EDLDataGroupsProjector INSTANCE =
                new EDLDataGroupsProjector(ProjectionSupport.create(), CodePointsQueries.create());
    }

}
