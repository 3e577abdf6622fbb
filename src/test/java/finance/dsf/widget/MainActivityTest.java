/*
 * One end-to-end check of MainActivity. It prepares a stored snapshot, a stored error and a fresh
 * cached manifest, builds the activity, and checks its three views, the download intent and the
 * queued refresh job. It then clears the stored error to show that the preference listener redraws
 * while the screen is up.
 */
package finance.dsf.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsSnapshotErrorAndNewerVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // Two APY points a day apart, 4.0 then 5.0. The newest gives APY 5,00% and their mean
        // gives the 30-day 4,50%.
        SnapshotStore.save(app, MarketHistory.snapshot("{\"tvl\":1234567}", MarketHistoryTest.llama(
                Instant.ofEpochMilli(now - 2 * MarketHistoryTest.DAY).toString(), 4.0,
                Instant.ofEpochMilli(now - MarketHistoryTest.DAY).toString(), 5.0), null, now).json());
        SnapshotStore.error(app, "APY: DeFiLlama: HTTP 404");
        // Checked just now, so no check is due and the cached manifest is fresh.
        UpdateChecker.preferences(app).edit()
                .putString(UpdateChecker.MANIFEST, UpdateCheckerTest.manifest(13, "0.4.0"))
                .putLong(UpdateChecker.CHECKED_AT, now)
                .putLong(UpdateChecker.ATTEMPTED_AT, now).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("TVL: $1\u00a0234\u00a0567\nAPY: 5,00%\nСредний APY за 30 дней: 4,50%",
                ((TextView) activity.findViewById(R.id.main_values)).getText().toString());
        TextView error = activity.findViewById(R.id.main_error);
        assertEquals("APY: DeFiLlama: HTTP 404", error.getText().toString());
        TextView update = activity.findViewById(R.id.main_update);
        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals("Скачать версию 0.4.0", update.getText().toString());
        update.performClick();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://updates.example/downloads/Example-Widget-0.4.0.apk",
                download.getDataString());
        // Queued by RefreshJob.schedule in onCreate.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(RefreshJob.ONCE));

        // A new error text reaches the screen while it is shown.
        SnapshotStore.error(app, "");
        // Idling the main looper delivers any posted change callback before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, error.getVisibility());
    }
}
