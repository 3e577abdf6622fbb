/*
 * Plain JUnit checks of MarketHistory.snapshot with a fixed clock, reading each result back
 * through WidgetData.parse. llama() builds DeFiLlama-shaped answers, and other test classes reuse
 * it along with DAY. previous() builds a baseline snapshot, used to test what is kept when a
 * source is missing or unreadable.
 */
package finance.dsf.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MarketHistoryTest {
    static final long DAY = 86_400_000L;
    /**
     * At 07:54 the window end floors to 07:00 of the same day.
     */
    static final long NOW = time("2026-12-12T07:54:00Z");

    static long time(String iso) { return Instant.parse(iso).toEpochMilli(); }

    /** DeFiLlama's chart answer for pairs of an ISO time and an APY (or null). */
    static String llama(Object... timeAndApy) throws Exception {
        JSONArray data = new JSONArray();
        // Arguments are read in pairs; an odd count fails on the missing APY.
        for (int i = 0; i < timeAndApy.length; i += 2) {
            data.put(new JSONObject().put("timestamp", timeAndApy[i])
                    .put("apy", timeAndApy[i + 1] == null ? JSONObject.NULL : timeAndApy[i + 1]));
        }
        return new JSONObject().put("status", "success").put("data", data).toString();
    }

    private static WidgetData previous() throws Exception {
        // TVL 100 and APY points at 2026-11-13 (3.0) and 2026-12-12 (5.5), both inside NOW's
        // window.
        return WidgetData.parse(MarketHistory.snapshot("{\"tvl\":100}", llama(
                "2026-11-13T00:00:00Z", 3.0, "2026-12-12T00:00:00Z", 5.5), null, NOW).json());
    }

    @Test
    public void mergesTwoGoodSourcesIntoTheWindow() throws Exception {
        // Points are out of time order, include a null APY, and include a 2026-11-01 point that
        // lies before the window start of 2026-11-12T07:00Z.
        MarketHistory.Result result = MarketHistory.snapshot("{\"tvl\":1234567.5}", llama(
                "2026-11-01T00:00:00Z", 9.0,
                "2026-12-12T00:00:00Z", 5.5,
                "2026-12-11T00:00:00Z", null,
                "2026-12-10T00:00:00Z", 4.0), null, NOW);
        assertEquals(List.of(), result.errors());
        WidgetData data = WidgetData.parse(result.json());
        assertEquals(time("2026-12-12T07:00:00Z"), data.end);
        assertEquals(data.end - 30 * DAY, data.start);
        assertEquals(NOW, data.generatedAt);
        // Sorted by time, with the null kept as a gap and the November point dropped.
        assertEquals(List.of(
                new WidgetData.Point(time("2026-12-10T00:00:00Z"), 4.0),
                new WidgetData.Point(time("2026-12-11T00:00:00Z"), null),
                new WidgetData.Point(time("2026-12-12T00:00:00Z"), 5.5)), data.apyPoints);
        assertEquals(1234567.5, data.tvl, 0);
        // TVL carries the run time, while APY carries its newest point's time.
        assertEquals(NOW, data.tvlAsOf);
        assertEquals(5.5, data.apy, 0);
        assertEquals(time("2026-12-12T00:00:00Z"), data.apyAsOf);
    }

    @Test
    public void missingSourceKeepsPreviousValuesWithoutError() throws Exception {
        // Two days later the window runs from 2026-11-14T07:00Z to 2026-12-14T07:00Z.
        MarketHistory.Result result = MarketHistory.snapshot(null, null, previous(), NOW + 2 * DAY);
        assertEquals(List.of(), result.errors());
        WidgetData data = WidgetData.parse(result.json());
        assertEquals(100, data.tvl, 0);
        assertEquals(NOW, data.tvlAsOf);
        assertEquals(5.5, data.apy, 0);
        assertEquals(time("2026-12-12T00:00:00Z"), data.apyAsOf);
        // The 13.11 point has left the window that moved on by two days.
        assertEquals(List.of(new WidgetData.Point(time("2026-12-12T00:00:00Z"), 5.5)),
                data.apyPoints);

        // With no sources and no previous snapshot, every value comes out empty.
        WidgetData empty = WidgetData.parse(MarketHistory.snapshot(null, null, null, NOW).json());
        assertNull(empty.tvl);
        assertNull(empty.apy);
        assertEquals(0, empty.tvlAsOf);
        assertEquals(List.of(), empty.apyPoints);
    }

    @Test
    public void malformedSourceKeepsPreviousValuesAndAddsItsLine() throws Exception {
        // "n/a" is not a number and the only APY entry is null, so both sources fail.
        MarketHistory.Result result = MarketHistory.snapshot("{\"tvl\":\"n/a\"}",
                llama("2026-12-12T06:00:00Z", null), previous(), NOW + 60_000);
        assertEquals(List.of("TVL: неверный ответ Acme API", "APY: неверный ответ DeFiLlama"),
                result.errors());
        WidgetData data = WidgetData.parse(result.json());
        assertEquals(100, data.tvl, 0);
        assertEquals(5.5, data.apy, 0);
        // One minute later is still inside the 07:00 window, so both old points stay.
        assertEquals(2, data.apyPoints.size());
        // Text that is not JSON fails parsing in the same way.
        assertEquals(List.of("APY: неверный ответ DeFiLlama"),
                MarketHistory.snapshot(null, "<html>", previous(), NOW).errors());
    }
}
