/*
 * Home-screen widget provider that redraws every placed instance from the stored snapshot and
 * keeps the background refresh scheduled. Update, enable, boot and package-replacement events
 * redraw and call RefreshJob.schedule, while onDisabled cancels it. Each redraw renders a chart
 * bitmap sized to the widget's reported bounds. It also passes the TVL and APY strings shown last
 * time to CounterViews, so that changes can be animated. Those strings are kept per widget id in
 * the widget_display preferences, written after each redraw and removed when a widget is deleted.
 */
package finance.dsf.widget;

import android.animation.ValueAnimator;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

public class AnalyticsWidget extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class runs first, so the standard widget broadcasts still reach onUpdate and
        // the other callbacks.
        super.onReceive(context, intent);
        String action = intent.getAction();
        // Boot and package replacement trigger a redraw and a reschedule only when at least one
        // widget is placed, so a device without the widget schedules nothing.
        if ((Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
                && ids(context).length > 0) {
            updateAll(context);
            RefreshJob.schedule(context, true);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        updateAll(context);
        RefreshJob.schedule(context, true);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager manager,
            int id,
            Bundle options
    ) {
        update(context, manager, id);
    }

    @Override
    public void onDisabled(Context context) { RefreshJob.cancel(context); }

    @Override
    public void onDeleted(Context context, int[] ids) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "widget_display", Context.MODE_PRIVATE
        ).edit();
        // Keys are the widget id plus ":tvl" or ":apy", the same keys that update writes.
        for (int id : ids) editor.remove(id + ":tvl").remove(id + ":apy");
        editor.apply();
    }

    @Override
    public void onEnabled(Context context) { RefreshJob.schedule(context, true); }

    /**
     * A plain redraw of every instance, with no counter animation.
     */
    static void updateAll(Context context) { updateAll(context, false); }

    static void updateAll(Context context, boolean animate) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : ids(context)) update(context, manager, id, animate);
    }

    static int[] ids(Context context) {
        return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, AnalyticsWidget.class));
    }

    static void update(Context context, AppWidgetManager manager, int id) {
        update(context, manager, id, false);
    }

    private static void update(
            Context context,
            AppWidgetManager manager,
            int id,
            boolean animate
    ) {
        Bundle options = manager.getAppWidgetOptions(id);
        // Width is the minimum-width option clamped to 220..600, with 300 as the default. For
        // example, 180 becomes 220 and 700 becomes 600. Height is the maximum-height option
        // clamped to 145..500, with 220 as the default.
        int width = Math.max(220, Math.min(600, options.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300)));
        int height = Math.max(145, Math.min(500, options.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 220)));
        WidgetData data = SnapshotStore.read(context);
        SharedPreferences preferences = context.getSharedPreferences(
                "widget_display", Context.MODE_PRIVATE
        );
        // The previous strings are read before the new ones are stored, so the first draw for an
        // id gets null for both.
        String oldTvl = preferences.getString(id + ":tvl", null);
        String oldApy = preferences.getString(id + ":apy", null);
        // These are formatted with the same calls createViews uses, so the stored text matches
        // what the counters showed.
        String tvl = ChartRenderer.money(data == null ? null : data.tvl);
        String apy = ChartRenderer.percent(data == null ? null : data.apy);
        manager.updateAppWidget(
                id,
                createViews(
                        context,
                        data,
                        width,
                        height,
                        oldTvl,
                        oldApy,
                        animate && ValueAnimator.areAnimatorsEnabled()
                )
        );
        // Saved only after updateAppWidget, so the next update sees these as the old values. apply
        // writes the change asynchronously.
        preferences.edit().putString(id + ":tvl", tvl).putString(id + ":apy", apy).apply();
    }

    static RemoteViews createViews(
            Context context,
            WidgetData data,
            int width,
            int height,
            String oldTvl,
            String oldApy,
            boolean animate
    ) {
        // A new RemoteViews is built on each call, holding the chart bitmap, both counters, an
        // accessibility description and a tap target.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setImageViewBitmap(
                R.id.widget_image,
                ChartRenderer.render(context, data, width, height)
        );
        String tvl = ChartRenderer.money(data == null ? null : data.tvl);
        String apy = ChartRenderer.percent(data == null ? null : data.apy);
        CounterViews.bind(context, views, width, tvl, apy, oldTvl, oldApy, animate);
        // Screen readers get both values and the app version, read from BuildConfig.
        views.setContentDescription(
                R.id.widget_root,
                "TVL " + tvl + ", APY " + apy + ". Acme Widget, версия "
                        + BuildConfig.VERSION_NAME + ". Открыть приложение"
        );
        Intent launch = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one immutable
        // PendingIntent, which opens MainActivity.
        views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                        context,
                        0,
                        launch,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                )
        );
        return views;
    }
}
