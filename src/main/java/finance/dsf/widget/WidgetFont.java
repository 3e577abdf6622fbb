/*
 * Loads the Roboto typeface on first request and caches it in a static field; `synchronized` makes
 * every caller share one instance.
 */
package finance.dsf.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

final class WidgetFont {
    private static Typeface regular;

    static synchronized Typeface regular(Context context) {
        if (regular == null) {
            Resources resources = context.getResources();
            regular = Typeface.create(resources.getFont(R.font.roboto), Typeface.NORMAL);
        }
        return regular;
    }
}
