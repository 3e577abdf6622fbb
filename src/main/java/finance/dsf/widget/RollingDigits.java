/*
 * Splits a newly formatted value into per-character cells that pair each new digit with the old
 * digit it replaces, plus a roll direction, for a digit-rolling animation. Non-digit characters
 * pass through with no change and direction 0.
 */
package finance.dsf.widget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class RollingDigits {
    record Cell(String before, String after, int direction) {}

    // Pairs each digit of the new text with the digit at the same position, counted from the right, in the old text.
    static List<Cell> cells(String before, String after, boolean animate) {
        BigDecimal previousNumber = number(before);
        BigDecimal nextNumber = number(after);
        // BigDecimal.compareTo gives -1, 0 or 1, so the direction is up, down or none; it is 0
        // whenever animation is off or either text is not a number.
        int sign = animate && previousNumber != null && nextNumber != null
                ? nextNumber.compareTo(previousNumber) : 0;
        String previousDigits = before == null ? "" : before.replaceAll("[^0-9]", "");
        int remaining = after.replaceAll("[^0-9]", "").length();

        List<Cell> output = new ArrayList<>();
        for (char rawCharacter : after.toCharArray()) {
            String character = String.valueOf(rawCharacter);
            String previous = character;
            if (character.matches("[0-9]")) {
                // Right-aligned lookup: with old "99" and new "100", the first '1' gets offset
                // 2-3=-1 and keeps itself, and the two zeros map to '9' at offsets 0 and 1 with
                // direction 1.
                int offset = previousDigits.length() - remaining;
                remaining--;
                if (sign != 0 && offset >= 0) previous = String.valueOf(previousDigits.charAt(offset));
            }
            output.add(new Cell(previous, character, previous.equals(character) ? 0 : sign));
        }
        return output;
    }

    private static BigDecimal number(String text) {
        if (text == null) return null;
        // Currency, percent and space characters, including no-break and narrow no-break spaces,
        // are removed and a comma becomes a decimal point; unparseable text returns null, which
        // turns off direction.
        try { return new BigDecimal(text.replaceAll("[$%\\s\\u00A0\\u202F]", "").replace(',', '.')); }
        catch (NumberFormatException error) { return null; }
    }
}
