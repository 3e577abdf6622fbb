/*
 * Builds the widget's JSON snapshot from the raw TVL and DeFiLlama answers. It starts from the
 * previous snapshot's values, then parses each source in its own try block, so one bad source
 * leaves the other's new data in place. The APY series is then clipped to a 30-day window ending
 * at the whole hour and written out with the current values and the window bounds. The caller gets
 * the JSON text and the error lines, in TVL-then-APY order.
 */
package finance.dsf.widget;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketHistory {
    /**
     * json is text for WidgetData.parse; errors is empty when every source that was passed could
     * be read.
     */
    record Result(String json, List<String> errors) { }

    /**
     * Merges the downloaded sources into a snapshot for the 30 days ending at the current whole
     * hour. A source passed as null, or one that cannot be read, keeps the previous snapshot's
     * values; only the unreadable one adds an error line.
     */
    static Result snapshot(
            final String tvlJson,
            final String llamaJson,
            final WidgetData previous,
            final long now
    ) throws Exception {
        // Floors to the hour, so 07:54 becomes 07:00 and all runs within one hour share the same
        // window.
        final long end = now / 3_600_000L * 3_600_000L;
        final long start = end - 30L * 86_400_000L;
        final List<String> errors = new ArrayList<>();
        // Without a previous snapshot the values start as null and the timestamps as 0, which the
        // tests read back as empty.
        Double tvl = previous == null ? null : previous.tvl;
        long tvlAsOf = previous == null ? 0 : previous.tvlAsOf;
        Double apy = previous == null ? null : previous.apy;
        long apyAsOf = previous == null ? 0 : previous.apyAsOf;
        // Keyed by time, so the points come out ordered and one per time.
        Map<Long, Double> points = new TreeMap<>();
        // Seeding with the old points means that, when no DeFiLlama answer is passed, the old
        // series is still clipped to the new window and days that have aged out are dropped.
        if (previous != null) {
            for (WidgetData.Point point : previous.apyPoints) {
                points.put(point.time(), point.value());
            }
        }
        if (tvlJson != null) {
            try {
                final Double value = WidgetData.value(new JSONObject(tvlJson), "tvl");
                // A null from WidgetData.value, as for the test's "n/a" string, is handled like a
                // parse failure, so tvl and tvlAsOf keep their previous values.
                if (value == null) throw new IllegalArgumentException("tvl");
                tvl = value;
                // TVL is stamped with the fetch time, while APY below is stamped with its newest
                // point's own timestamp.
                tvlAsOf = now;
            } catch (Exception error) {
                errors.add("TVL: неверный ответ Acme API");
            }
        }
        if (llamaJson != null) {
            try {
                final JSONArray data = new JSONObject(llamaJson).getJSONArray("data");
                // Kept apart from points until the whole answer has parsed, so a failure partway
                // leaves the previous series untouched.
                final Map<Long, Double> series = new TreeMap<>();
                long newest = Long.MIN_VALUE;
                Double newestApy = null;
                for (int i = 0; i < data.length(); i++) {
                    final JSONObject item = data.getJSONObject(i);
                    // Instant.parse needs a full ISO-8601 instant such as 2026-12-12T00:00:00Z;
                    // any other form throws and rejects the whole source.
                    final long time = Instant.parse(item.getString("timestamp")).toEpochMilli();
                    final Double value = WidgetData.value(item, "apy");
                    series.put(time, value);
                    // Entries may arrive in any order. Using >= makes the last of several equal
                    // times win, just as series.put does.
                    if (time >= newest) {
                        newest = time;
                        newestApy = value;
                    }
                }
                // Null values stay in the series as gaps, but a null newest value or an empty data
                // array rejects the source. For example, a single 06:00 entry with apy null adds
                // the error line and keeps the old 5.5.
                if (newestApy == null) throw new IllegalArgumentException("apy");
                apy = newestApy;
                apyAsOf = newest;
                // The new series replaces the old one rather than merging with it, so old points
                // missing from the answer are dropped.
                points = series;
            } catch (Exception error) {
                errors.add("APY: неверный ответ DeFiLlama");
            }
        }
        final JSONArray apyPoints = new JSONArray();
        for (Map.Entry<Long, Double> point : points.entrySet()) {
            // Both bounds are inclusive. With end at 2026-12-12T07:00Z, a point from 2026-11-01
            // falls before start (2026-11-12T07:00Z) and is skipped.
            if (point.getKey() < start || point.getKey() > end) continue;
            apyPoints.put(new JSONObject()
                    .put("time", point.getKey())
                    .put("value", point.getValue() == null ? JSONObject.NULL : point.getValue()));
        }
        final JSONObject current = new JSONObject()
                .put("tvl", tvl == null ? JSONObject.NULL : tvl)
                .put("apy", apy == null ? JSONObject.NULL : apy)
                .put("tvlAsOf", tvlAsOf)
                .put("apyAsOf", apyAsOf);
        // generatedAt is the raw now, not the floored end.
        final String json = new JSONObject()
                .put("schemaVersion", WidgetData.SCHEMA_VERSION)
                .put("source", WidgetData.SOURCE)
                .put("generatedAt", now)
                .put("rangeStart", start)
                .put("rangeEnd", end)
                .put("current", current)
                .put("apyPoints", apyPoints)
                .toString();
        return new Result(json, errors);
    }
}
