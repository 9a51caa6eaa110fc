/*
 * Turns data groups parsed by JMRTD from an ICAO travel document (COM, DG1, DG2, DG7, DG11, DG12,
 * DG14, DG15) into logging records that hold mostly presence flags, counts and character
 * statistics. Each projectX method takes the parsed file and a target record, returns empty when
 * either is null, and otherwise fills and returns that same record. The one-argument overloads
 * supply a fresh record. Text analysis goes to ProjectionSupport and CodePointsQueries, and face
 * data goes to BiometricsProjector. DG1 projection can compare an OCR-read MRZ with the chip's
 * MRZ, and DG11 projection can cross-check DG11 names and numbers against the DG1 identifiers.
 */
package nl.galtatia.logging;

import java.security.Key;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import net.sf.scuba.data.Gender;

import nl.galtatia.logging.data.StringCharacteristics;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG1;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG11;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG12;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG14;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG15;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG2;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG7;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAOEFCOM;
import nl.galtatia.logging.data.lds.datagroups.icao.OCRSubstitutions;

import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;

/**
 * Holds no per-call state, only its three collaborators, so the single instance from create() can
 * serve every projection.
 */
public class ICAODataGroupsProjector
{
    /**
     * Supplies string characteristics, joining, date parsing and emptiness checks used by nearly
     * every projection.
     */
    private final ProjectionSupport projectionSupport;
    /**
     * Used only by projectDG2 to convert face infos.
     */
    private final BiometricsProjector biometricsProjector;
    /**
     * Supplies filler trimming, filtering and code point conversion for MRZ and DG11 text, and
     * Unicode script and block names.
     */
    private final CodePointsQueries codePointsQueries;

    /**
     * Package-private; every collaborator is required, and a null one fails construction at once
     * with a NullPointerException rather than later inside a projection.
     */
    ICAODataGroupsProjector(ProjectionSupport projectionSupport, BiometricsProjector biometricsProjector, CodePointsQueries codePointsQueries) {
        if (projectionSupport == null) {
            throw new NullPointerException("ProjectSupport should not be null");
        }
        if (biometricsProjector == null) {
            throw new NullPointerException("BioMetricsProjector should not be null");
        }
        if (codePointsQueries == null) {
            throw new NullPointerException("CodePointQueries should not be null");
        }
        this.projectionSupport = projectionSupport;
        this.biometricsProjector = biometricsProjector;
        this.codePointsQueries = codePointsQueries;
    }

    /**
     * Returns the same lazily built instance on each call; see Holder.
     */
    public static ICAODataGroupsProjector create() {
        return Holder.INSTANCE;
    }

    /**
     * Null file or null record gives empty; a null rawData is still stored as is, since only dg14
     * and icaodg14 are checked.
     */
    Optional<ICAODG14> projectDG14(byte[] rawData, DG14File dg14, ICAODG14 icaodg14) {
        if (dg14 == null) {
            return Optional.empty();
        }
        if (icaodg14 == null) {
            return Optional.empty();
        }
        // Raw bytes are kept alongside the derived OID list so the record carries both.
        icaodg14.setRawData(rawData);
        Collection<SecurityInfo> securityInfos = dg14.getSecurityInfos();
        // Never null: a missing or PACE-free security info collection yields an empty array.
        String[] oids = extractPaceOids(securityInfos);
        icaodg14.setSupportedPACEAlgorithmOIDs(oids);
        return Optional.of(icaodg14);
    }

    /**
     * Fills the record in a fixed order: per-field string statistics, then date of birth, other
     * travel document numbers and the tag list, and finally, only when dg1 is given, the DG1
     * cross-checks. The returned Optional wraps the same icao object that was passed in.
     */
    Optional<ICAODG11> fillDG11(DG11File dg11, ICAODG11 icao, DG1File dg1) {
        if (dg11 == null) {
            return Optional.empty();
        }
        if (icao == null) {
            return Optional.empty();
        }
        // Each helper below writes only its own field group, so their relative order does not
        // matter. Only matchIdentifiers must run last because it returns the record the caller
        // receives.
        projectCustodyInformation(dg11, icao);
        projectNameOfHolder(dg11, icao);
        projectPermanentAddress(dg11, icao);
        projectPersonalNumber(dg11, icao);
        projectPersonalSummary(dg11, icao);
        projectPlaceOfBirth(dg11, icao);
        projectProfession(dg11, icao);
        projectProofOfCitizenship(dg11, icao);
        projectTelephone(dg11, icao);
        projectTitle(dg11, icao);
        projectOtherNames(dg11, icao);

        // The year is set only on a successful parse. Otherwise yearOfBirth keeps whatever value
        // the record already had, while the present flag becomes false.
        Optional<Calendar> dateMs = projectionSupport.parseShortDate(dg11.getFullDateOfBirth());
        icao.setFullDateOfBirthPresent(dateMs.isPresent());
        if (dateMs.isPresent()) {
            Calendar date = dateMs.get();
            icao.setYearOfBirth(date.get(Calendar.YEAR));
        }

        // The two flags differ on an empty list: a non-null empty list gives Present true but
        // NotEmpty false.
        icao.setOtherValidTDNumbersNotEmpty(!projectionSupport.isNullOrEmpty(dg11.getOtherValidTDNumbers()));
        // Present only tests for null.
        icao.setOtherValidTDNumbersPresent(dg11.getOtherValidTDNumbers() != null);

        List<Integer> list = new ArrayList<>();
        Collection<Integer> tags = dg11.getTagPresenceList();
        // The tag presence collection is gathered into a fresh list in sorted order. The result is
        // passed on via unwrap, whatever the helper returns for a missing collection.
        Optional<List<Integer>> maybeList = projectionSupport.collectSortedIntegers(tags, list);
        icao.setTagPresenceList(maybeList.unwrap());

        // Without DG1 there is nothing to compare against, so the identifier-match flags are left
        // untouched.
        if (dg1 == null) {
            return Optional.of(icao);
        }

        ICAODG11 result = matchIdentifiers(dg11, icao, dg1);
        return Optional.of(result);
    }

    /**
     * Joins all other names into one string and records its character statistics, plus how many
     * separate names there were. A null list, an empty list or a failed join all report not
     * present and set nothing else.
     */
    void projectOtherNames(DG11File dg11, ICAODG11 icaodg11) {
        List<String> otherNames = dg11.getOtherNames();
        if (otherNames == null) {
            icaodg11.setOtherNamesPresent(false);
            return;
        }
        // An empty list is caught here, before joining, unlike projectPermanentAddress.
        if (otherNames.isEmpty()) {
            icaodg11.setOtherNamesPresent(false);
            return;
        }
        String joined = "";
        // The first argument to joinObjects is the same empty literal used in matchIdentifiers.
        Optional<String> maybeJoined = projectionSupport.joinObjects(joined, otherNames.toArray());
        if (!maybeJoined.isPresent()) {
            icaodg11.setOtherNamesPresent(false);
            return;
        }
        String nonnullOtherNames = maybeJoined.get();
        StringCharacteristics characteristics = projectionSupport.toCharacteristics(nonnullOtherNames);

        // Present comes from the characteristics of the joined text, so names that join to an
        // empty string may still report absent.
        icaodg11.setOtherNamesPresent(characteristics.getPresent());

        icaodg11.setOtherNamesAllAlphaNummeric(characteristics.getAllAlphaNummeric());
        icaodg11.setOtherNamesAllLetterCharactersAreUpperCase(characteristics.getAllLetterCharactersAreUpperCase());
        icaodg11.setOtherNamesAllMRZ(characteristics.getAllMRZ());
        icaodg11.setOtherNamesAllUpperLowerCaseAZ(characteristics.getAllUpperLowerCaseAZ());
        icaodg11.setOtherNamesAllDefinedCodePoints(characteristics.getAllDefinedCodePoints());
        icaodg11.setOtherNamesContainsMRZFiller(characteristics.getContainsMRZFiller());
        icaodg11.setOtherNamesContainsWhitespace(characteristics.getContainsWhitespace());

        icaodg11.setOtherNamesCount(characteristics.getCount());
        // PartsCount is the list size, while Count comes from the joined text. For example, two
        // names "ANNA" and "MARIE" give PartsCount 2.
        icaodg11.setOtherNamesPartsCount(otherNames.size());
        icaodg11.setOtherNamesUnicodeBlocks(characteristics.getUnicodeBlocks());
        icaodg11.setOtherNamesUnicodeScripts(characteristics.getUnicodeScripts());

        icaodg11.setOtherNamesContainsAllASCII(characteristics.getContainsAllASCII());
        icaodg11.setOtherNamesContainsDiacritics(characteristics.getContainsDiacritics());
    }

    /**
     * Same scheme as projectOtherNames, but without the ASCII and diacritics flags.
     */
    void projectPermanentAddress(DG11File dg11, ICAODG11 icaodg11) {
        List<String> address = dg11.getPermanentAddress();
        // Only null is caught here. An empty list goes on to joinObjects, and its result decides
        // presence.
        if (address == null) {
            icaodg11.setPermanentAddressPresent(false);
            return;
        }
        String joined = "";
        // A failed join reports not present and leaves all other address fields as they were.
        Optional<String> maybeJoined = projectionSupport.joinObjects(joined, address.toArray());
        if (!maybeJoined.isPresent()) {
            icaodg11.setPermanentAddressPresent(false);
            return;
        }
        String nonnullAddress = maybeJoined.get();
        StringCharacteristics characteristics = projectionSupport.toCharacteristics(nonnullAddress);

        icaodg11.setPermanentAddressPresent(characteristics.getPresent());

        icaodg11.setPermanentAddressAllAlphaNummeric(characteristics.getAllAlphaNummeric());
        icaodg11.setPermanentAddressAllLetterCharactersAreUpperCase(characteristics.getAllLetterCharactersAreUpperCase());
        icaodg11.setPermanentAddressAllMRZ(characteristics.getAllMRZ());
        icaodg11.setPermanentAddressAllUpperLowerCaseAZ(characteristics.getAllUpperLowerCaseAZ());
        icaodg11.setPermanentAddressAllDefinedCodePoints(characteristics.getAllDefinedCodePoints());
        icaodg11.setPermanentAddressContainsMRZFiller(characteristics.getContainsMRZFiller());
        icaodg11.setPermanentAddressContainsWhitespace(characteristics.getContainsWhitespace());

        icaodg11.setPermanentAddressCount(characteristics.getCount());
        // The number of address lines, independent of the joined character count.
        icaodg11.setPermanentAddressPartsCount(address.size());
        icaodg11.setPermanentAddressUnicodeBlocks(characteristics.getUnicodeBlocks());
        icaodg11.setPermanentAddressUnicodeScripts(characteristics.getUnicodeScripts());
    }

    /**
     * Single-string field: toCharacteristics receives the value even when it is null and decides
     * presence itself.
     */
    void projectPersonalNumber(DG11File dg11, ICAODG11 icaodg11) {
        String number = dg11.getPersonalNumber();
        // All statistics, including the Present flag, come from this one characteristics object.
        StringCharacteristics characteristics = projectionSupport.toCharacteristics(number);

        icaodg11.setPersonalNumberPresent(characteristics.getPresent());

        icaodg11.setPersonalNumberAllAlphaNummeric(characteristics.getAllAlphaNummeric());
        icaodg11.setPersonalNumberAllLetterCharactersAreUpperCase(characteristics.getAllLetterCharactersAreUpperCase());
        icaodg11.setPersonalNumberAllMRZ(characteristics.getAllMRZ());
        icaodg11.setPersonalNumberAllUpperLowerCaseAZ(characteristics.getAllUpperLowerCaseAZ());
        icaodg11.setPersonalNumberAllDefinedCodePoints(characteristics.getAllDefinedCodePoints());
        icaodg11.setPersonalNumberContainsMRZFiller(characteristics.getContainsMRZFiller());
        icaodg11.setPersonalNumberContainsWhitespace(characteristics.getContainsWhitespace());

        icaodg11.setPersonalNumberCount(characteristics.getCount());
        icaodg11.setPersonalNumberUnicodeBlocks(characteristics.getUnicodeBlocks());
        icaodg11.setPersonalNumberUnicodeScripts(characteristics.getUnicodeScripts());
    }

    /**
     * Same single-string scheme as projectPersonalNumber, applied to the personal summary.
     */
    void projectPersonalSummary(DG11File dg11, ICAODG11 icaodg11) {
        String summary = dg11.getPersonalSummary();
        StringCharacteristics characteristics = projectionSupport.toCharacteristics(summary);

        icaodg11.setPersonalSummaryPresent(characteristics.getPresent());

        icaodg11.setPersonalSummaryAllAlphaNummeric(characteristics.getAllAlphaNummeric());
        icaodg11.setPersonalSummaryAllLetterCharactersAreUpperCase(characteristics.getAllLetterCharactersAreUpperCase());
        icaodg11.setPersonalSummaryAllMRZ(characteristics.getAllMRZ());
        icaodg11.setPersonalSummaryAllUpperLowerCaseAZ(characteristics.getAllUpperLowerCaseAZ());
        icaodg11.setPersonalSummaryAllDefinedCodePoints(characteristics.getAllDefinedCodePoints());
        icaodg11.setPersonalSummaryContainsMRZFiller(characteristics.getContainsMRZFiller());
        icaodg11.setPersonalSummaryContainsWhitespace(characteristics.getContainsWhitespace());

        icaodg11.setPersonalSummaryCount(characteristics.getCount());
        icaodg11.setPersonalSummaryUnicodeBlocks(characteristics.getUnicodeBlocks());
        icaodg11.setPersonalSummaryUnicodeScripts(characteristics.getUnicodeScripts());
    }

    /**
     * List field handled like projectPermanentAddress, with a part count equal to the list size.
     */
    void projectPlaceOfBirth(DG11File dg11, ICAODG11 icaodg11) {
        List<String> place = dg11.getPlaceOfBirth();
        if (place == null) {
            icaodg11.setPlaceOfBirthPresent(false);
            return;
        }
        String joined = "";
        Optional<String> maybePlaceOfBirth = projectionSupport.joinObjects(joined, place.toArray());
        // Unlike the other list fields, a failed join returns without setting PlaceOfBirthPresent,
        // so the flag keeps its previous value.
        if (!maybePlaceOfBirth.isPresent()) {
            return;
        }
        String nonnullPlace = maybePlaceOfBirth.get();
        StringCharacteristics characteristics = projectionSupport.toCharacteristics(nonnullPlace);

        icaodg11.setPlaceOfBirthPresent(characteristics.getPresent());

        icaodg11.setPlaceOfBirthAllAlphaNummeric(characteristics.getAllAlphaNummeric());
        icaodg11.setPlaceOfBirthAllLetterCharactersAreUpperCase(characteristics.getAllLetterCharactersAreUpperCase());
        icaodg11.setPlaceOfBirthAllMRZ(characteristics.getAllMRZ());
        icaodg11.setPlaceOfBirthAllUpperLowerCaseAZ(characteristics.getAllUpperLowerCaseAZ());
        icaodg11.setPlaceOfBirthAllDefinedCodePoints(characteristics.getAllDefinedCodePoints());
        icaodg11.setPlaceOfBirthContainsMRZFiller(characteristics.getContainsMRZFiller());
        icaodg11.setPlaceOfBirthContainsWhitespace(characteristics.getContainsWhitespace());

        icaodg11.setPlaceOfBirthCount(characteristics.getCount());
        // For example, a place of birth given as two lines counts 2 here, whatever the combined
        // character count is.
        icaodg11.setPlaceOfBirthPartsCount(place.size());
        icaodg11.setPlaceOfBirthUnicodeBlocks(characteristics.getUnicodeBlocks());
        icaodg11.setPlaceOfBirthUnicodeScripts(characteristics.getUnicodeScripts());
    }

    /**
     * Single-string statistics for the profession field, same scheme as the other string fields.
     */
    void projectProfession(DG11File dg11, ICAODG11 icaodg11) {
        String profession = dg11.getProfession();
        StringCharacteristics characteristics = projectionSupport.toCharacteristics(profession);

        icaodg11.setProfessionPresent(characteristics.getPresent());

        icaodg11.setProfessionAllAlphaNummeric(characteristics.getAllAlphaNummeric());
        icaodg11.setProfessionAllLetterCharactersAreUpperCase(characteristics.getAllLetterCharactersAreUpperCase());
        icaodg11.setProfessionAllMRZ(characteristics.getAllMRZ());
        icaodg11.setProfessionAllUpperLowerCaseAZ(characteristics.getAllUpperLowerCaseAZ());
        icaodg11.setProfessionAllDefinedCodePoints(characteristics.getAllDefinedCodePoints());
        icaodg11.setProfessionContainsMRZFiller(characteristics.getContainsMRZFiller());
        icaodg11.setProfessionContainsWhitespace(characteristics.getContainsWhitespace());

        icaodg11.setProfessionCount(characteristics.getCount());
        icaodg11.setProfessionUnicodeBlocks(characteristics.getUnicodeBlocks());
        icaodg11.setProfessionUnicodeScripts(characteristics.getUnicodeScripts());
    }

    /**
     * Only presence is recorded for this binary field; null and zero-length arrays both count as
     * absent.
     */
    void projectProofOfCitizenship(DG11File dg11, ICAODG11 icaodg11) {
        byte[] proof = dg11.getProofOfCitizenship();
        // The check lives in projectionSupport, so the null-or-empty rule is shared with DG11 and
        // DG12 array fields.
        boolean notNullOrEmpty = !projectionSupport.isNullOrEmpty(proof);
        icaodg11.setProofOfCitizenshipPresent(notNullOrEmpty);
    }

    /**
     * Single-string statistics for the telephone field.
     */
    void projectTelephone(DG11File dg11, ICAODG11 icaodg11) {
        String telephone = dg11.getTelephone();
        StringCharacteristics characteristics = projectionSupport.toCharacteristics(telephone);

        icaodg11.setTelephonePresent(characteristics.getPresent());

        icaodg11.setTelephoneAllAlphaNummeric(characteristics.getAllAlphaNummeric());
        icaodg11.setTelephoneAllLetterCharactersAreUpperCase(characteristics.getAllLetterCharactersAreUpperCase());
        icaodg11.setTelephoneAllMRZ(characteristics.getAllMRZ());
        icaodg11.setTelephoneAllUpperLowerCaseAZ(characteristics.getAllUpperLowerCaseAZ());
        icaodg11.setTelephoneAllDefinedCodePoints(characteristics.getAllDefinedCodePoints());
        icaodg11.setTelephoneContainsMRZFiller(characteristics.getContainsMRZFiller());
        icaodg11.setTelephoneContainsWhitespace(characteristics.getContainsWhitespace());

        icaodg11.setTelephoneCount(characteristics.getCount());
        icaodg11.setTelephoneUnicodeBlocks(characteristics.getUnicodeBlocks());
        icaodg11.setTelephoneUnicodeScripts(characteristics.getUnicodeScripts());
    }

    /**
     * Single-string statistics for the title field.
     */
    void projectTitle(DG11File dg11, ICAODG11 icaodg11) {
        String title = dg11.getTitle();
        StringCharacteristics characteristics = projectionSupport.toCharacteristics(title);

        icaodg11.setTitlePresent(characteristics.getPresent());

        icaodg11.setTitleAllAlphaNummeric(characteristics.getAllAlphaNummeric());
        icaodg11.setTitleAllLetterCharactersAreUpperCase(characteristics.getAllLetterCharactersAreUpperCase());
        icaodg11.setTitleAllMRZ(characteristics.getAllMRZ());
        icaodg11.setTitleAllUpperLowerCaseAZ(characteristics.getAllUpperLowerCaseAZ());
        icaodg11.setTitleAllDefinedCodePoints(characteristics.getAllDefinedCodePoints());
        icaodg11.setTitleContainsMRZFiller(characteristics.getContainsMRZFiller());
        icaodg11.setTitleContainsWhitespace(characteristics.getContainsWhitespace());

        icaodg11.setTitleCount(characteristics.getCount());
        icaodg11.setTitleUnicodeBlocks(characteristics.getUnicodeBlocks());
        icaodg11.setTitleUnicodeScripts(characteristics.getUnicodeScripts());
    }

    /**
     * Collects the object identifier of each PACEInfo in iteration order; all other SecurityInfo
     * types are skipped and duplicates are kept. For example, two non-PACE entries and one
     * PACEInfo give a one-element array.
     */
    private String[] extractPaceOids(Collection<SecurityInfo> securityInfos) {
        if (securityInfos == null) {
            return new String[0];
        }
        if (securityInfos.isEmpty()) {
            return new String[0];
        }
        List<String> oids = new ArrayList<String>();
        // instanceof also matches any PACEInfo subclass.
        for (SecurityInfo securityInfo: securityInfos) {
            if (securityInfo instanceof PACEInfo) {
                String oid = securityInfo.getObjectIdentifier();
                oids.add(oid);
            }
        }
        // Returns a fresh empty array when no PACEInfo was found.
        if (oids.isEmpty()) {
            return new String[0];
        }
        return oids.toArray(new String[0]);
    }

    /**
     * Convenience overload that projects into a new ICAODG14.
     */
    Optional<ICAODG14> projectDG14(byte[] rawData, DG14File dg14) {
        return projectDG14(rawData, dg14, new ICAODG14());
    }

    /**
     * Copies the LDS and Unicode version strings unchanged and stores the tag list as one
     * comma-joined string. Null inputs give empty.
     */
    Optional<ICAOEFCOM> projectCOM(COMFile com, ICAOEFCOM icaocom) {
        if (com == null) {
            return Optional.empty();
        }
        if (icaocom == null) {
            return Optional.empty();
        }
        icaocom.setLDSVersion(com.getLDSVersion());
        icaocom.setUnicodeVersion(com.getUnicodeVersion());

        // The tag list is the set of data group tags listed in EF.COM; it is flattened so the
        // record holds a single string.
        int[] tagList = com.getTagList();
        Optional<String> tagListString = projectionSupport.joinWithComma(tagList);
        icaocom.setTagList(tagListString.unwrap());
        return Optional.of(icaocom);
    }

    /**
     * Deletes every line feed, then trims both ends. A two-line MRZ therefore becomes one
     * continuous line, so it can be compared character by character. A carriage return is removed
     * by trim only at the ends.
     */
    String removeNewlines(String s) {
        String s1 = s.replace("\n", "");
        s1 = s1.trim();
        return s1;
    }

    /**
     * Records whether the secondary identifier has content once filler is trimmed, and if so its
     * length and the comma-joined Unicode script and block names of its code points. A failed trim
     * sets present false and explicitly clears the other three fields.
     */
    void projectSecondaryIdentifier(ICAODG1 icaodg1, MRZInfo info) {
        String secondaryIdentifier = info.getSecondaryIdentifier();
        // The trim removes MRZ filler, so an identifier made only of filler reports absent.
        Optional<String> trimmedMaybe = codePointsQueries.trimFiller(secondaryIdentifier);
        if (!trimmedMaybe.isPresent()) {
            icaodg1.setSecondaryIdentifierPresent(false);
            icaodg1.setSecondaryIdentifierCount(null);
            icaodg1.setSecondaryIdentifierUnicodeScripts(null);
            icaodg1.setSecondaryIdentifierUnicodeBlocks(null);
            return;
        }

        icaodg1.setSecondaryIdentifierPresent(true);
        // Counts UTF-16 chars, not code points, so a supplementary character counts as 2.
        int length = trimmedMaybe.get().length();
        icaodg1.setSecondaryIdentifierCount(length);
        // get() is called without a presence check; this relies on toCodePointArray succeeding for
        // any trimmed string.
        Optional<int[]> codePointsMaybe = codePointsQueries.toCodePointArray(trimmedMaybe.get());
        int[] codePoints = codePointsMaybe.get();

        // Scripts and blocks are each resolved and comma-joined independently.
        Optional<String[]> uScriptsResult = codePointsQueries.getUnicodeScriptNames(codePoints);
        Optional<String> uScriptsResult2 = projectionSupport.joinStrings(",", uScriptsResult.unwrap());
        icaodg1.setSecondaryIdentifierUnicodeScripts(uScriptsResult2.unwrap());

        Optional<String[]> uBlockResult = codePointsQueries.getUnicodeBlockNames(codePoints);
        Optional<String> uBlockResult2 = projectionSupport.joinStrings(",", uBlockResult.unwrap());
        icaodg1.setSecondaryIdentifierUnicodeBlocks(uBlockResult2.unwrap());
    }

    /**
     * Convenience overload that projects into a new ICAOEFCOM.
     */
    Optional<ICAOEFCOM> projectCOM(COMFile com) {
        return projectCOM(com, new ICAOEFCOM());
    }

    /**
     * Compares the filtered DG1 identifiers with DG11 fields and sets each match flag only when
     * both sides are present. Missing pieces leave their flags untouched. The same record is
     * returned.
     */
    private ICAODG11 matchIdentifiers(DG11File dg11, ICAODG11 icao, DG1File dg1) {
        MRZInfo mrzInfo = dg1.getMRZInfo();
        if (mrzInfo == null) {
            return icao;
        }

        // Names are filtered with the flag false and personal numbers with true, so each pair is
        // compared under the same filtering.
        Optional<String> primaryMaybe = codePointsQueries.filterString(false, mrzInfo.getPrimaryIdentifier());
        Optional<String> secondaryMaybe = codePointsQueries.filterString(false, mrzInfo.getSecondaryIdentifier());
        // Both personal numbers use the same mode so that equals() below compares like with like.
        Optional<String> pnMRZMaybe = codePointsQueries.filterString(true, mrzInfo.getPersonalNumber());
        Optional<String> pnDG11Maybe = codePointsQueries.filterString(true, dg11.getPersonalNumber());

        Optional<String> nameOfHolderMaybe = codePointsQueries.filterString(false, dg11.getNameOfHolder());
        // Other names are joined without filtering, unlike nameOfHolder.
        List<String> otherNamesList = dg11.getOtherNames();
        Optional<String> otherNamesMaybe;
        if (otherNamesList == null) {
            otherNamesMaybe = Optional.empty();
        } else {
            otherNamesMaybe = projectionSupport.joinObjects("", otherNamesList.toArray());
        }

        // Example: a name of holder "DOE<<JOHN" with primary "DOE" and secondary "JOHN" gives
        // primary prefix true and contained true, and secondary prefix false and contained true.
        if (nameOfHolderMaybe.isPresent()) {
            String nameOfHolder = nameOfHolderMaybe.get();
            if (primaryMaybe.isPresent()) {
                String primary = primaryMaybe.get();
                icao.setPrimaryIdentifierIsPrefixOfNameOfHolder(nameOfHolder.startsWith(primary));
                icao.setPrimaryIdentifierIsContainedInNameOfHolder(nameOfHolder.contains(primary));
            }
            if (secondaryMaybe.isPresent()) {
                String secondary = secondaryMaybe.get();
                icao.setSecondaryIdentifierIsPrefixOfNameOfHolder(nameOfHolder.startsWith(secondary));
                icao.setSecondaryIdentifierIsContainedInNameOfHolder(nameOfHolder.contains(secondary));
            }
        }
        // Only containment is checked for other names, with no prefix flag.
        if (otherNamesMaybe.isPresent()) {
            String otherNames = otherNamesMaybe.get();
            if (primaryMaybe.isPresent()) {
                String primary = primaryMaybe.get();
                icao.setPrimaryIdentifierIsContainedInOtherNames(otherNames.contains(primary));
            }
            if (secondaryMaybe.isPresent()) {
                String secondary = secondaryMaybe.get();
                icao.setSecondaryIdentifierIsContainedInOtherNames(otherNames.contains(secondary));
            }
        }
        // Exact string equality after filtering. Either number missing leaves
        // PersonalNumberMatchesDG1 unset.
        if (pnDG11Maybe.isPresent() && pnMRZMaybe.isPresent()) {
            String pnMRZ = pnMRZMaybe.get();
            String pnDG11 = pnDG11Maybe.get();
            icao.setPersonalNumberMatchesDG1(pnMRZ.equals(pnDG11));
        }

        return icao;
    }

    /**
     * Single-string statistics for the name of holder, including the ASCII and diacritics flags
     * that only this field and other names record.
     */
    void projectNameOfHolder(DG11File dg11, ICAODG11 icao) {
        String nameOfHolder = dg11.getNameOfHolder();
        StringCharacteristics characteristics = projectionSupport.toCharacteristics(nameOfHolder);

        icao.setNameOfHolderPresent(characteristics.getPresent());

        icao.setNameOfHolderAllAlphaNummeric(characteristics.getAllAlphaNummeric());
        icao.setNameOfHolderAllLetterCharactersAreUpperCase(characteristics.getAllLetterCharactersAreUpperCase());
        icao.setNameOfHolderAllMRZ(characteristics.getAllMRZ());
        icao.setNameOfHolderAllUpperLowerCaseAZ(characteristics.getAllUpperLowerCaseAZ());

        icao.setNameOfHolderAllDefinedCodePoints(characteristics.getAllDefinedCodePoints());
        icao.setNameOfHolderContainsMRZFiller(characteristics.getContainsMRZFiller());
        icao.setNameOfHolderContainsWhitespace(characteristics.getContainsWhitespace());

        icao.setNameOfHolderCount(characteristics.getCount());
        icao.setNameOfHolderUnicodeBlocks(characteristics.getUnicodeBlocks());
        icao.setNameOfHolderUnicodeScripts(characteristics.getUnicodeScripts());

        icao.setNameOfHolderContainsAllASCII(characteristics.getContainsAllASCII());
        icao.setNameOfHolderContainsDiacritics(characteristics.getContainsDiacritics());
    }

    /**
     * True for null, empty, or a value that MRZInfo treats as equal to the empty string apart from
     * filler characters. For example, "<<<" counts as empty.
     */
    private static boolean isEmptyOrFiller(String s) {
        return s == null || s.isEmpty() || MRZInfo.equalsModuloFillerChars("", s);
    }

    /**
     * Entry point for DG11 with a new record; dg1 may be null to skip cross-checks.
     */
    Optional<ICAODG11> projectDG11(DG11File dg11, DG1File dg1) {
        return fillDG11(dg11, new ICAODG11(), dg1);
    }

    /**
     * Records presence of the DG12 optional fields, the sorted tag list, the year of issue, and
     * the personalization time and device serial when they are present.
     */
    Optional<ICAODG12> projectDG12(DG12File dg12, ICAODG12 icaodg12) {
        if (dg12 == null) {
            return Optional.empty();
        }
        if (icaodg12 == null) {
            return Optional.empty();
        }

        // Parsed once and reused for both the present flag and the year below.
        Optional<Calendar> calendarMaybe = projectionSupport.parseShortDate(dg12.getDateOfIssue());
        icaodg12.setDateOfIssuePresent(calendarMaybe.isPresent());
        // String fields use isEmptyString, while arrays and lists use isNullOrEmpty.
        icaodg12.setEndorsementsObservationsPresent(!projectionSupport.isEmptyString(dg12.getEndorsementsAndObservations()));
        icaodg12.setImageOfBackPresent(!projectionSupport.isNullOrEmpty(dg12.getImageOfRear()));
        icaodg12.setImageOfFrontPresent(!projectionSupport.isNullOrEmpty(dg12.getImageOfFront()));
        icaodg12.setIssuingAuthorityPresent(!projectionSupport.isEmptyString(dg12.getIssuingAuthority()));
        icaodg12.setOtherPersonDetailsPresent(!projectionSupport.isNullOrEmpty(dg12.getNamesOfOtherPersons()));

        List<Integer> list = new ArrayList<Integer>();
        Collection<Integer> tagPresences = dg12.getTagPresenceList();
        Optional<List<Integer>> maybeList = projectionSupport.collectSortedIntegers(tagPresences, list);
        icaodg12.setTagPresenceList(maybeList.unwrap());

        if (calendarMaybe.isPresent()) {
            Calendar calendar = calendarMaybe.get();
            int year = calendar.get(Calendar.YEAR);
            icaodg12.setYearOfIssue(year);
        }

        // When the string is non-empty but cannot be parsed, formatDate stores "" as the
        // personalisation time.
        if (!projectionSupport.isEmptyString(dg12.getDateAndTimeOfPersonalization())) {
            String df = formatDate(dg12.getDateAndTimeOfPersonalization());
            icaodg12.setPersonalisationTime(df);
        }
        // The serial number is copied verbatim, and only when non-empty.
        if (!projectionSupport.isEmptyString(dg12.getPersonalizationSystemSerialNumber())) {
            icaodg12.setPersonalizationDeviceSerialNumber(dg12.getPersonalizationSystemSerialNumber());
        }
        icaodg12.setTaxExitRequirementsPresent(!projectionSupport.isEmptyString(dg12.getTaxOrExitRequirements()));

        return Optional.of(icaodg12);
    }

    /**
     * Convenience overload that projects into a new ICAODG12.
     */
    Optional<ICAODG12> projectDG12(DG12File dg12) {
        return projectDG12(dg12, new ICAODG12());
    }

    /**
     * Stores the raw bytes and only the algorithm name of the public key, such as "RSA" or "EC",
     * never the key itself.
     */
    Optional<ICAODG15> projectDG15(byte[] rawData, DG15File dg15, ICAODG15 icaodg) {
        if (dg15 == null) {
            return Optional.empty();
        }
        if (icaodg == null) {
            return Optional.empty();
        }
        icaodg.setRawData(rawData);
        Key pubKey = dg15.getPublicKey();
        // A missing key is recorded as the empty string rather than null.
        String maybeAlg = pubKey == null ? "" : pubKey.getAlgorithm();
        icaodg.setTypeOfPublicKey(maybeAlg);
        return Optional.of(icaodg);
    }

    /**
     * Convenience overload that projects into a new ICAODG15.
     */
    Optional<ICAODG15> projectDG15(byte[] rawData, DG15File dg15) {
        return projectDG15(rawData, dg15, new ICAODG15());
    }

    /**
     * Projects the MRZ: an optional OCR comparison, then document code, expiry, gender flags,
     * issuer and nationality checks, identifier statistics and the birth year prefix. A missing
     * MRZInfo returns the record unchanged.
     */
    Optional<ICAODG1> projectDG1(DG1File dg1, ICAODG1 icaodg1, ImageType source, String ocrText) {
        if (dg1 == null) {
            return Optional.empty();
        }
        if (icaodg1 == null) {
            return Optional.empty();
        }

        MRZInfo info = dg1.getMRZInfo();
        // With no MRZ there is nothing to compare or project, but the record is still returned as
        // present.
        if (info == null) {
            return Optional.of(icaodg1);
        }

        // The MRZ text from toString is the reference string the OCR text is compared against.
        String infoString = info.toString();
        if (infoString != null) {
            recordMrzComparison(icaodg1, source, ocrText, infoString);
        }

        icaodg1.setDateOfExpiry(info.getDateOfExpiry());
        icaodg1.setDocumentCode(info.getDocumentCode());

        // gender
        Gender gender = info.getGender();
        // Present means the gender is one of ProjectionSupport.genders. UNKNOWN and UNSPECIFIED
        // are also flagged separately.
        icaodg1.setGenderPresent(ProjectionSupport.genders.contains(gender));
        icaodg1.setGenderUnknown(Gender.UNKNOWN.equals(gender));
        icaodg1.setGenderUnspecified(Gender.UNSPECIFIED.equals(gender));

        // The comparison result is converted with toBoolean before storing.
        boolean issuerNat = projectionSupport.nationalityMatchesIssuer(info).toBoolean();
        icaodg1.setIssuingStateOrOrganizationEqualsNationality(issuerNat);
        icaodg1.setIssuingStateOrOrganization(info.getIssuingState());

        // Filler-only values such as "<<<" count as absent.
        icaodg1.setNationalityPresent(!isEmptyOrFiller(info.getNationality()));
        icaodg1.setOptionalData1Present(!isEmptyOrFiller(info.getOptionalData1()));
        icaodg1.setOptionalData2Present(!isEmptyOrFiller(info.getOptionalData2()));

        // Both helpers write disjoint field groups and clear their fields when the identifier is
        // only filler.
        projectPrimaryIdentifier(icaodg1, info);
        projectSecondaryIdentifier(icaodg1, info);

        // The date is filtered before the checks below.
        String rawDoB = info.getDateOfBirth();
        String dob = codePointsQueries.filterString(false, rawDoB).unwrap();

        icaodg1.setDateOfBirthPresent(!isEmptyOrFiller(dob));
        // MRZ dates are YYMMDD, so the first two characters are the two-digit year. For example,
        // "850312" stores "85". Shorter values store no year.
        if (!isEmptyOrFiller(dob)) {
            if (dob.length() >= 2) {
                icaodg1.setYearOfBirth(dob.substring(0, 2));
            }
        }
        return Optional.of(icaodg1);
    }

    /**
     * Mirror of projectSecondaryIdentifier for the primary identifier: length in UTF-16 chars,
     * plus comma-joined script and block names, or cleared fields when only filler remains.
     */
    void projectPrimaryIdentifier(ICAODG1 icaodg1, MRZInfo info) {
        String primary = info.getPrimaryIdentifier();
        Optional<String> trimmedMaybe = codePointsQueries.trimFiller(primary);
        if (!trimmedMaybe.isPresent()) {
            icaodg1.setPrimaryIdentifierPresent(false);
            icaodg1.setPrimaryIdentifierCount(null);
            icaodg1.setPrimaryIdentifierUnicodeScripts(null);
            icaodg1.setPrimaryIdentifierUnicodeBlocks(null);
            return;
        }

        // Reached only when trimming left a value.
        icaodg1.setPrimaryIdentifierPresent(true);
        int length = trimmedMaybe.get().length();
        icaodg1.setPrimaryIdentifierCount(length);
        Optional<int[]> codePointsMaybe = codePointsQueries.toCodePointArray(trimmedMaybe.get());
        int[] codePoints = codePointsMaybe.get();

        Optional<String[]> uScriptsResult = codePointsQueries.getUnicodeScriptNames(codePoints);
        Optional<String> uScriptsResult2 = projectionSupport.joinStrings(",", uScriptsResult.unwrap());
        icaodg1.setPrimaryIdentifierUnicodeScripts(uScriptsResult2.unwrap());

        Optional<String[]> uBlockResult = codePointsQueries.getUnicodeBlockNames(codePoints);
        Optional<String> uBlockResult2 = projectionSupport.joinStrings(",", uBlockResult.unwrap());
        icaodg1.setPrimaryIdentifierUnicodeBlocks(uBlockResult2.unwrap());
    }

    /**
     * Face data conversion is fully delegated to biometricsProjector, and its result is stored via
     * unwrap.
     */
    Optional<ICAODG2> projectDG2(DG2File dg2, ICAODG2 icaodg2) {
        if (dg2 == null) {
            return Optional.empty();
        }
        if (icaodg2 == null) {
            return Optional.empty();
        }
        // The face info list from dg2 is passed as is, with no null check here.
        icaodg2.setFaceInfos(biometricsProjector.toFaceInfos(dg2.getFaceInfos()).unwrap());
        return Optional.of(icaodg2);
    }

    /**
     * Convenience overload that projects into a new ICAODG2.
     */
    Optional<ICAODG2> projectDG2(DG2File dg2) {
        return projectDG2(dg2, new ICAODG2());
    }

    /**
     * Reports a handwritten signature as present exactly when DG7 lists at least one displayed
     * image. A null list counts as none.
     */
    Optional<ICAODG7> projectDG7(DG7File dg7, ICAODG7 icaodg7) {
        if (dg7 == null) {
            return Optional.empty();
        }
        if (icaodg7 == null) {
            return Optional.empty();
        }
        // Only the number of images matters, not their content.
        List<DisplayedImageInfo> images = dg7.getImages();
        if (images == null) {
            icaodg7.setHandwrittenSignaturePresent(false);
        } else {
            icaodg7.setHandwrittenSignaturePresent(!images.isEmpty());
        }
        return Optional.of(icaodg7);
    }

    /**
     * Convenience overload that projects into a new ICAODG7.
     */
    Optional<ICAODG7> projectDG7(DG7File dg7) {
        return projectDG7(dg7, new ICAODG7());
    }

    /**
     * Single-string statistics for the custody information field.
     */
    void projectCustodyInformation(DG11File dg11, ICAODG11 icaodg11) {
        String custody = dg11.getCustodyInformation();
        StringCharacteristics characteristics = projectionSupport.toCharacteristics(custody);

        icaodg11.setCustodyInformationPresent(characteristics.getPresent());

        icaodg11.setCustodyInformationAllAlphaNummeric(characteristics.getAllAlphaNummeric());
        icaodg11.setCustodyInformationAllLetterCharactersAreUpperCase(characteristics.getAllLetterCharactersAreUpperCase());
        icaodg11.setCustodyInformationAllMRZ(characteristics.getAllMRZ());
        icaodg11.setCustodyInformationAllUpperLowerCaseAZ(characteristics.getAllUpperLowerCaseAZ());
        icaodg11.setCustodyInformationAllDefinedCodePoints(characteristics.getAllDefinedCodePoints());
        icaodg11.setCustodyInformationContainsMRZFiller(characteristics.getContainsMRZFiller());
        icaodg11.setCustodyInformationContainsWhitespace(characteristics.getContainsWhitespace());

        icaodg11.setCustodyInformationCount(characteristics.getCount());
        icaodg11.setCustodyInformationUnicodeBlocks(characteristics.getUnicodeBlocks());
        icaodg11.setCustodyInformationUnicodeScripts(characteristics.getUnicodeScripts());
    }

    /**
     * Builds a per-position equality mask between the OCR text and the chip MRZ. It returns null
     * when their lengths differ or when both are empty, so callers can tell "no comparison" from
     * "all equal".
     */
    final boolean[] charMatchMask(String shouldBe, String correct) {
        // Lengths are compared in UTF-16 chars before the code point conversion.
        if (shouldBe.length() != correct.length()) {
            return null;
        }
        if (shouldBe.isEmpty()) {
            return null;
        }

        // Both arrays come from strings of equal length, and the loop indexes shouldBeCPs by the
        // length of correctCPS.
        int[] shouldBeCPs = codePointsQueries.toCodePointArray(shouldBe).get();
        int[] correctCPS = codePointsQueries.toCodePointArray(correct).get();

        // For example, "P<NLD" against "P<NLO" gives true, true, true, true, false.
        boolean[] result = new boolean[correctCPS.length];
        for (int i = 0; i < correctCPS.length; i++) {
            result[i] = shouldBeCPs[i] == correctCPS[i];
        }
        return result;
    }

    /**
     * Encodes the mask as '1' for a match and '0' for a mismatch. A null mask gives null, so a
     * skipped comparison is stored as null.
     */
    private String toBitString(boolean[] booleanArray) {
        if (booleanArray == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(booleanArray.length);
        for (boolean b : booleanArray) {
            // For example, the mask true, true, true, true, false becomes "11110".
            sb.append(b ? 1 : 0);
        }
        return sb.toString();
    }

    /**
     * Compares OCR text with the chip MRZ and stores the MRZ length, one sampled substitution and
     * a match bit string. The field that receives the bit string depends on the image source. Null
     * text on either side records nothing.
     */
    void recordMrzComparison(ICAODG1 icao, ImageType source, String ocrText, String mrzInfo) {
        if (ocrText == null || mrzInfo == null) {
            return;
        }
        // Both sides are normalized the same way so that line breaks do not count as mismatches.
        String correct = removeNewlines(mrzInfo);
        String shouldBe = removeNewlines(ocrText);
        // Stored even when the lengths differ and no mask is produced.
        icao.setMrzLength(correct.length());

        // On a length mismatch no substitution is recorded, and the bit string below is null.
        boolean[] charMatchMask = charMatchMask(shouldBe, correct);
        if (charMatchMask != null) {
            icao.setOcrSubstitutions(pickSubstitution(shouldBe, correct, charMatchMask));
        }
        String bitString = toBitString(charMatchMask);

        // A null source stores the bit string in the generic field.
        if (source == null) {
            icao.setMrzBitString(bitString);
            return;
        }
        // A source constant other than FRONT, BACK or CUSTOM stores no bit string.
        switch (source) {
            case FRONT:
                icao.setMrzBitStringFront(bitString);
                break;
            case BACK:
                icao.setMrzBitStringBack(bitString);
                break;
            case CUSTOM:
                icao.setMrzBitStringCustom(bitString);
                break;
        }
    }

    /**
     * Collects the mismatching positions and returns the recognized and correct characters at one
     * of them, chosen at random when there are several. All matching gives null.
     */
    private OCRSubstitutions pickSubstitution(String ocred, String correct, boolean[] equalityMask) {
        List<Integer> replaced = new ArrayList<>();
        for (int i = 0; i < equalityMask.length; i++) {
            boolean isOk = equalityMask[i];
            if (!isOk) {
                replaced.add(i);
            }
        }
        // Returns null so that a fully correct read stores no substitution.
        if (replaced.isEmpty()) {
            return null;
        }

        int theChosenOne;
        // With a single mismatch, no random draw is needed.
        if (replaced.size() == 1) {
            theChosenOne = 0;
        } else {
            theChosenOne = new Random().nextInt(replaced.size());
        }
        // For example, mismatches at positions 3 and 9 pick one of them with equal chance, so
        // repeated runs on the same input can record different pairs.
        int index = replaced.get(theChosenOne);
        OCRSubstitutions result = new OCRSubstitutions();
        result.setRecognized(ocred.substring(index, index+1));
        result.setCorrect(correct.substring(index, index+1));
        return result;
    }

    /**
     * Parses a date-time string and re-formats it with the ISO formatter from projectionSupport.
     */
    String formatDate(String msString) {
        Optional<Calendar> maybeMs = projectionSupport.parseDateTime(msString);
        // An unparseable input becomes "" rather than null.
        if (!maybeMs.isPresent()) {
            return "";
        }
        String formatted = projectionSupport.newIsoFormat().format(maybeMs.get().getTime());
        return formatted;
    }

    /**
     * Holder idiom: the JVM initializes this class on first access to INSTANCE, so the projector
     * and its three collaborators are built once, on the first create() call, with class
     * initialization guarding concurrent first calls.
     */
    private static class Holder {
        static final ICAODataGroupsProjector INSTANCE = new ICAODataGroupsProjector(ProjectionSupport.create(), BiometricsProjector.create(), CodePointsQueries.create());
    }
}
