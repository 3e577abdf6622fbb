/*
 * Turns a JSON widget payload into validated chart data: `parse` checks schema and source,
 * requires an exact 30-day window, reads current TVL and APY, and passes the APY series to
 * `points` for range and order checks. The filled object then answers freshness checks through the
 * static `fresh` overloads, and `averageApy30d` averages the stored APY series over the same
 * window.
 */
package finance.dsf.widget;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetData {
    public static final int SCHEMA_VERSION = 4;
    private static final String LEGACY_SOURCE =
            "tvl:dsf-core;apy:defillama:774082cb-0775-4718-bac0-fde0165c8f9c";
    public static final String SOURCE =
            "tvl:dsf-proxy-apy;apy:defillama:774082cb-0775-4718-bac0-fde0165c8f9c";
    /**
     * Two hours in milliseconds (7,200,000); `APY_MAX_AGE` below is two days (172,800,000).
     */
    public static final long MAX_AGE = 2L * 60L * 60_000L;
    public static final long APY_MAX_AGE = 2L * 24L * 60L * 60L * 1000L;

    public long generatedAt;
    public long start;
    public long end;
    public Double tvl;
    public Double apy;
    public String apyCaption = "APY: DeFiLlama \u00b7 TVL: DSF API";
    public long tvlAsOf;
    public long apyAsOf;
    public final List<Point> tvlPoints = new ArrayList<>();

    public record Point(long time, Double value) {
    }

    public final List<Point> apyPoints = new ArrayList<>();

    /**
     * Gives null for an absent key or JSON null (`isNull` covers both), and for non-numeric, NaN
     * or infinite values, since `optDouble` falls back to NaN; callers see only finite numbers or
     * null.
     */
    public static Double value(JSONObject json, String key) {
        if (json.isNull(key)) {
            return null;
        }
        double value = json.optDouble(key, Double.NaN);
        return Double.isFinite(value) ? value : null;
    }

    public static WidgetData parse(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        int schema = json.getInt("schemaVersion");
        // Schema 3 payloads carry no usable TVL, only APY.
        boolean legacy = schema == 3 && LEGACY_SOURCE.equals(json.optString("source"));
        // Only schema 4 with `SOURCE`, or schema 3 with `LEGACY_SOURCE`, gets past here; any other
        // pairing throws.
        if (!legacy && (schema != SCHEMA_VERSION || !SOURCE.equals(json.optString("source")))) {
            throw new IllegalArgumentException("Неверный источник данных");
        }
        WidgetData data = new WidgetData();
        data.generatedAt = json.getLong("generatedAt");
        data.start = json.getLong("rangeStart");
        data.end = json.getLong("rangeEnd");
        // Span must be exactly 2,592,000,000 ms; a 29-day or 31-day range is rejected.
        if (data.end - data.start != 30L * 24 * 60 * 60 * 1000) {
            throw new IllegalArgumentException("Неверное окно графика");
        }
        JSONObject current = json.getJSONObject("current");
        // Legacy payloads get null TVL and `tvlAsOf` 0, so `fresh` always reports their TVL stale,
        // because it requires `asOf > 0`.
        data.tvl = legacy ? null : value(current, "tvl");
        data.apy = value(current, "apy");
        data.tvlAsOf = legacy ? 0 : current.optLong("tvlAsOf", 0);
        data.apyAsOf = current.optLong("apyAsOf", 0);
        points(json.getJSONArray("apyPoints"), data.apyPoints, data.start, data.end);
        return data;
    }

    private static void points(JSONArray array, List<Point> target, long start, long end)
            throws Exception {
        // Over 10,000 entries rejects the payload before any point is added.
        if (array.length() > 10_000) throw new IllegalArgumentException("Слишком большой график");
        long previous = Long.MIN_VALUE;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            long time = item.getLong("time");
            // Times must lie within [start, end] and rise strictly; for example, 100 followed by
            // 100 throws as a duplicate.
            if (time < start || time > end || time <= previous) {
                throw new IllegalArgumentException("Неверная дата графика");
            }
            // A null value is kept as a point, so the time slot stays in the series.
            target.add(new Point(time, value(item, "value")));
            previous = time;
        }
    }

    public static boolean fresh(long asOf, long now) { return fresh(asOf, now, MAX_AGE); }

    public Double currentTvl(long now) { return tvl; }

    public Double currentApy(long now) { return apy; }

    /**
     * Sums finite values inside the window in BigDecimal; e.g. 4.0, null, 5.0 gives 9 / 2 = 4.5.
     * Returns null when no value counts.
     */
    public Double averageApy30d() {
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (Point point : apyPoints) {
            Double value = point.value();
            if (point.time() >= start && point.time() <= end
                    && value != null && Double.isFinite(value)) {
                sum = sum.add(BigDecimal.valueOf(value));
                count++;
            }
        }
        return count == 0
                ? null
                : sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64).doubleValue();
    }

    // Allows timestamps up to five minutes in the future to tolerate clock skew.
    public static boolean fresh(long asOf, long now, long maxAge) {
        // With `now` = 10,000,000 and `MAX_AGE`: `asOf` 10,200,000 passes, while 2,000,000 is
        // 8,000,000 old and fails.
        return asOf > 0 && asOf <= now + 5 * 60_000L && now - asOf <= maxAge;
    }
}
