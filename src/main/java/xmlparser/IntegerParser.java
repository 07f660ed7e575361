/*
 * Trims the text and hands it to Integer.parseInt, turning null into the same
 * NumberFormatException that bad text gives.
 */
package xmlparser;

/**
 * Parses integers as written in layouts and settings.
 */
public class IntegerParser {

    /**
     * Surrounding blanks are ignored. Null, blank or other text throws NumberFormatException,
     * which the callers catch.
     */
    public static int parseInt(String value) {
        if (value == null) {
            throw new NumberFormatException("null");
        }
        return Integer.parseInt(value.trim());
    }
}
