/*
 * Answers questions about strings and their Unicode code points for MRZ-style text: whether they
 * hold diacritics, whitespace, the filler '<', undefined, lower-case or non-accepted characters,
 * and which Unicode blocks and scripts they use. Strings are split into code points by
 * toCodePointList and turned into int arrays by toIntArray; most checks take such arrays. Null or
 * empty input gives an empty OptionalBoolean or Optional instead of an exception, and empty
 * results also mean nothing was found. Script names come from Character.UnicodeScript.of, found by
 * reflection once in the constructor; if it is not found, script queries return empty.
 */
package nl.galtatia.logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A stateless collection of MRZ query functions.
 *
 * Initialization is done exactly once, on the first use.
 * This is called Lazy Initialization or "The initialization on demand holder idiom".
 * The advantage of this is that Java supports lazy initialization safely and thread safe, by design.
 */
public class CodePointsQueries {

    /**
     * MRZ filler code point.
     */
    private static final int fillerCodePoint = "<".codePointAt(0);

    /**
     * Space code point.
     */
    static final int spaceCodePoint = " ".codePointAt(0);

    private static class InstanceHolder {

        static final CodePointsQueries instance = new CodePointsQueries();
    }

    /**
     * Built by instance helpers during field initialisation, before the constructor body runs;
     * this works because toCodePointSet and toCodePointList read no fields. The set is
     * unmodifiable, so getMRZCharacters returns it directly.
     */
    private final Set<Integer> mrzCharacters = this.toCodePointSet("01234567890<ABCDEFGHIJKLMNOPQRSTUVWXYZ").get();

    private final Set<Integer> alphabeticCharacters = this.toCodePointSet("ABCDEFGHIJKLMNOPQRSTUVWXYXZabcdefghijklmnopqrstuvwxyz").get();

    /**
     * Set once in the constructor; false means unicodeScriptOf is null and must not be invoked.
     */
    private final boolean scriptLookupAvailable;

    private final Method unicodeScriptOf;

    CodePointsQueries() {

        super();

        // Resolved once here; every later script lookup reuses this Method instead of searching
        // again.
        final Optional<Method> scriptLookup = this.findUnicodeScriptOf();

        this.scriptLookupAvailable = scriptLookup.isPresent();

        if (scriptLookupAvailable) {

            this.unicodeScriptOf = scriptLookup.get();
        }

        else {

            this.unicodeScriptOf = null;
        }
    }

    /**
     * Get the shared instance.
     *
     * @return The shared instance.
     */
    public static CodePointsQueries create() {

        return InstanceHolder.instance;
    }

    OptionalBoolean containsDiacritics(String theString) {

        if (theString == null) {

            return OptionalBoolean.empty();
        }

        // NFD splits a precomposed letter into base plus combining mark, so "é" becomes "e"
        // followed by U+0301, which lies in the Combining Diacritical Marks block and makes the
        // match succeed; (?s) lets the dot cross line breaks so multi-line input is searched
        // fully.
        final String expectedNFD = Normalizer.normalize(theString, Normalizer.Form.NFD);

        final boolean containsDiacritics = expectedNFD.matches("(?s).*\\p{InCombiningDiacriticalMarks}.*");

        return OptionalBoolean.of(containsDiacritics);
    }

    OptionalBoolean containsWhitespace(int[] theCodePointsInput) {

        if (theCodePointsInput == null) {

            return OptionalBoolean.empty();
        }

        if (theCodePointsInput.length == 0) {

            return OptionalBoolean.empty();
        }

        for (int codePoint : theCodePointsInput) {

            final boolean isWhiteSpace = Character.isWhitespace(codePoint);

            if (isWhiteSpace) {

                return OptionalBoolean.of(true);
            }
        }

        return OptionalBoolean.of(false);
    }

    OptionalBoolean areAllDefined(int[] codePoints) {

        if (codePoints == null) {

            return OptionalBoolean.empty();
        }

        if (codePoints.length == 0) {

            return OptionalBoolean.empty();
        }

        for (int codePoint : codePoints) {

            // Stops at the first code point Character.isDefined rejects, such as an unassigned
            // one.
            if (! Character.isDefined(codePoint)) {

                return OptionalBoolean.of(false);
            }
        }

        return OptionalBoolean.of(true);
    }

    /**
     * Only letters are considered. True when every letter is upper case; false when one is not,
     * or when the input has no letters at all.
     */
    OptionalBoolean areAllLettersUpperCase(int[] codePoints) {

        if (codePoints == null) {

            return OptionalBoolean.empty();
        }

        if (codePoints.length == 0) {

            return OptionalBoolean.empty();
        }

        boolean letterFound = false;

        // Non-letters such as digits and '<' are skipped, so {'A', '1', '<'} gives true, while
        // {'A', 'b'} gives false once 'b' is reached.
        for (int codePoint : codePoints) {

            final boolean isLetter = Character.isLetter(codePoint);

            if (isLetter) {

                if (! Character.isUpperCase(codePoint)) {

                    return OptionalBoolean.of(false);
                }

                letterFound = true;
            }
        }

        return OptionalBoolean.of(letterFound);
    }

    /**
     * Filler is not ignored here, but '<' is itself in mrzCharacters, so it passes; any lower-case
     * letter or space makes the result false.
     */
    OptionalBoolean isMRZCharacters(int[] theCodePointsInput) {

        return this.containsOnlyAccepted(theCodePointsInput,
                                         false,
                                         this.mrzCharacters);
    }

    Optional<String> definedCharsToString(int... codePoints) {

        if ((codePoints == null) || (codePoints.length == 0)) {

            return Optional.empty();
        }

        final StringBuilder result = new StringBuilder();

        for (int codepoint : codePoints) {

            final boolean isDefined = Character.isDefined(codepoint);

            if (isDefined) {

                // Character.toChars yields two chars for a supplementary code point, so such
                // characters are kept as a surrogate pair.
                result.append(Character.toChars(codepoint));
            }
        }

        final String definedChars = result.toString();

        if (definedChars.isEmpty()) {

            return Optional.empty();
        }

        return Optional.of(definedChars);
    }

    Optional<String[]> getUnicodeBlockNames(int[] theCodePointsInput) {

        if ((theCodePointsInput == null) || (theCodePointsInput.length == 0)) {

            return Optional.empty();
        }

        // TreeSet removes duplicates and sorts the names alphabetically; code points that are
        // undefined or have no block are skipped.
        final Set<String> blockNames = new TreeSet<>();

        for (int codepoint : theCodePointsInput) {

            final boolean isDefined = Character.isDefined(codepoint);

            if (isDefined) {
                final Character.UnicodeBlock block = Character.UnicodeBlock.of(codepoint);

                if (block != null) {
                    blockNames.add(block.toString());
                }
            }
        }

        if (blockNames.isEmpty()) {

            return Optional.empty();
        }

        return Optional.of(blockNames.toArray(new String[blockNames.size()]));
    }

    public Set<Integer> getMRZCharacters() {

        return mrzCharacters;
    }

    /**
     * Names come from invoking the resolved static of method with the boxed code point and calling
     * toString on its result; like block names, they are de-duplicated and sorted.
     */
    Optional<String[]> getUnicodeScriptNames(int[] theCodePointsInput) {

        if ((theCodePointsInput == null) || (theCodePointsInput.length == 0)) {

            return Optional.empty();
        }

        if (! scriptLookupAvailable) {

            return Optional.empty();
        }

        final Set<String> scriptNames = new TreeSet<>();

        for (int codepoint : theCodePointsInput) {

            final boolean isDefined = Character.isDefined(codepoint);

            if (isDefined) {

                try {

                    final Object script = unicodeScriptOf.invoke(null, codepoint);

                    if (script != null) {

                        scriptNames.add(script.toString());
                    }
                }

                catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {

                    // Stop collecting once the reflective lookup fails
                    //
                    break;
                }
            }
        }

        // Names gathered before a failed lookup are still returned; the result is empty only when
        // none were found.
        if (scriptNames.isEmpty()) {

            return Optional.empty();
        }

        return Optional.of(scriptNames.toArray(new String[scriptNames.size()]));
    }

    Optional<List<Integer>> toCodePointList(String theInputString) {

        if ((theInputString == null) || (theInputString.isEmpty())) {

            return Optional.empty();
        }

        final List<Integer> result = new ArrayList<>();

        int j; // NOSONAR

        // Advances by Character.charCount, so a character taking two chars counts once: "A"
        // followed by U+1F600 has length 3 but yields two code points.
        for (int i = 0; i < theInputString.length(); i += Character.charCount(j)) {

            j = theInputString.codePointAt(i);

            result.add(j);
        }

        return Optional.of(result);
    }

    OptionalBoolean containsFiller(int[] theCodePointsInput) {

        if (theCodePointsInput == null) {

            return OptionalBoolean.empty();
        }

        if (theCodePointsInput.length == 0) {

            return OptionalBoolean.empty();
        }

        for (int codePoint : theCodePointsInput) {

            if (codePoint == fillerCodePoint) {

                return OptionalBoolean.of(true);
            }
        }

        return OptionalBoolean.of(false);
    }

    OptionalBoolean isAlphabetic(int[] theCodePointsInput, boolean theIgnoreFiller) {

        return this.containsOnlyAccepted(theCodePointsInput,
                                         theIgnoreFiller,
                                         this.alphabeticCharacters);
    }

    Optional<Set<Integer>> toCodePointSet(String theInputString) {

        if ((theInputString == null) || (theInputString.isEmpty())) {

            return Optional.empty();
        }

        final Set<Integer> result = new TreeSet<>();

        // The list is always present here, because toCodePointList returns empty only for the null
        // or empty input already ruled out above.
        result.addAll((Collection<Integer>) this.toCodePointList(theInputString).get());

        // Note: Immutable return value
        //
        return Optional.of(Collections.unmodifiableSet(result));
    }

    Optional<String> trimFiller(String theInputString) {

        if (theInputString == null) {

            return Optional.empty();
        }

        // Every '<' becomes a space before trim, so inner fillers stay as spaces: "DOE<<JOHN<<<"
        // becomes "DOE  JOHN", while input made only of fillers gives empty.
        final String result = theInputString.replace('<', ' ').trim();

        if (result.isEmpty()) {

            return Optional.empty();
        }

        return Optional.of(result);
    }

    /**
     * Whitespace is always dropped, and '<' only when theIgnoreFiller is set; if nothing remains,
     * toIntArray returns empty.
     */
    Optional<int[]> filterCodePoints(boolean theIgnoreFiller, int... theCodePointsInput) {

        if ((theCodePointsInput == null) || (theCodePointsInput.length == 0)) {

            return Optional.empty();
        }

        final List<Integer> results = new ArrayList<>();

        for (int input : theCodePointsInput) {

            if (theIgnoreFiller && (input == fillerCodePoint)) {

                continue;
            }

            final boolean isWhiteSpace = Character.isWhitespace(input);

            if (isWhiteSpace) {

                continue;
            }

            results.add(input);
        }

        return this.toIntArray(results);
    }

    Optional<int[]> toCodePointArray(String theInputString) {

        // The string is split twice, once for the check and once for the conversion; both calls
        // give equal lists.
        if (! this.toCodePointList(theInputString).isPresent()) {

            return Optional.empty();
        }

        return this.toIntArray(this.toCodePointList(theInputString).get());
    }

    /**
     * Chains three steps: split into code points, drop whitespace and optionally filler, then keep
     * only defined characters. With theIgnoreFiller set, "A< B" gives "AB"; input of only spaces
     * gives empty.
     */
    Optional<String> filterString(boolean theIgnoreFiller, String theInputString) {

        final Optional<int[]> codePoints = this.toCodePointArray(theInputString);

        if (! codePoints.isPresent()) {

            return Optional.empty();
        }

        final Optional<int[]> filteredCodePoints = this.filterCodePoints(theIgnoreFiller, codePoints.get());

        if (! filteredCodePoints.isPresent()) {

            return Optional.empty();
        }

        return this.definedCharsToString(filteredCodePoints.get());
    }

    OptionalBoolean containsOnlyAccepted(int[] theCodePoints,
                                         boolean theIgnoreFiller,
                                         Set<Integer> theAcceptedCodePoints) {

        if ((theCodePoints == null) || (theCodePoints.length == 0)) {

            return OptionalBoolean.empty();
        }

        if (theAcceptedCodePoints == null) {

            throw new NullPointerException("AcceptedCodePoints should not be null");
        }

        if (theAcceptedCodePoints.isEmpty()) {

            throw new IllegalArgumentException("AcceptedCodePoints should not be empty");
        }

        // Stays false unless at least one code point is actually checked, so "<<<" with
        // theIgnoreFiller set yields false rather than true.
        boolean result = false;

        for (int codePoint : theCodePoints) {

            if (theIgnoreFiller && (codePoint == fillerCodePoint)) {

                continue;
            }

            if (! theAcceptedCodePoints.contains(codePoint)) {

                return OptionalBoolean.of(false);
            }

            result = true;
        }

        return OptionalBoolean.of(result);
    }

    OptionalBoolean isAlphanumeric(int[] theCodePointsInput,
                                   boolean theIgnoreFiller) {

        if (theCodePointsInput == null) {

            return OptionalBoolean.empty();
        }

        if (theCodePointsInput.length == 0) {

            return OptionalBoolean.empty();
        }

        boolean result = false;

        for (int codePoint : theCodePointsInput) {

            // Whitespace is skipped even without theIgnoreFiller, and letters and digits from any
            // script pass, unlike isAlphabetic, which accepts only the ASCII letters in
            // alphabeticCharacters; input of only spaces gives false.
            if (Character.isWhitespace(codePoint) || (theIgnoreFiller && (codePoint == fillerCodePoint))) {

                continue;
            }

            if (! Character.isLetterOrDigit(codePoint)) {

                return OptionalBoolean.of(false);
            }

            result = true;
        }

        return OptionalBoolean.of(result);
    }

    Optional<int[]> toIntArray(List<Integer> theInputIntegers) {

        if ((theInputIntegers == null) || (theInputIntegers.isEmpty())) {

            return Optional.empty();
        }

        // Elements are unboxed, so a null element would throw NullPointerException; the callers
        // here pass lists built from int code points, which hold no nulls.
        final int n = theInputIntegers.size();
        final int[] result = new int[n];
        final Iterator<Integer> inputIntegers = theInputIntegers.iterator();

        for (int i = 0; i < n; i++) {

            result[i] = inputIntegers.next();
        }

        return Optional.of(result);
    }

    /**
     * Looks among the public member classes of Character for one named UnicodeScript and takes its
     * first public method named of.
     */
    Optional<Method> findUnicodeScriptOf() {

        return this.findStaticMethod("UnicodeScript",
                                     "of",
                                     Character.class.getClasses());
    }

    Optional<Method> findStaticMethod(String theTypeName,
                                      String theMethodName,
                                      Class<?>[] theClasses) {

        if (theTypeName == null) {

            return Optional.empty();
        }

        if (theTypeName.isEmpty()) {

            return Optional.empty();
        }

        if (theMethodName == null) {

            return Optional.empty();
        }

        if (theMethodName.isEmpty()) {

            return Optional.empty();
        }

        if (theClasses == null) {

            return Optional.empty();
        }

        if (theClasses.length == 0) {

            return Optional.empty();
        }

        for (Class<?> theClass : theClasses) {

            // The first class with a matching simple name decides the result, even if it has no
            // such method; later classes are not tried.
            if (theClass.getSimpleName().equals(theTypeName)) {

                final Method[] methods = theClass.getMethods();

                return this.findMethodByName(theMethodName, methods);
            }
        }

        return Optional.empty();
    }

    Optional<Method> findMethodByName(String theMethodName, Method[] methods) {

        if (theMethodName == null) {

            return Optional.empty();
        }

        if (theMethodName.isEmpty()) {

            return Optional.empty();
        }

        if (methods == null) {

            return Optional.empty();
        }

        if (methods.length == 0) {

            return Optional.empty();
        }

        // Overloads are not told apart: the first method in the array from getMethods whose name
        // matches is returned, inherited ones included.
        for (Method method : methods) {

            if (method.getName().equals(theMethodName)) {

                return Optional.of(method);
            }
        }

        return Optional.empty();
    }

}
