/*
 * Records flags, counts and text summaries about the holder's additional personal details, filled
 * in through Lombok-generated setters and compared or printed as one value. Every property is a
 * boxed type that stays null until its setter is called, so an unset value remains distinct from
 * false or zero. Lombok's equals and hashCode compare all instance fields and toString prints them
 * all, so adding a field changes all three. Java serialization of an instance also requires
 * whatever List is stored in the tag list to be serializable.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Provides information about the additional personal details of a document holder.
 */
@Setter
@EqualsAndHashCode
@ToString
public class ICAODG11 implements Serializable {

    /**
     * Written into the serialized form; reading a stream that recorded a different value fails
     * with InvalidClassException. Being static, it gets no setter and takes no part in equals,
     * hashCode or toString.
     */
    private static final long serialVersionUID = 734913L;

    /**
     * First of a repeated group: each element, starting with custody information, gets much the
     * same set of character-class flags, a count, a presence flag and Unicode block and script
     * names, each as a separate nullable property.
     */
    private Boolean custodyInformationAllAlphaNummeric;

    private Boolean custodyInformationAllDefinedCodePoints;

    private Boolean custodyInformationAllLetterCharactersAreUpperCase;

    private Boolean custodyInformationAllMRZ;

    private Boolean custodyInformationAllUpperLowerCaseAZ;

    private Boolean custodyInformationContainsMRZFiller;

    private Boolean custodyInformationContainsWhitespace;

    /**
     * Nothing in this class ties the count to the presence flag below, so a caller may set either
     * one without the other.
     */
    private Integer custodyInformationCount;

    private Boolean custodyInformationPresent;

    /**
     * Held as a single String rather than a list, so how several block names are joined is left to
     * whoever calls the setter.
     */
    private String custodyInformationUnicodeBlocks;

    private String custodyInformationUnicodeScripts;

    /**
     * Only presence is kept for the full date; the single date value stored is the year in
     * yearOfBirth.
     */
    private Boolean fullDateOfBirthPresent;

    private Boolean nameOfHolderAllAlphaNummeric;

    private Boolean nameOfHolderAllDefinedCodePoints;

    private Boolean nameOfHolderAllLetterCharactersAreUpperCase;

    private Boolean nameOfHolderAllMRZ;

    private Boolean nameOfHolderAllUpperLowerCaseAZ;

    /**
     * Name of holder and other names carry two flags, for ASCII and diacritics, that the remaining
     * elements lack.
     */
    private Boolean nameOfHolderContainsAllASCII;

    private Boolean nameOfHolderContainsDiacritics;

    private Boolean nameOfHolderContainsMRZFiller;

    private Boolean nameOfHolderContainsWhitespace;

    private Integer nameOfHolderCount;

    private Boolean nameOfHolderPresent;

    private String nameOfHolderUnicodeBlocks;

    private String nameOfHolderUnicodeScripts;

    private Boolean otherNamesAllAlphaNummeric;

    private Boolean otherNamesAllDefinedCodePoints;

    private Boolean otherNamesAllLetterCharactersAreUpperCase;

    private Boolean otherNamesAllMRZ;

    private Boolean otherNamesAllUpperLowerCaseAZ;

    private Boolean otherNamesContainsAllASCII;

    private Boolean otherNamesContainsDiacritics;

    private Boolean otherNamesContainsMRZFiller;

    private Boolean otherNamesContainsWhitespace;

    private Integer otherNamesCount;

    /**
     * Other names, permanent address and place of birth each keep a parts count beside the plain
     * count.
     */
    private Integer otherNamesPartsCount;

    private Boolean otherNamesPresent;

    private String otherNamesUnicodeBlocks;

    private String otherNamesUnicodeScripts;

    private Boolean otherValidTDNumbersNotEmpty;

    private Boolean otherValidTDNumbersPresent;

    private Boolean permanentAddressAllAlphaNummeric;

    private Boolean permanentAddressAllDefinedCodePoints;

    private Boolean permanentAddressAllLetterCharactersAreUpperCase;

    private Boolean permanentAddressAllMRZ;

    private Boolean permanentAddressAllUpperLowerCaseAZ;

    private Boolean permanentAddressContainsMRZFiller;

    private Boolean permanentAddressContainsWhitespace;

    private Integer permanentAddressCount;

    private Integer permanentAddressPartsCount;

    private Boolean permanentAddressPresent;

    private String permanentAddressUnicodeBlocks;

    private String permanentAddressUnicodeScripts;

    private Boolean personalNumberAllAlphaNummeric;

    private Boolean personalNumberAllDefinedCodePoints;

    private Boolean personalNumberAllLetterCharactersAreUpperCase;

    private Boolean personalNumberAllMRZ;

    private Boolean personalNumberAllUpperLowerCaseAZ;

    private Boolean personalNumberContainsMRZFiller;

    private Boolean personalNumberContainsWhitespace;

    private Integer personalNumberCount;

    /**
     * Unlike the character-class flags, this one relates the value to a different data group; it
     * stays null unless a caller sets it.
     */
    private Boolean personalNumberMatchesDG1;

    private Boolean personalNumberPresent;

    private String personalNumberUnicodeBlocks;

    private String personalNumberUnicodeScripts;

    private Boolean personalSummaryAllAlphaNummeric;

    private Boolean personalSummaryAllDefinedCodePoints;

    private Boolean personalSummaryAllLetterCharactersAreUpperCase;

    private Boolean personalSummaryAllMRZ;

    private Boolean personalSummaryAllUpperLowerCaseAZ;

    private Boolean personalSummaryContainsMRZFiller;

    private Boolean personalSummaryContainsWhitespace;

    private Integer personalSummaryCount;

    private Boolean personalSummaryPresent;

    private String personalSummaryUnicodeBlocks;

    private String personalSummaryUnicodeScripts;

    private Boolean placeOfBirthAllAlphaNummeric;

    private Boolean placeOfBirthAllDefinedCodePoints;

    private Boolean placeOfBirthAllLetterCharactersAreUpperCase;

    private Boolean placeOfBirthAllMRZ;

    private Boolean placeOfBirthAllUpperLowerCaseAZ;

    private Boolean placeOfBirthContainsMRZFiller;

    private Boolean placeOfBirthContainsWhitespace;

    private Integer placeOfBirthCount;

    private Integer placeOfBirthPartsCount;

    private Boolean placeOfBirthPresent;

    private String placeOfBirthUnicodeBlocks;

    private String placeOfBirthUnicodeScripts;

    /**
     * The three primary and three secondary identifier flags relate name parts to the holder's
     * name fields; as separate booleans they may all be true together, since a prefix is also
     * contained.
     */
    private Boolean primaryIdentifierIsContainedInNameOfHolder;

    private Boolean primaryIdentifierIsContainedInOtherNames;

    private Boolean primaryIdentifierIsPrefixOfNameOfHolder;

    private Boolean professionAllAlphaNummeric;

    private Boolean professionAllDefinedCodePoints;

    private Boolean professionAllLetterCharactersAreUpperCase;

    private Boolean professionAllMRZ;

    private Boolean professionAllUpperLowerCaseAZ;

    private Boolean professionContainsMRZFiller;

    private Boolean professionContainsWhitespace;

    private Integer professionCount;

    private Boolean professionPresent;

    private String professionUnicodeBlocks;

    private String professionUnicodeScripts;

    private Boolean proofOfCitizenshipPresent;

    private Boolean secondaryIdentifierIsContainedInNameOfHolder;

    private Boolean secondaryIdentifierIsContainedInOtherNames;

    private Boolean secondaryIdentifierIsPrefixOfNameOfHolder;

    /**
     * Compared with List.equals, so order matters: a list of 1 then 2 is not equal to 2 then 1.
     * The generated setter keeps the reference it is given, so later changes to that list show
     * through here.
     */
    private List<Integer> tagPresenceList;

    private Boolean telephoneAllAlphaNummeric;

    private Boolean telephoneAllDefinedCodePoints;

    private Boolean telephoneAllLetterCharactersAreUpperCase;

    private Boolean telephoneAllMRZ;

    private Boolean telephoneAllUpperLowerCaseAZ;

    private Boolean telephoneContainsMRZFiller;

    private Boolean telephoneContainsWhitespace;

    private Integer telephoneCount;

    private Boolean telephonePresent;

    private String telephoneUnicodeBlocks;

    private String telephoneUnicodeScripts;

    private Boolean titleAllAlphaNummeric;

    private Boolean titleAllDefinedCodePoints;

    private Boolean titleAllLetterCharactersAreUpperCase;

    private Boolean titleAllMRZ;

    private Boolean titleAllUpperLowerCaseAZ;

    private Boolean titleContainsMRZFiller;

    private Boolean titleContainsWhitespace;

    private Integer titleCount;

    private Boolean titlePresent;

    private String titleUnicodeBlocks;

    private String titleUnicodeScripts;

    /**
     * Left null unless set; because equals compares boxed values, null and any year count as
     * different.
     */
    private Integer yearOfBirth;

}
