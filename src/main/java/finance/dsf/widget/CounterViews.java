/*
 * Fills a RemoteViews widget root with TVL and APY labels and per-character value cells, each
 * drawn as a bitmap rather than as text. bind first shrinks the digit size until both metrics and
 * their labels fit the width, then draws the labels and passes each value with its previous value
 * to RollingDigits.cells, whose cells fill turns into up, down or static counter layouts. One
 * Paint is shared for measuring and drawing, so each helper sets the text size it needs first.
 */
package finance.dsf.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

final class CounterViews {

    /**
     * widgetWidth is in layout units with 16 kept free on each side; the size starts at 18 below
     * width 300, else 20, and up to three passes scale it by available/required, e.g. width 280
     * needing 300 at 18 gives 18*248/300 = 14.88. The fixed 32 units for ornaments and gaps do not
     * scale.
     */
    static void bind(
            final Context context,
            final RemoteViews root,
            final int widgetWidth,
            final String tvl,
            final String apy,
            final String previousTvl,
            final String previousApy,
            final boolean animate
    ) {
        final Paint style = new Paint(Paint.ANTI_ALIAS_FLAG);
        style.setTypeface(WidgetFont.regular(context));
        style.setFontFeatureSettings("tnum");
        final float density = context.getResources().getDisplayMetrics().density;
        float digitSize = widgetWidth < 300 ? 18 : 20;
        final float ornamentsAndGaps = 12 + 20;
        for (int attempt = 0; attempt < 3; attempt++) {
            final float requiredWidth = metricWidth(style, "TVL", tvl, digitSize, density)
                    + metricWidth(style, "APY", apy, digitSize, density)
                    + ornamentsAndGaps;
            if (requiredWidth <= widgetWidth - 32) break;
            digitSize *= (widgetWidth - 32f) / requiredWidth;
        }
        final boolean dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        final int text = dark ? 0xFFABB8D1 : 0xFF52617A;
        final int digit = dark ? 0xFFEEF2FC : 0xFF172137;
        // Labels use 72% of the digit size, the same ratio metricWidth measures with.
        final float labelSize = digitSize * 0.72f;
        root.setImageViewBitmap(R.id.tvl_label, glyph("TVL", labelSize, digitSize, style, density, text));
        root.setImageViewBitmap(R.id.apy_label, glyph("APY", labelSize, digitSize, style, density, text));
        fill(context, root, R.id.tvl_digits,
                RollingDigits.cells(previousTvl, tvl, animate), digitSize, style, density, digit);
        fill(context, root, R.id.apy_digits,
                RollingDigits.cells(previousApy, apy, animate), digitSize, style, density, digit);
    }

    /**
     * Rounds each glyph up to whole pixels and back, matching the bitmap widths glyph creates: at
     * density 2.75 a 10.1-wide character takes 28 px, so 10.18 units.
     */
    private static float metricWidth(
            final Paint style,
            final String label,
            final String value,
            final float digitSize,
            final float density
    ) {
        style.setTextSize(digitSize * 0.72f);
        float width = (float) Math.ceil(style.measureText(label) * density) / density;
        style.setTextSize(digitSize);
        for (final char character : value.toCharArray()) {
            width += (float) Math.ceil(style.measureText(String.valueOf(character)) * density)
                    / density;
        }
        return width;
    }

    private static void fill(
            final Context context,
            final RemoteViews root,
            final int container,
            final List<RollingDigits.Cell> cells,
            final float digitSize,
            final Paint style,
            final float density,
            final int color
    ) {
        // Clearing first keeps a rebind from appending a second set of cells.
        root.removeAllViews(container);
        style.setTextSize(digitSize);
        for (final RollingDigits.Cell cell : cells) {
            // Positive direction selects the up layout, negative the down layout, zero the static
            // one.
            final int layout = cell.direction() > 0 ? R.layout.counter_up
                    : cell.direction() < 0 ? R.layout.counter_down : R.layout.counter_static;
            final RemoteViews item = new RemoteViews(context.getPackageName(), layout);
            item.setImageViewBitmap(R.id.counter_after,
                    glyph(cell.after(), digitSize, digitSize, style, density, color));
            item.setContentDescription(R.id.counter_after, cell.after());
            // Only moving cells get the previous glyph and show the flipper's second child.
            if (cell.direction() != 0) {
                item.setImageViewBitmap(R.id.counter_before,
                        glyph(cell.before(), digitSize, digitSize, style, density, color));
                item.setInt(R.id.counter_flipper, "setDisplayedChild", 1);
                item.setViewVisibility(R.id.counter_before, View.VISIBLE);
            }
            root.addView(container, item);
        }
    }

    /**
     * A fixed 32-unit height and a baseline taken from metricSize let smaller labels share the
     * digits' baseline; ascent is negative, so ascent -18.5 and descent 4.9 give (32 + 18.5 - 4.9)
     * / 2 = 22.8. Width is at least one pixel because Bitmap.createBitmap rejects zero, and the
     * bitmap density makes it display at its size in layout units.
     */
    private static Bitmap glyph(
            final String text,
            final float textSize,
            final float metricSize,
            final Paint style,
            final float density,
            final int color
    ) {
        final float height = 32f;
        style.setTextSize(metricSize);
        final Paint.FontMetrics metrics = style.getFontMetrics();
        final float baseline = (height - metrics.ascent - metrics.descent) / 2f;
        style.setTextSize(textSize);
        style.setColor(color);
        final Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, (int) Math.ceil(style.measureText(text) * density)),
                Math.round(height * density), Bitmap.Config.ARGB_8888);
        bitmap.setDensity(Math.round(160 * density));
        final Canvas canvas = new Canvas(bitmap);
        canvas.scale(density, density);
        canvas.drawText(text, 0f, baseline, style);
        return bitmap;
    }
}
