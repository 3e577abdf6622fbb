/*
 * Pure rule checks with no Android runtime: how RollingDigits pairs old and new text into cells,
 * and which snapshot JSON WidgetData.parse accepts.
 */
package finance.dsf.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.List;

import org.junit.Test;

public class RulesTest {
    @Test
    public void rollingDigitsPairFromTheRightAndRollOnlyWhenAskedAndChanged() {
        // Aligned from the right, $99 against $100 pairs 9 with 0 twice. The extra leading
        // position and unchanged characters take the new text with 0. Both changed digits roll 1
        // because the value grows, even though each digit goes from 9 to 0.
        assertEquals(List.of(new RollingDigits.Cell("$", "$", 0),
                        new RollingDigits.Cell("1", "1", 0),
                        new RollingDigits.Cell("9", "0", 1),
                        new RollingDigits.Cell("9", "0", 1)),
                RollingDigits.cells("$99", "$100", true));
        // Here the value falls, so the changed digit rolls -1.
        assertEquals(List.of(new RollingDigits.Cell("5", "5", 0),
                        new RollingDigits.Cell(",", ",", 0),
                        new RollingDigits.Cell("2", "1", -1),
                        new RollingDigits.Cell("0", "0", 0),
                        new RollingDigits.Cell("%", "%", 0)),
                RollingDigits.cells("5,20%", "5,10%", true));
        // Cells of the new text with no roll, expected when rolling is not asked for or when the
        // old text "—" holds no number.
        List<RollingDigits.Cell> still = List.of(new RollingDigits.Cell("$", "$", 0),
                new RollingDigits.Cell("7", "7", 0));
        assertEquals(still, RollingDigits.cells("$5", "$7", false));
        assertEquals(still, RollingDigits.cells("—", "$7", true));
    }

    /**
     * A minimal schemaVersion 4 snapshot with an empty current object and the given window and
     * points.
     */
    private static String snapshot(long start, long end, String points) {
        return "{\"schemaVersion\":4,\"source\":\"" + WidgetData.SOURCE + "\",\"generatedAt\":1,"
                + "\"rangeStart\":" + start + ",\"rangeEnd\":" + end + ",\"current\":{},"
                + "\"apyPoints\":[" + points + "]}";
    }

    @Test
    public void snapshotNeedsThirtyDayWindowAndSortedPoints() throws Exception {
        long end = 40 * MarketHistoryTest.DAY;
        long start = end - 30 * MarketHistoryTest.DAY;
        // Ascending times end - 1 then end; the second point has no value at all, and parse
        // accepts it.
        String sorted = "{\"time\":" + (end - 1) + ",\"value\":1},{\"time\":" + end + "}";
        assertEquals(2, WidgetData.parse(snapshot(start, end, sorted)).apyPoints.size());
        // start + 1 leaves a window one millisecond short of 30 days.
        assertThrows(IllegalArgumentException.class,
                () -> WidgetData.parse(snapshot(start + 1, end, sorted)));
        String unsorted = "{\"time\":" + end + ",\"value\":1},{\"time\":" + (end - 1) + "}";
        assertThrows(IllegalArgumentException.class,
                () -> WidgetData.parse(snapshot(start, end, unsorted)));
    }
}
