/*
 * Drives AnalyticsWidget under Robolectric through the shadow AppWidgetManager. Widgets are placed
 * with createWidgets, broadcasts are delivered by calling onReceive directly, and views and the
 * chart bitmap are read back from the shadow host. The tests cover drawing a stored snapshot,
 * opening MainActivity on a tap, scheduling both refresh jobs, resizing, per-widget cleanup on
 * delete, and job handling on disable and boot.
 */
package finance.dsf.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager home = shadowOf(manager);
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);

    /**
     * Returns the new widget ids; the first test shows that placing a widget also schedules both
     * refresh jobs.
     */
    private int[] place(int count) {
        return home.createWidgets(AnalyticsWidget.class, R.layout.widget, count);
    }

    /**
     * Delivers the broadcast synchronously on the test thread, so the asserts right after it see
     * its effects.
     */
    private void receive(Intent intent) { new AnalyticsWidget().onReceive(app, intent); }

    /**
     * Throws unless the chart view holds a BitmapDrawable, so assertNotNull(chart(id)) also checks
     * that a bitmap was set.
     */
    private Bitmap chart(int id) {
        ImageView image = home.getViewFor(id).findViewById(R.id.widget_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void placedWidgetShowsSnapshotOpensAppAndSchedulesRefresh() throws Exception {
        long now = System.currentTimeMillis();
        // Saved before placing, so the first draw already has both values.
        SnapshotStore.save(app, MarketHistory.snapshot("{\"tvl\":1234567}",
                MarketHistoryTest.llama(java.time.Instant.ofEpochMilli(now).toString(), 5.25),
                null, now).json());
        int id = place(1)[0];
        View view = home.getViewFor(id);
        assertNotNull(chart(id));
        // "$1 234 567" and "5,25%": one cell a character.
        assertEquals(10, ((ViewGroup) view.findViewById(R.id.tvl_digits)).getChildCount());
        assertEquals(5, ((ViewGroup) view.findViewById(R.id.apy_digits)).getChildCount());
        view.findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(scheduler.getPendingJob(RefreshJob.PERIODIC));
        assertNotNull(scheduler.getPendingJob(RefreshJob.ONCE));
    }

    @Test
    public void resizedWidgetIsDrawnAtClampedSize() {
        int id = place(1)[0];
        // A min width of 700 and a max height of 100 lie outside the allowed range; the widget
        // clamps them to 600 by 145 units.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 700);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
        manager.updateAppWidgetOptions(id, options);
        receive(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        // 600 x 145 units, drawn at 1.5x.
        assertEquals(900, chart(id).getWidth());
        // 145 × 1.5 = 217.5 comes out as 218, so the height is rounded rather than truncated.
        assertEquals(218, chart(id).getHeight());
    }

    @Test
    public void deletedWidgetDropsOnlyItsCounterText() {
        int[] ids = place(2);
        receive(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
        // Per-widget counter text is stored under "<id>:tvl" and "<id>:apy", and deleting one
        // widget must leave the other widget's keys in place.
        SharedPreferences display = app.getSharedPreferences("widget_display", Context.MODE_PRIVATE);
        assertFalse(display.contains(ids[0] + ":tvl") || display.contains(ids[0] + ":apy"));
        assertTrue(display.contains(ids[1] + ":tvl") && display.contains(ids[1] + ":apy"));
    }

    @Test
    public void disablingCancelsBothJobs() {
        place(1);
        receive(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(scheduler.getPendingJob(RefreshJob.PERIODIC));
        assertNull(scheduler.getPendingJob(RefreshJob.ONCE));
    }

    @Test
    public void bootReschedulesOnlyWhileWidgetIsPlaced() {
        // No widget is placed yet, so a boot must schedule nothing.
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        place(1);
        // Clears the jobs that placing scheduled, so the asserts below show that the boot
        // broadcast itself rescheduled them.
        scheduler.cancelAll();
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(scheduler.getPendingJob(RefreshJob.PERIODIC));
        assertNotNull(scheduler.getPendingJob(RefreshJob.ONCE));
    }
}
