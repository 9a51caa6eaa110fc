/*
 * Turns raw inputs (OCR'd machine-readable-zone text, date strings, exceptions, strings and
 * numeric collections) into the logging data objects MRZOCR, StringCharacteristics,
 * ExceptionLogItem and Level. create() hands out one lazily built shared instance that holds a
 * CodePointsQueries helper, and the character-analysis and MRZ-filling methods delegate to it. OCR
 * text enters through from(), which records line statistics and recognises a single 30-character
 * line; any other text is joined and handed to MRZInfo and then fillFromMrz. Date parsing funnels
 * into parseDate, which is strict and uses UTC. The join helpers all end in join(), which drops
 * null and empty parts.
 */
package nl.galtatia.logging;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import net.sf.scuba.data.Gender;

import nl.galtatia.logging.data.Level;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.logging.data.StringCharacteristics;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.ExceptionLogItem;
import nl.galtatia.mrtd.util.Utils;

import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;

public class ProjectionSupport {

    public static final String MRZOCR_LINE_SEPARATOR = "\n";

    /**
     * Every date parse, format and Calendar here uses this zone, so a parsed year never shifts
     * with the machine's default time zone.
     */
    static final TimeZone                       utcZone           = TimeZone.getTimeZone("UTC");
    /**
     * One-element lists holding only null; passing them to removeAll strips every null entry from
     * a collection in one call.
     */
    static final Collection<Long>               nullLongList      = Collections.unmodifiableList(new ArrayList<Long>(1) {{ add(null); }});
    static final Collection<String>             nullStringList    = Collections.unmodifiableList(new ArrayList<String>(1) {{ add(null); }});
    /**
     * Unmodifiable set of the seven listed colours; the capacity argument is only an initial size
     * hint and the HashSet grows as needed.
     */
    static final Set<FaceImageInfo.EyeColor>    eyeColors         = addAllElements(new HashSet<>(FaceImageInfo.EyeColor.values().length - 3), FaceImageInfo.EyeColor.BLACK,
                                                                                                                                              FaceImageInfo.EyeColor.BLUE,
                                                                                                                                              FaceImageInfo.EyeColor.BROWN,
                                                                                                                                              FaceImageInfo.EyeColor.GRAY,
                                                                                                                                              FaceImageInfo.EyeColor.GREEN,
                                                                                                                                              FaceImageInfo.EyeColor.MULTI_COLORED,
                                                                                                                                              FaceImageInfo.EyeColor.PINK);
    static final Set<Gender>                    genders           = addAllElements(new HashSet<>(2), Gender.MALE, Gender.FEMALE);

    /**
     * Built through setOf, so the codes sit in a sorted TreeSet before being wrapped as
     * unmodifiable.
     */
    static final Set<Integer>                   hairColorCodes    = Collections.unmodifiableSet(setOf(new int[]{FaceImageInfo.HAIR_COLOR_BALD,
            FaceImageInfo.HAIR_COLOR_BLACK, FaceImageInfo.HAIR_COLOR_BLONDE, FaceImageInfo.HAIR_COLOR_BLUE, FaceImageInfo.HAIR_COLOR_BROWN,
            FaceImageInfo.HAIR_COLOR_GRAY, FaceImageInfo.HAIR_COLOR_GREEN, FaceImageInfo.HAIR_COLOR_RED, FaceImageInfo.HAIR_COLOR_WHITE}));

    /**
     * Does all code-point analysis for fillCharacteristics and the string filtering in
     * fillFromMrz.
     */
    private final CodePointsQueries             codePointsQueries;

    ProjectionSupport(CodePointsQueries repo) {
        codePointsQueries = repo;
    }

    /**
     * Null and empty input share the immutable empty set; otherwise duplicates collapse and
     * iteration is ascending, e.g. (3, 1, 3) gives [1, 3].
     */
    static Set<Integer> setOf(int... vals) {
        if (vals == null) {
            return Collections.emptySet();
        }
        if (vals.length == 0) {
            return Collections.emptySet();
        }
        Set<Integer> result = new TreeSet<>();
        for (final int i : vals) {
            result.add(i);
        }
        return result;
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the instance, on the
     * first create() call, and class initialization is thread-safe.
     */
    private static class SingletonHolder {
        static final ProjectionSupport instance = new ProjectionSupport(CodePointsQueries.create());
    }

    /**
     * Note that the utility {@link ProjectionSupport} will be instantiated
     * on first use.
     * 
     * @return the only {@link ProjectionSupport} instance
     */
    public static ProjectionSupport create() {
        return SingletonHolder.instance;
    }

    /**
     * Level.parse accepts a level name such as "WARNING" or an integer string such as "900"; an
     * unknown value throws IllegalArgumentException, which maps to null, as does a null name.
     */
    private Level parseLevel(String name) {
        if (name == null) {
            return null;
        }
        try {
            return toLevel(java.util.logging.Level.parse(name));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    StringCharacteristics toCharacteristics(String value) {
        return fillCharacteristics(value, new StringCharacteristics());
    }

    Optional<Calendar> parseShortDate(String original) {
        return parseDate(original, "yyyyMMdd");
    }

    Optional<Calendar> parseDateTime(String original) {
        return parseDate(original, "yyyyMMddHHmmss");
    }

    /**
     * Null and "" both give an empty result rather than true; a new encoder is made per call
     * because CharsetEncoder instances carry state and aren't thread-safe.
     */
    OptionalBoolean canEncodeAscii(String value) {
        if (value == null) {
            return OptionalBoolean.empty();
        } else if (value.isEmpty()) {
            return OptionalBoolean.empty();
        } else {
            return OptionalBoolean.of(StandardCharsets.US_ASCII.newEncoder().canEncode(value));
        }
    }

    boolean isEmptyString(String value) {
        return value == null
            ||  value.length() == 0;
    }

    public Optional<MRZOCR> from(String ocrResult, MRZOCR result) {
        if (ocrResult == null) {
            return Optional.ofNullable(result);
        }
        // Surrounding whitespace and blank input are ignored; in those cases the caller's result
        // (possibly null) comes back unchanged.
        String trimmed = ocrResult.trim();
        if (trimmed.isEmpty()) {
            return Optional.ofNullable(result);
        }
        if (result == null) {
            result = new MRZOCR();
        }
        // obtain some stats of the ocr results
        String[] lines = trimmed.split(MRZOCR_LINE_SEPARATOR);
        result.setMrzLineCount(lines.length);
        boolean allLinesOfEqualLength = true;
        // Safe because the trimmed text is non-empty, so split yields at least one element.
        int firstLineLength = lines[0].length();
        for (final String line : lines) {
            // Stops at the first line whose length differs from the first line's; the line length
            // is recorded only when every line matches.
            allLinesOfEqualLength = line.length() == firstLineLength;
            if (!allLinesOfEqualLength) break;
        }
        if (allLinesOfEqualLength) {
            result.setMrzLineLength(firstLineLength);
        }
        String firstLine = lines[0].trim();
        // A single trimmed line of exactly 30 characters starting with "D1" or "D<" is taken as
        // DocumentType.EU_EDL: characters 0-1 give the document code, 2-4 the issuing state and 5
        // the version, and MRZInfo parsing is skipped.
        if (lines.length == 1 && firstLine.length() == 30) {
            if (firstLine.startsWith("D1") || firstLine.startsWith("D<")) {
                result.setDocumentType(DocumentType.EU_EDL.name());
                result.setDocumentCode(firstLine.substring(0, 2));
                result.setIssuingStateOrOrganization(firstLine.substring(2, 5));
                result.setDocumentVersion(firstLine.substring(5, 6));
                return Optional.of(result);
            }
        }
        // All separators are removed so MRZInfo receives the lines as one string, e.g. two
        // 44-character lines become 88 characters.
        String mrzString = ocrResult.replace(MRZOCR_LINE_SEPARATOR, "");
        try {
            MRZInfo mrz = new MRZInfo(mrzString);
            return fillFromMrz(mrz, result);
        } catch (IllegalArgumentException e) {
            // we won't parse the values
        }
        // Reached when MRZInfo rejects the text; the result then carries only the line count and
        // length set above.
        return Optional.of(result);
    }

    /**
     * Parse dates in the format yyyyMMddHHmmss
     * and check that the year is after 1880.
     */
    boolean hasPlausibleBirthYear(String original) {
        Optional<Calendar> calendarOptional = parseDateTime(original);
        if (!calendarOptional.isPresent()) {
            return false;
        }
        // The year must be strictly after 1880: "18800101000000" gives false, "18810101000000"
        // gives true, and an unparsable string gives false.
        return calendarOptional.get().get(Calendar.YEAR) > 1880;
    }

    public OptionalInt getYearFromDate(Date input) {
        if (input == null) {
            return OptionalInt.empty();
        }
        // The year is taken in UTC, so an instant just after midnight on 1 January UTC counts
        // toward the new year in every zone.
        return OptionalInt.of(yearOf(input.getTime()));
    }

    public OptionalInt getYearOfBirth(String shortDate) {
        Optional<Calendar> calendar = parseShortDate(shortDate);
        if (!calendar.isPresent()) {
            return OptionalInt.empty();
        }
        int year = calendar.get().get(Calendar.YEAR);
        // Same 1880 lower bound as hasPlausibleBirthYear, but for the 8-digit yyyyMMdd form;
        // "18800101" yields empty.
        if (year > 1880) {
            return OptionalInt.of(year);
        }
        return OptionalInt.empty();
    }

    OptionalInt parseIntOptional(String value) {
        try {
            // Integer.parseInt also throws NumberFormatException for null, so null input yields
            // empty rather than failing.
            return OptionalInt.of(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return OptionalInt.empty();
        }
    }

    public boolean isNullOrEmpty(byte[] array) {
        return array == null
            ||  array.length == 0;
    }

    public <E extends Enum<E>> String toName(E value) {
        return value == null ? null : value.name();
    }

    Optional<ExceptionLogItem> createLogItem(Throwable e, String category, java.util.logging.Level level) {
        if (e == null) {
            return Optional.empty();
        }
        // Message and category pass through Utils abbreviate; the timestamp is the creation time,
        // not the time of the throw.
        ExceptionLogItem logItem = new ExceptionLogItem();
        logItem.setTimestamp(System.currentTimeMillis());
        logItem.setCategory(Utils.get().abbreviate(category));
        logItem.setMessage(Utils.get().abbreviate(e.getMessage()));
        if (level != null) {
            // The level is stored as its abbreviated string; a null level leaves the item's level
            // unset.
            logItem.setLevel(Utils.get().abbreviate(level.toString()));
        }
        // try to reduce the stacktrace
        logItem.setStackTrace(Utils.get().stackTraceToString(e, 8192));
        // The stack trace is rendered with 8192 passed as the limit to stackTraceToString.
        return Optional.of(logItem);
    }

    public boolean isNullOrEmpty(List<String> list) {
        return list == null || list.isEmpty();
    }

    String[] toStringArray(Collection<String> list) {
        if (list == null) {
            return new String[0];
        }
        // remove null entries
        List<String> strList = new ArrayList<>(list);
        // Works on a copy, so the caller's collection keeps its nulls; e.g. ["a", null, "b"]
        // yields {"a", "b"}.
        strList.removeAll(nullStringList);
        if (strList.isEmpty()) {
            return new String[0];
        }
        String[] result = new String[strList.size()];
        for (int i = 0; i < strList.size(); i++) {
            result[i] = strList.get(i);
        }
        return result;
    }

    public OptionalInt getYearOfBirth(String dateOfBirth, String pattern) {
        // Unlike the single-argument overload, no lower bound on the year is applied here.
        if (isEmptyString(pattern)) {
            return OptionalInt.empty();
        }
        Optional<Calendar> calendar = parseDate(dateOfBirth, pattern);
        if (!calendar.isPresent()) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(calendar.get().get(Calendar.YEAR));
    }

    private static <T> Set<T> addAllElements(Set<T> set, T... elements) {
        Collections.addAll(set, elements);
        // The set is filled first and then wrapped, so the returned view can't be changed.
        return Collections.unmodifiableSet(set);
    }

    StringCharacteristics fillCharacteristics(String string, StringCharacteristics result) {
        if (result == null) {
            throw new NullPointerException("Provided StringCharacteristics should not be null");
        }
        // Present means non-null and non-empty; for null only this flag is set before returning.
        result.setPresent(!isEmptyString(string));
        if (string == null) {
            return result;
        }
        // When no code-point array comes back, every flag below is left unset.
        Optional<int[]> optional = codePointsQueries.toCodePointArray(string);
        if (!optional.isPresent()) {
            return result;
        }
        final int[] codePoints = optional.get();
        result.setAllAlphaNummeric(codePointsQueries.isAlphanumeric(codePoints, true).toBoolean());
        result.setAllLetterCharactersAreUpperCase(codePointsQueries.areAllLettersUpperCase(codePoints).toBoolean());
        result.setAllMRZ(codePointsQueries.isMRZCharacters(codePoints).toBoolean());
        result.setAllUpperLowerCaseAZ(codePointsQueries.isAlphabetic(codePoints, true).toBoolean());
        result.setAllDefinedCodePoints(codePointsQueries.areAllDefined(codePoints).toBoolean());

        result.setContainsMRZFiller(codePointsQueries.containsFiller(codePoints).toBoolean());
        result.setContainsWhitespace(codePointsQueries.containsWhitespace(codePoints).toBoolean());
        // The count is in UTF-16 units, not code points, so a character outside the Basic
        // Multilingual Plane counts as 2.
        result.setCount(string.length());

        // Block and script names are joined with "," and no spaces, unlike joinWithComma which
        // uses ", ".
        result.setUnicodeBlocks((String) joinStrings(",", (String[]) codePointsQueries.getUnicodeBlockNames(codePoints).unwrap()).unwrap());
        result.setUnicodeScripts((String) joinStrings(",", (String[]) codePointsQueries.getUnicodeScriptNames(codePoints).unwrap()).unwrap());
        result.setContainsAllASCII(canEncodeAscii(string).toBoolean());
        result.setContainsDiacritics(codePointsQueries.containsDiacritics(string).toBoolean());
        return result;
    }

    Optional<Calendar> parseDate(String dateTimeString, String pattern) {
        if (dateTimeString == null) {
            return Optional.empty();
        }
        // strict parsing: only valid dates are accepted
        Calendar cal = newCalendar();
        // Both the Calendar and the format are non-lenient, so an impossible date such as
        // "19810229" fails, while "19800229" (a leap year) parses.
        cal.setLenient(false);
        // A new SimpleDateFormat is built per call because instances are not thread-safe.
        DateFormat df = new SimpleDateFormat(pattern);
        df.setTimeZone(utcZone);
        df.setLenient(false);
        try {
            cal.setTime(df.parse(dateTimeString));
        } catch (ParseException e) {
            // Any text the pattern can't parse gives an empty result instead of an exception.
            return Optional.empty();
        }
        return Optional.of(cal);
    }

    Calendar newCalendar() {
        return Calendar.getInstance(utcZone);
    }

    Optional<String> joinWithComma(int... values) {
        return joinInts(", ", values);
    }

    <T> Optional<String> join(String separator, T[] elements) {
        // A null separator is a programming error and throws; null or empty elements just give an
        // empty result.
        if (separator == null) {
            throw new NullPointerException("Separator should not be null");
        }
        if (elements == null) {
            return Optional.empty();
        }
        if (elements.length == 0) {
            return Optional.empty();
        }
        Optional<List<String>> optional = nonEmptyStrings(elements);
        if (!optional.isPresent()) {
            return Optional.empty();
        }
        List<String> parts = optional.get();
        // A single surviving part is returned without any separator.
        if (parts.size() == 1) {
            return Optional.ofNullable(parts.get(0));
        }
        // Separators go only between parts: join(",", {"a", null, "", "b"}) gives "a,b".
        StringBuilder sb = new StringBuilder();
        sb.append(parts.get(0));
        for (int i = 1; i < parts.size(); i++) {
            sb.append(separator);
            sb.append(parts.get(i));
        }
        return Optional.of(sb.toString());
    }

    Optional<nl.galtatia.logging.data.ExceptionLogItem> createDataLogItem(Throwable e, String category, java.util.logging.Level level) {
        if (e == null) {
            return Optional.empty();
        }
        nl.galtatia.logging.data.ExceptionLogItem logItem = new nl.galtatia.logging.data.ExceptionLogItem();
        logItem.setTimestamp(System.currentTimeMillis());
        logItem.setCategory(Utils.get().abbreviate(category));
        logItem.setMessage(Utils.get().abbreviate(e.getMessage()));
        // Unlike createLogItem, the level is stored as a Level data object built by toLevel, and a
        // null level becomes null.
        logItem.setLevel(toLevel(level));
        // try to reduce the stacktrace
        logItem.setStackTrace(Utils.get().stackTraceToString(e, 8192));
        return Optional.of(logItem);
    }

    private int yearOf(long timestamp) {
        Calendar cal = newCalendar();
        cal.setTimeInMillis(timestamp);
        return cal.get(Calendar.YEAR);
    }

    OptionalBoolean compareStrings(String a, String b) {
        if (a == null) {
            return OptionalBoolean.empty();
        }
        if (b == null) {
            return OptionalBoolean.empty();
        }
        // Either argument null yields empty, so two nulls are not reported as equal.
        return OptionalBoolean.of(a.equals(b));
    }

    <T> String toDisplayString(T value) {
        // Null values render as the marker "<<NULL>>" rather than "null".
        return Objects.toString(value, "<<NULL>>");
    }

    // weighted modulo-11 check of an 8 or 9 digit number, the last digit being the check digit
    OptionalBoolean validateCheckDigit(String docNumber) {
        if (docNumber == null) {
            return OptionalBoolean.empty();
        }
        // Surrounding whitespace is ignored before the length check, so only 8 or 9 remaining
        // characters are accepted.
        docNumber = docNumber.trim();
        if (docNumber.length() < 8
        ||  docNumber.length() > 9) {
            return OptionalBoolean.empty();
        }
        if (docNumber.length() == 8) {
            // An 8-character number gets a leading zero so positions 0-7 always receive weights 9
            // down to 2.
            docNumber = ("0"+docNumber);
        }
        // All 9 digits fit in an int, so a failed parse means the text is not a number.
        if (!parseIntOptional(docNumber).isPresent()) {
            return OptionalBoolean.empty();
        }
        int checkdigit = 0;
        for (int i=0; i<8; ++i) {
            // For "123456782": 1*9+2*8+3*7+4*6+5*5+6*4+7*3+8*2 = 156, and 156 - 2 = 154 = 14*11,
            // so the check passes.
            checkdigit += Character.getNumericValue(docNumber.charAt(i))*(9-i);
        }
        // Java's % can return a negative remainder, but the test for zero still detects
        // divisibility by 11 either way.
        return OptionalBoolean.of(((checkdigit - Character.getNumericValue(docNumber.charAt(8))) % 11) == 0);
    }

    long[] toLongArray(Collection<Long> list) {
        if (list == null) {
            return new long[0];
        }
        // Nulls are removed from the given collection itself, so it must support removal;
        // concatLongs passes its own ArrayList.
        list.removeAll(nullLongList);
        if (list.isEmpty()) {
            return new long[0];
        }
        long[] result = new long[list.size()];
        // Starts at -1 because the index is pre-incremented before each store.
        int i = -1;
        for (final Long e : list) {
            result[++i] = e;
        }
        return result;
    }

    Optional<String> joinInts(String separator, int... values) {
        if (values == null) {
            return Optional.empty();
        }
        if (values.length == 0) {
            return Optional.empty();
        }
        // Each int is turned into its decimal text, so joinInts(", ", 1, 2, 3) gives "1, 2, 3".
        List<String> elements = new ArrayList<>(values.length);
        for (final int value : values) {
            elements.add(Integer.toString(value));
        }
        return joinCollectionWithSeparator(separator, elements);
    }

    <T> Optional<String> joinCollection(Collection<T> elements) {
        // A null collection yields empty; otherwise the elements are joined with ", " via their
        // toString values.
        return elements == null ? Optional.empty() : joinObjects(", ", elements.toArray());
    }

    <T> Optional<String> joinCollectionWithSeparator(String separator, Collection<T> elements) {
        if (separator == null) {
            throw new NullPointerException("Separator should not be null");
        }
        if (elements == null) {
            return Optional.empty();
        }
        if (elements.isEmpty()) {
            return Optional.empty();
        }
        // A null separator throws here before the collection is checked, matching join.
        return joinObjects(separator, elements.toArray());
    }

    Optional<String> joinObjects(String separator, Object... elements) {
        return join(separator, elements);
    }

    Optional<String> joinStrings(String separator, String... elements) {
        return join(separator, elements);
    }

    Optional<List<String>> nonEmptyStrings(Object... elements) {
        if (elements == null) {
            return Optional.empty();
        }
        if (elements.length == 0) {
            return Optional.empty();
        }
        List<String> result = new ArrayList<>();
        // Null elements are skipped, as are elements whose toString is null or empty; order is
        // kept.
        for (Object e : elements) {
            if (e != null) {
                String string = e.toString();
                if (string == null) {
                    continue;
                }
                if (string.isEmpty()) {
                    continue;
                }
                result.add(string);
            }
        }
        if (result.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(result);
    }

    Optional<nl.galtatia.logging.data.ExceptionLogItem> convertLogItem(ExceptionLogItem source) {
        return copyLogItem(source, new nl.galtatia.logging.data.ExceptionLogItem());
    }

    /**
     * Either argument null yields empty and the target is left untouched.
     */
    Optional<nl.galtatia.logging.data.ExceptionLogItem> copyLogItem(ExceptionLogItem source, nl.galtatia.logging.data.ExceptionLogItem result) {
        if (source == null) {
            return Optional.empty();
        }
        if (result == null) {
            return Optional.empty();
        }
        result.setCategory(source.getCategory());
        // The source's level string goes through parseLevel, so an unrecognised name becomes a
        // null level.
        result.setLevel(parseLevel(source.getLevel()));

        // try to reduce the stacktrace
        result.setMessage(Utils.get().abbreviate(source.getMessage()));
        // The stored stack trace is cut with abbreviate using 8192 as the limit.
        result.setStackTrace(Utils.get().abbreviate(source.getStackTrace(), 8192));
        result.setTimestamp(source.getTimestamp());
        return Optional.of(result);
    }

    /**
     * Copies the name, integer value and resource bundle name into the data Level; null maps to
     * null.
     */
    private Level toLevel(java.util.logging.Level level) {
        if (level == null) {
            return null;
        }
        Level result = new Level();
        result.setName(level.getName());
        result.setValue(level.intValue());
        result.setResourceBundleName(level.getResourceBundleName());
        return result;
    }

    @SuppressWarnings("boxing")
    Optional<int[]> toIntArray(List<Short> vals) {
        if (vals == null) {
            return Optional.empty();
        }
        if (vals.isEmpty()) {
            return Optional.empty();
        }
        // The HashSet drops nulls and duplicates before sorting, e.g. [3, null, 1, 3] gives [1,
        // 3].
        Set<Short> set = new HashSet<>(vals.size());
        for (Short i : vals) {
            if (i != null) {
                set.add(i);
            }
        }
        if (set.isEmpty()) {
            return Optional.empty();
        }
        return sortedIntArray(set);
    }

    Optional<int[]> sortedIntArray(Set<Short> vals) {
        int[] result = new int[vals.size()];
        int i = -1;
        for (final Short val : vals) {
            // Short unboxes and widens to int; after sorting, the array is in ascending order
            // regardless of set iteration order.
            result[++i] = val;
        }
        Arrays.sort(result);
        return Optional.of(result);
    }

    void checkNonNegative(int index, String errorTemplate) {
        if (index < 0) {
            // The template receives the index as its only argument; without a template the message
            // is just the number.
            final String errorFormat = errorTemplate == null ? "%s" : errorTemplate;
            throw new IllegalArgumentException(String.format(errorFormat, index));
        }
    }

    /**
     * Null collection, null values or no values are no-ops; each value is boxed to Long on add.
     */
    void addAllLongs(Collection<Long> list, long... values) {
        if (list == null) {
            return;
        }
        if (values == null) {
            return;
        }
        if (values.length == 0) {
            return;
        }
        for (final long value : values) {
            list.add(value);
        }
    }

    @SuppressWarnings("boxing")
    long[] concatLongs(long first, long... rest) {
        // The first value is appended after the rest, so concatLongs(5, 1, 2) gives [1, 2, 5].
        List<Long> list = rest == null ? new ArrayList<>(1) : new ArrayList<>(1+rest.length);
        if (rest != null) {
            addAllLongs(list, rest);
        }
        list.add(first);
        return toLongArray(list);
    }

    Optional<List<Integer>> collectSortedIntegers(Collection<Integer> list, List<Integer> result) {
        if (list == null) {
            return Optional.empty();
        }
        if (list.isEmpty()) {
            return Optional.empty();
        }
        if (result == null) {
            return Optional.empty();
        }
        // Non-null codes are appended to whatever the result already holds, and all of it is then
        // sorted together.
        for (final Integer code : list) {
            if (code != null) {
                result.add(code);
            }
        }
        // Empty is returned only when the result ends up empty, so prior contents keep it present
        // even if every input was null.
        if (result.isEmpty()) {
            return Optional.empty();
        }
        Collections.sort(result);
        return Optional.of(result);
    }

    SimpleDateFormat newIsoFormat() {
        // Produces text such as "2020-01-02T03:04:05.006 UTC", with milliseconds and the zone
        // name.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS zzz");
        fmt.setTimeZone(utcZone);
        return fmt;
    }

    OptionalBoolean nationalityMatchesIssuer(MRZInfo mrz) {
        if (mrz == null) {
            return OptionalBoolean.empty();
        }
        // Compares the nationality with the issuing state; a null MRZ or either field null gives
        // empty.
        return compareStrings(mrz.getNationality(), mrz.getIssuingState());
    }

    Optional<MRZOCR> fillFromMrz(MRZInfo mrz, MRZOCR result) {

        // Both arguments are dereferenced immediately, so callers must pass non-null values;
        // from() guarantees this.
        result.setDocumentCode(mrz.getDocumentCode());
        String dateOfBirth = (String) codePointsQueries.filterString(false, mrz.getDateOfBirth()).unwrap();
        result.setDateOfBirthPresent(!isEmptyString(dateOfBirth));
        if (!isEmptyString(dateOfBirth)
        &&   dateOfBirth.length() >= 2) {
            // Only the two-digit year of the YYMMDD birth date is kept, e.g. "850412" gives "85".
            result.setYearOfBirth(dateOfBirth.substring(0,2));
        }
        result.setGenderPresent(mrz.getGender() != null);
        result.setIssuingStateOrOrganizationEqualsNationality(nationalityMatchesIssuer(mrz).toBoolean());
        result.setIssuingStateOrOrganization(mrz.getIssuingState());
        result.setDateOfExpiry(mrz.getDateOfExpiry());
        String nationality = (String) codePointsQueries.filterString(true, mrz.getNationality()).unwrap();
        result.setNationalityPresent(!isEmptyString(nationality));
        result.setOptionalData1Present(!isEmptyString((String) codePointsQueries.filterString(true, mrz.getOptionalData1()).unwrap()));
        result.setOptionalData2Present(!isEmptyString((String) codePointsQueries.filterString(true, mrz.getOptionalData2()).unwrap()));
        String primaryIdentifier = (String) codePointsQueries.filterString(true, mrz.getPrimaryIdentifier()).unwrap();
        if (!isEmptyString(primaryIdentifier)) {
            result.setPrimaryIdentifierPresent(Boolean.TRUE);
            // The count is the length of the filtered identifier, not of the raw MRZ field.
            result.setPrimaryIdentifierCount(primaryIdentifier.length());
        } else {
            result.setPrimaryIdentifierPresent(Boolean.FALSE);
        }
        String secondaryIdentifier = (String) codePointsQueries.filterString(true, mrz.getSecondaryIdentifier()).unwrap();
        if (!isEmptyString(secondaryIdentifier)) {
            result.setSecondaryIdentifierPresent(Boolean.TRUE);
            result.setSecondaryIdentifierCount(secondaryIdentifier.length());
        } else {
            result.setSecondaryIdentifierPresent(Boolean.FALSE);
        }
        // Data filled here always counts as coming from OCR, and its document type is
        // DocumentType.ICAO_MRTD.
        result.setQrUsed(Boolean.FALSE);
        result.setManualkeyUsed(Boolean.FALSE);
        result.setOcrUsed(Boolean.TRUE);
        result.setDocumentType(DocumentType.ICAO_MRTD.name());
        return Optional.of(result);
    }

    String padLeft(String text, int length, char character) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        if (text.isEmpty()) {
            return null;
        }
        // Null, blank or a length below 1 all give null rather than an empty string.
        if (length < 1) {
            return null;
        }
        // Builds a right-justifying format such as "%5s" for length 5.
        final String format = String.format("%%%ds", length);
        // Pads with spaces and then swaps them for the fill character, so padLeft("42", 5, '0')
        // gives "00042"; text already longer than length is not cut.
        return String.format(format, text).replace(' ', character);
    }
}
