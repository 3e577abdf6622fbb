/*
 * Draws the widget's APY chart into a bitmap and formats money and percent values for display.
 * render paints a rounded background, picks a status line from which current values are missing or
 * stale, and lays out a chart box whose bottom moves up when that line is shown. It then draws
 * four grid lines labelled from the padded value range, a tinted watermark, 31 daily ticks with
 * dates, the clipped series and the version. One Paint is reused for every step, so each helper
 * sets the color, size, stroke and style it needs before drawing.
 */
package finance.dsf.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class ChartRenderer {

    /**
     * Supplies grouping and decimal separators for money and percent, so those strings follow
     * Russian conventions while axis labels use US symbols.
     */
    private static final Locale RU = Locale.forLanguageTag("ru");

    /**
     * Null becomes a dash; otherwise whole dollars with grouping, the fraction rounded by
     * DecimalFormat's default half-even mode, so 1234.5 gives 1234 with the locale's group
     * separator.
     */
    static String money(final Double value) {
        if (value == null) return "—";
        return "$" + new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(RU)).format(value);
    }

    /**
     * Always two decimals with the Russian decimal comma, so 5.678 gives "5,68%".
     */
    static String percent(final Double value) {
        if (value == null) return "—";
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(RU)).format(value) + "%";
    }

    /**
     * Drawing happens in layout units on a supersampled bitmap; data may be null, which yields
     * empty axes over a default range and the 30 days ending at the current hour.
     */
    static Bitmap render(
            final Context context,
            final WidgetData data,
            final int width,
            final int height
    ) {
        // Supersampling factor capped at 2 and at a 900-pixel bitmap width: width 300 gives 2 (600
        // px), width 600 gives 1.5 (900 px).
        final float density = Math.min(2f, 900f / width);
        final Bitmap bitmap = Bitmap.createBitmap(
                Math.round(width * density),
                Math.round(height * density),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.scale(density, density);

        // Night-mode bits pick the dark or light palette for every color below.
        final boolean dark =
                (context.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES;
        final int background = Color.parseColor(dark ? "#141A2B" : "#F4F6FC");
        final int ink = Color.parseColor(dark ? "#EEF2FC" : "#172137");
        final int muted = Color.parseColor(dark ? "#ABB8D1" : "#52617A");
        final int grid = Color.parseColor(dark ? "#303B53" : "#DCE2EE");
        final int accent = Color.parseColor(dark ? "#67D9B7" : "#08785F");
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(background);
        paint.setTypeface(WidgetFont.regular(context));
        // Tabular figures give every digit the same advance, so numbers do not shift as values
        // change.
        paint.setFontFeatureSettings("tnum");
        canvas.drawRoundRect(new RectF(0, 0, width, height), 24, 24, paint);

        final long now = System.currentTimeMillis();
        final Double tvl = data == null ? null : data.currentTvl(now);
        final Double apy = data == null ? null : data.currentApy(now);
        // Missing TVL outranks missing APY, which outranks staleness; APY freshness uses its own
        // maximum age, and the line stays empty with null data or when everything is fresh.
        String status = "";
        if (data != null) {
            if (tvl == null) status = "TVL: нет данных DSF API";
            else if (apy == null) status = "APY: нет данных DeFiLlama";
            else if (!WidgetData.fresh(data.tvlAsOf, now)
                    || !WidgetData.fresh(data.apyAsOf, now, WidgetData.APY_MAX_AGE))
                status = "Последние доступные данные";
        }

        final float chartLeft = 28;
        // The wider right margin leaves room for the percent labels drawn at chartRight + 6.
        final float chartRight = width - 42;
        final float chartTop = 56;
        // Reserves 40 units below for date labels, or 57 with a status line; the max keeps at
        // least 25 units of plot height, so a 150-high widget without status gets a bottom at 110.
        final float chartBottom = Math.max(chartTop + 25, height - (status.isEmpty() ? 40 : 57));

        final Domain apyDomain = domain(data, true);
        for (int i = 0; i <= 3; i++) {
            // i = 0 is the bottom (domain.lo) and i = 3 the top, so a 4..7 domain is labelled 4%,
            // 5%, 6%, 7%.
            final float y = chartBottom - (chartBottom - chartTop) * i / 3f;
            paint.setColor(grid);
            paint.setStrokeWidth(0.7f);
            canvas.drawLine(chartLeft, y, chartRight, y, paint);
            text(canvas, paint,
                    axisPercent(apyDomain.lo + (apyDomain.hi - apyDomain.lo) * i / 3.0),
                    chartRight + 6, y + 3.5f, 10.5f, muted, Paint.Align.LEFT, false);
        }
        final Drawable watermark = context.getDrawable(R.drawable.dsf_logo);
        if (watermark != null) {
            // mutate keeps the tint and alpha from leaking to other drawables sharing the same
            // resource state.
            final Drawable tinted = watermark.mutate();
            tinted.setTint(ink);
            // Width is 80% of the chart capped at 240, height keeps a 146:40 ratio: a 250-wide
            // chart gives 200 by 54 after integer division.
            final int watermarkWidth = (int) Math.min((chartRight - chartLeft) * 0.8f, 240f);
            final int watermarkHeight = watermarkWidth * 40 / 146;
            final int centerX = Math.round((chartLeft + chartRight) / 2f);
            final int centerY = Math.round((chartTop + chartBottom) / 2f);
            tinted.setBounds(
                    centerX - watermarkWidth / 2,
                    centerY - watermarkHeight / 2,
                    centerX + watermarkWidth / 2,
                    centerY + watermarkHeight / 2);
            tinted.setAlpha(dark ? 45 : 30);
            tinted.draw(canvas);
        }

        // Without data the axis ends at the current time floored to the hour and starts 30 days
        // earlier.
        final long end = data == null ? now / 3_600_000L * 3_600_000L : data.end;
        final long start = data == null ? end - 30L * 86_400_000L : data.start;
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM", Locale.ROOT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Every 5th day is labelled on widths of 380 or more, else every 10th, so a 300-wide
        // widget labels days 0, 10, 20 and 30.
        final int interval = width >= 380 ? 5 : 10;
        for (int day = 0; day <= 30; day++) {
            final float x = chartLeft + (chartRight - chartLeft) * day / 30f;
            final boolean major = day % interval == 0;
            paint.setColor(grid);
            paint.setStrokeWidth(1f);
            canvas.drawLine(x, chartBottom, x, chartBottom + (major ? 5 : 2.5f), paint);
            if (major) {
                text(canvas, paint, dateFormat.format(new Date(start + day * 86_400_000L)),
                        x, chartBottom + 18, 10.5f, muted, Paint.Align.CENTER, false);
            }
        }

        if (data != null) {
            canvas.save();
            // The 3-unit margin keeps the stroke and end dot visible at the chart edges;
            // save/restore drops the clip before the status and version text.
            canvas.clipRect(chartLeft - 3, chartTop - 3, chartRight + 3, chartBottom + 3);
            drawSeries(canvas, paint, data, true, apyDomain,
                    chartLeft, chartRight, chartTop, chartBottom, accent);
            canvas.restore();
        }

        if (!status.isEmpty()) {
            text(canvas, paint, status, width / 2f, height - 24f, 10.5f,
                    muted, Paint.Align.CENTER, false);
        }

        text(canvas, paint, "v" + BuildConfig.VERSION_NAME, width - 16f, height - 9f, 9f,
                muted, Paint.Align.RIGHT, false);
        return bitmap;
    }

    /**
     * Sets style, color, size and alignment on each call because the grid and series code leave
     * the shared paint in other states.
     */
    private static void text(
            final Canvas canvas,
            final Paint paint,
            final String value,
            final float x,
            final float y,
            final float size,
            final int color,
            final Paint.Align align,
            final boolean bold
    ) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Range of the non-null values, widened by the largest of 12% of the span, 1.5% of |high|, and
     * 0.10 for APY or 1.0 for TVL: APY 4..5 pads by 0.12 to 3.88..5.12, and a flat 5..5 pads by
     * 0.1, so hi always exceeds lo. With no usable values the range is 0..10 or 0..100000; TVL
     * never drops below 0.
     */
    private static Domain domain(final WidgetData data, final boolean apy) {
        if (data == null) return new Domain(0, apy ? 10 : 100_000);
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        final List<WidgetData.Point> series = apy ? data.apyPoints : data.tvlPoints;
        for (final WidgetData.Point point : series) {
            final Double value = point.value();
            if (value != null) {
                low = Math.min(low, value);
                high = Math.max(high, value);
            }
        }
        if (!Double.isFinite(low)) return new Domain(0, apy ? 10 : 100_000);
        final double padding = Math.max((high - low) * 0.12,
                Math.max(Math.abs(high) * 0.015, apy ? 0.10 : 1.0));
        low -= padding;
        high += padding;
        if (!apy) low = Math.max(0, low);
        return new Domain(low, high);
    }

    private static String compact(final double value) {
        final double absolute = Math.abs(value);
        final double unit = absolute >= 1_000_000 ? 1_000_000 : absolute >= 1_000 ? 1_000 : 1;
        final String suffix = absolute >= 1_000_000 ? "m" : absolute >= 1_000 ? "k" : "";
        final double scaled = value / unit;
        final DecimalFormat format = new DecimalFormat(
                Math.abs(scaled) >= 100 ? "0" : "0.#",
                DecimalFormatSymbols.getInstance(Locale.US));
        return "$" + format.format(scaled) + suffix;
    }

    /**
     * At most one decimal with a US point: 4.88 gives "4.9%" and 5.0 gives "5%".
     */
    private static String axisPercent(final double value) {
        return new DecimalFormat("0.#",
                DecimalFormatSymbols.getInstance(Locale.US)).format(value) + "%";
    }

    /**
     * Maps time linearly from data.start to data.end onto left..right and value from domain.lo to
     * domain.hi onto bottom..top; a null value ends the current run, which is drawn and cleared
     * before the next run begins.
     */
    private static void drawSeries(
            final Canvas canvas,
            final Paint paint,
            final WidgetData data,
            final boolean apy,
            final Domain domain,
            final float left,
            final float right,
            final float top,
            final float bottom,
            final int color
    ) {
        final List<float[]> points = new ArrayList<>();
        final List<WidgetData.Point> series = apy ? data.apyPoints : data.tvlPoints;
        for (final WidgetData.Point point : series) {
            final Double value = point.value();
            if (value == null) {
                drawSegment(canvas, paint, points, color);
                points.clear();
                continue;
            }
            final float x = left + (float) ((point.time() - data.start)
                    / (double) (data.end - data.start)) * (right - left);
            final float y = bottom - (float) ((value - domain.lo)
                    / (domain.hi - domain.lo)) * (bottom - top);
            points.add(new float[]{x, y});
        }
        drawSegment(canvas, paint, points, color);
    }

    /**
     * A single-point run draws only the end dot; longer runs become a cubic curve whose control
     * points sit a third of each horizontal gap from the ends, offset by the tangent times that
     * gap.
     */
    private static void drawSegment(
            final Canvas canvas,
            final Paint paint,
            final List<float[]> points,
            final int color
    ) {
        // Empty runs come from leading or consecutive nulls and draw nothing.
        if (points.isEmpty()) return;
        paint.setColor(color);
        paint.setStrokeWidth(2.2f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        if (points.size() > 1) {
            final int count = points.size();
            final float[] slopes = new float[count - 1];
            final float[] tangents = new float[count];
            for (int i = 0; i < count - 1; i++) {
                slopes[i] = (points.get(i + 1)[1] - points.get(i)[1])
                        / (points.get(i + 1)[0] - points.get(i)[0]);
            }
            tangents[0] = slopes[0];
            // End tangents take the slope of their one adjacent segment.
            tangents[count - 1] = slopes[count - 2];
            // Harmonic-mean tangents, flattened at local extrema, keep the curve from overshooting.
            for (int i = 1; i < count - 1; i++) {
                // Slopes 1 and 3 give 2*3/4 = 1.5; slopes 2 and -1 have a non-positive product and
                // give 0.
                tangents[i] = slopes[i - 1] * slopes[i] <= 0
                        ? 0
                        : 2 * slopes[i - 1] * slopes[i] / (slopes[i - 1] + slopes[i]);
            }
            final Path path = new Path();
            path.moveTo(points.get(0)[0], points.get(0)[1]);
            for (int i = 0; i < count - 1; i++) {
                final float dx = (points.get(i + 1)[0] - points.get(i)[0]) / 3f;
                path.cubicTo(
                        points.get(i)[0] + dx, points.get(i)[1] + tangents[i] * dx,
                        points.get(i + 1)[0] - dx, points.get(i + 1)[1] - tangents[i + 1] * dx,
                        points.get(i + 1)[0], points.get(i + 1)[1]);
            }
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // The filled dot marks the last point of each run.
        final float[] last = points.get(points.size() - 1);
        canvas.drawCircle(last[0], last[1], 2.6f, paint);
    }

    record Domain(double lo, double hi) {}
}
