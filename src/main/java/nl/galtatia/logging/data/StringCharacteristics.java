/*
 * Serializable set of flags and a count describing a string's characters. Lombok @Data generates
 * the accessors, equals, hashCode and toString.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.Data;

@Data
public class StringCharacteristics implements Serializable {
    private static final long serialVersionUID = 564960L;

    private Boolean allAlphaNummeric;
    private Boolean allDefinedCodePoints;
    private Boolean allLetterCharactersAreUpperCase;
    private Boolean allMRZ;
    private Boolean allUpperLowerCaseAZ;
    private Boolean containsAllASCII;
    private Boolean containsDiacritics;
    private Boolean containsMRZFiller;
    private Boolean containsWhitespace;
    /**
     * A boxed type, so it can be null when it was never set.
     */
    private Integer count;
    private Boolean present;
    /**
     * Despite the capitalised field name, Lombok still generates getUnicodeBlocks and
     * setUnicodeBlocks.
     */
    private String UnicodeBlocks;
    private String unicodeScripts;
}
