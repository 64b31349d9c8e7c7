package net.beltaza.paycore;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Turns the text someone typed into a number. Plain numbers always work
 * (<code>1500</code>, <code>1500.5</code>, <code>.5</code>) and a single
 * character after the number, looked up in the given suffix map, multiplies it,
 * so <code>10k</code> can mean ten thousand. An unknown suffix is refused.
 *
 * <p>A thousands separator is accepted, a decimal comma too
 * (<code>1,5</code> is <code>1.5</code>, but <code>1,234</code> is one
 * thousand two hundred and thirty-four).</p>
 */
public final class Amounts {

    /**
     * The answer for "this is not a number". Returned rather than thrown, because
     * a wrong entry from a player is routine and has to lead to a tidy message,
     * not a stack trace in the console.
     */
    public static final double INVALID = -1;

    private Amounts() {}

    /**
     * A plain decimal-point form, matched after commas and the suffix have been
     * dealt with.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?|\\.\\d+");

    /**
     * Reads a positive amount. Empty or not actually a number, under a suffix
     * the map does not know, zero and a negative number all come back as
     * {@link #INVALID}.
     */
    public static double parse(String input, Map<Character, Double> suffixes) {
        return parse(input, suffixes, false);
    }

    /**
     * Reads an amount, with an option for the places where zero is a real thing
     * to ask for, such as {@code /eco set}.
     */
    public static double parse(String input, Map<Character, Double> suffixes, boolean allowZero) {
        if (input == null) return INVALID;

        // Cleaning happens before the comma rule and the suffix lookup. "$1 500" and "1_500" both
        // become "1500", and lower-casing means an upper-case suffix is looked up as its
        // lower-case character.
        String cleaned = input.trim().toLowerCase(Locale.ROOT)
                .replace("$", "")
                .replace("_", "")
                .replace(" ", "");
        if (cleaned.isEmpty()) return INVALID;

        int comma = cleaned.indexOf(',');
        if (comma >= 0) {
            int digits = 0;
            // Counts only the unbroken run of digits right after the first comma.
            for (int i = comma + 1; i < cleaned.length() && Character.isDigit(cleaned.charAt(i)); i++) digits++;

            // A single comma, no dot, and not followed by exactly three digits is a
            // decimal comma; otherwise commas are thousands separators.
            boolean decimalComma = cleaned.indexOf('.') < 0
                    && comma == cleaned.lastIndexOf(',')
                    && digits != 3;
            // Examples: "1,5" becomes "1.5", "1,23" becomes "1.23", "1,234" becomes "1234", and
            // "1,2,3" becomes "123" because several commas are all treated as separators.
            cleaned = decimalComma
                    ? cleaned.replace(',', '.')
                    : cleaned.replace(",", "");
            // Commas alone, such as ",,", leave nothing to read.
            if (cleaned.isEmpty()) return INVALID;
        }

        // A known last character multiplies whatever stands in front of it.
        double multiplier = 1;
        Double suffix = suffixes.get(cleaned.charAt(cleaned.length() - 1));
        if (suffix != null) {
            multiplier = suffix;
            cleaned = cleaned.substring(0, cleaned.length() - 1);
        }
        // A bare suffix such as "k" leaves nothing to read. The pattern also keeps out signs,
        // exponents and words like "NaN" that parseDouble would accept, so no negative value gets
        // this far.
        if (cleaned.isEmpty() || !NUMBER.matcher(cleaned).matches()) return INVALID;

        try {
            double amount = Double.parseDouble(cleaned) * multiplier;
            boolean valid = allowZero ? amount >= 0 : amount > 0;
            // A huge number times a multiplier can become Infinity, which is refused here. Since
            // INVALID is -1, no accepted result can be mistaken for it.
            return Double.isFinite(amount) && valid ? amount : INVALID;
        } catch (NumberFormatException invalid) {
            return INVALID;
        }
    }
}
