/*
 * Runs RefreshJob end to end through HomeScreen.runJob against StubServers, then reads what
 * SnapshotStore holds. A full success stores both values and the three daily points, clears the
 * error text and asks for no reschedule. A failed APY source still stores TVL, records the HTTP
 * error and asks for a retry.
 */
package finance.dsf.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RefreshJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void refreshStoresDownloadedSnapshot() throws Exception {
        // Three daily values, the last one stamped today, served for the pool that the app
        // requests.
        try (StubServers servers =
                     new StubServers(HomeScreen.POOL, List.of(5.0, 6.0, 7.25), 1234567, null)) {
            RefreshJob job = HomeScreen.runJob(RefreshJob.ONCE);
            WidgetData data = SnapshotStore.read(app);
            assertEquals(1234567, data.tvl, 0);
            assertEquals(7.25, data.apy, 0);
            List<Double> values = new ArrayList<>();
            for (WidgetData.Point point : data.apyPoints) values.add(point.value());
            assertEquals(List.of(5.0, 6.0, 7.25), values);
            assertEquals("", SnapshotStore.error(app));
            // The job finished without asking the scheduler to run it again.
            assertFalse(shadowOf(job).getIsRescheduleNeeded());
        }
    }

    @Test
    public void failedSourceKeepsTheOtherAndAsksForRetry() throws Exception {
        shadowOf(AppWidgetManager.getInstance(app))
                .createWidgets(AnalyticsWidget.class, R.layout.widget, 1);
        // The stub serves only the chart of "another-pool", so the app's chart request gets a 404
        // while TVL succeeds.
        try (StubServers servers = new StubServers("another-pool", List.of(5.0), 1234567, null)) {
            RefreshJob job = HomeScreen.runJob(RefreshJob.ONCE);
            assertEquals(1234567, SnapshotStore.read(app).tvl, 0);
            // There is no earlier snapshot to fall back on, so APY stays null.
            assertNull(SnapshotStore.read(app).apy);
            assertEquals("APY: DeFiLlama: HTTP 404", SnapshotStore.error(app));
            assertTrue(shadowOf(job).getIsRescheduleNeeded());
        }
    }
}
