/*
 * Shows the latest stored snapshot, the last sync error and, when a newer version is cached, a
 * download button. onCreate schedules the refresh jobs and starts an update check if one is due.
 * While the activity is started, one listener on both the "sync" preferences and the update
 * checker's preferences reruns show() on any change. Each redraw rereads everything from storage,
 * so the activity keeps no data of its own beyond its three views.
 */
package finance.dsf.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends Activity {
    // Kept in a field: preferences hold their listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (preferences, key) -> show();
    private TextView values;
    private TextView error;
    private Button update;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.main);
        values = findViewById(R.id.main_values);
        error = findViewById(R.id.main_error);
        update = findViewById(R.id.main_update);
        // Runs on every creation, so opening the app leaves refresh jobs queued; the activity test
        // expects RefreshJob.ONCE to be pending after setup.
        RefreshJob.schedule(this, true);
        UpdateChecker.checkIfDue(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new snapshot, error or manifest arrives through these preferences while shown.
        getSharedPreferences("sync", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
        UpdateChecker.preferences(this).registerOnSharedPreferenceChangeListener(listener);
        // Registering before drawing means a change that lands after this read still triggers
        // another redraw.
        show();
    }

    @Override
    protected void onStop() {
        getSharedPreferences("sync", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener);
        UpdateChecker.preferences(this).unregisterOnSharedPreferenceChangeListener(listener);
        super.onStop();
    }

    private void show() {
        final WidgetData data = SnapshotStore.read(this);
        // A missing snapshot passes null to each formatter. With APY points 4.0 and 5.0, the third
        // line reads 4,50%.
        values.setText("TVL: " + ChartRenderer.money(data == null ? null : data.tvl)
                + "\nAPY: " + ChartRenderer.percent(data == null ? null : data.apy)
                + "\nСредний APY за 30 дней: "
                + ChartRenderer.percent(data == null ? null : data.averageApy30d()));
        final String message = SnapshotStore.error(this);
        error.setText(message);
        // After a clean sync SnapshotStore holds an empty string, so an empty message hides the
        // error line instead of showing a blank one.
        error.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        final UpdateInfo available = UpdateChecker.cached(this);
        update.setVisibility(available == null ? View.GONE : View.VISIBLE);
        if (available != null) {
            update.setText("Скачать версию " + available.versionName());
            // The lambda captures this call's manifest, so a later show() that finds another one
            // replaces both the listener and the link.
            update.setOnClickListener(view -> startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(available.apkUrl()))));
        }
    }
}
