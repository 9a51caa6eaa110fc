package nl.galtatia.mrtd.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utility class which provides some utility functions
 *
 */
public class Utils {

    public static final int DEFAULT_ABBREVIATION_LENGTH = 255;
    public static final String DEFAULT_TAIL = "\u2026";

    /**
     * The holder class is loaded only on the first get(), so the shared instance is created
     * lazily. Class initialization also makes it thread-safe.
     */
    private static class InstanceHolder {
        public static Utils INSTANCE = new Utils();
    }

    public static Utils get() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Abbreviate the string so that it does not exceed {@code DEFAULT_ABBREVIATION_LENGTH}
     *   and is appended with the default tail {@code DEFAULT_TAIL}
     *
     * @param stringToAbbreviate stringToAbbreviate
     * @return the string abbreviated to {@code DEFAULT_ABBREVIATION_LENGTH} or null if input is null
     * @see Utils#abbreviate(String, int, String)
     */
    public String abbreviate(String stringToAbbreviate) {
        return abbreviate(stringToAbbreviate, DEFAULT_ABBREVIATION_LENGTH, DEFAULT_TAIL);
    }

    /**
     * Creates a text representation of the stacktrace
     * @param tape Throwable whose stacktrace needs to be returned as string
     * @param length Maximum length for the final string
     * @return The stackTrace as a string or null if {@code tape} is null
     */
    public String stackTraceToString(Throwable tape, int length) {
        if (tape == null) {
            return null;
        }

        // The stack trace is written into memory and flushed before reading, so every printed line
        // is in the StringWriter.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = null;
        try {
            printWriter = new PrintWriter(stringWriter);
            tape.printStackTrace(printWriter);
            printWriter.flush();
            // Cut to length with the default tail. A negative length yields an empty string.
            return abbreviate(stringWriter.toString(), length);
        } finally {
            if (printWriter != null) {
                try { printWriter.close(); } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Abbreviate the string so that it does not exceed length and is appended with the
     *   default tail {@code DEFAULT_TAIL}
     *
     * @param stringToAbbreviate stringToAbbreviate
     * @param length maximum length
     * @return abbreviated string or null when input is null
     * @see Utils#abbreviate(String, int, String)
     */
    public String abbreviate(String stringToAbbreviate, int length) {
        return abbreviate(stringToAbbreviate, length, DEFAULT_TAIL);
    }

    /**
     * Abbreviate the string so that it does not exceed length and is appended with {@code tail}
     *
     * @param stringToAbbreviate stringToAbbreviate
     * @param length maximum length
     * @param tail String that can be appended to the end of the string, may be {@code null} or empty
     * @return abbreviated string or null when input is null
     */
    public String abbreviate(String stringToAbbreviate, int length, String tail) {
        // A negative length is clamped to 0. A non-empty input then yields "", whatever the tail.
        int totalLength = Math.max(0, length);

        if (stringToAbbreviate == null) {
            return stringToAbbreviate;
        }

        // Null and empty input come back unchanged, with no tail.
        if (stringToAbbreviate.isEmpty()) {
            return stringToAbbreviate;
        }

        String result;
        // Lengths count UTF-16 chars. The result never exceeds totalLength.
        if (stringToAbbreviate.length() <= totalLength) {
            result = stringToAbbreviate;
        } else if (tail == null) {
            result = stringToAbbreviate.substring(0, totalLength);
        } else if (tail.isEmpty()) {
            result = stringToAbbreviate.substring(0, totalLength);
        } else if (totalLength <= tail.length()) {
            result = tail.substring(0, totalLength);
        } else {
            // Room is left for the tail. Example: "abcdefgh", length 5, tail "…" gives "abcd…" (5
            // chars).
            String begin = stringToAbbreviate.substring(0, totalLength - tail.length());
            result = begin + tail;
        }
        return result;
    }
}
