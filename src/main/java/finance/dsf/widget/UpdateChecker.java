/*
 * Fetches an update manifest at most once per UpdateInfo.CHECK_INTERVAL and caches the validated
 * body in the "app_updates" preferences. checkIfDue starts perform on a single worker thread, and
 * perform stamps the attempt and downloads through download. cached later reads the stored body
 * back if it is still fresh and names a newer version this device can run. A static running flag
 * guarded by the class lock allows only one check at a time.
 */
package finance.dsf.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

final class UpdateChecker {
    static final String PREFERENCES = "app_updates";
    static final String CHECKED_AT = "checked_at";
    static final String ATTEMPTED_AT = "attempted_at";
    static final String MANIFEST = "manifest";
    static final String MANIFEST_URL = "https://updates.example/downloads/android/latest.json";

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final ScheduledExecutorService DEADLINES =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Read and written only while holding the UpdateChecker class lock, including the reset in the
     * worker.
     */
    private static boolean running;

    /**
     * Lets callers supply the connection instead of opening MANIFEST_URL.
     */
    interface ConnectionFactory { HttpsURLConnection open() throws Exception; }

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the cache is older than UpdateInfo.CACHE_LIFETIME, unparseable, or not
     * newer than the installed version for this SDK.
     */
    static UpdateInfo cached(SharedPreferences preferences, long now, int version, int sdk) {
        if (!UpdateInfo.fresh(now, preferences.getLong(CHECKED_AT, 0))) return null;
        try {
            UpdateInfo manifest = UpdateInfo.parse(preferences.getString(MANIFEST, ""));
            return manifest.available(version, sdk) ? manifest : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    static UpdateInfo cached(Context context) {
        return cached(preferences(context), System.currentTimeMillis(),
                BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT);
    }

    static void checkIfDue(Context context) {
        checkIfDue(preferences(context), System.currentTimeMillis(),
                () -> (HttpsURLConnection) new URL(MANIFEST_URL).openConnection());
    }

    static synchronized boolean checkIfDue(SharedPreferences preferences, long now,
                                           ConnectionFactory factory) {
        // A check already running, or one attempted within the interval, returns false without
        // starting work.
        if (running || !UpdateInfo.due(now, preferences.getLong(ATTEMPTED_AT, 0))) return false;
        running = true;
        WORKER.execute(() -> {
            try {
                perform(preferences, now, factory);
            } finally {
                synchronized (UpdateChecker.class) { running = false; }
            }
        });
        return true;
    }

    static void perform(SharedPreferences preferences, long now, ConnectionFactory factory) {
        // The attempt time is committed synchronously before downloading, so a failed download
        // still waits a full interval; if the commit fails, nothing is downloaded.
        if (!preferences.edit().putLong(ATTEMPTED_AT, now).commit()) return;
        try {
            String body = download(factory.open());
            // Parsing before storing keeps an invalid body out of the cache and leaves the
            // previous manifest in place.
            UpdateInfo.parse(body);
            // The same now is stored as CHECKED_AT, so cache age is measured from when the check
            // began.
            preferences.edit().putString(MANIFEST, body).putLong(CHECKED_AT, now).apply();
        } catch (Exception ignored) {
            // Download and validation failures are ignored.
        }
    }

    static String download(HttpsURLConnection connection) throws Exception {
        // The overall 20 s limit is enforced twice: the scheduled disconnect below unblocks a
        // connect or response wait, and the loop shortens each read timeout to the time left.
        final long deadline = SystemClock.elapsedRealtime() + 20_000L;
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        // Redirects are refused and compression turned off, so the response comes from
        // MANIFEST_URL and its length counts raw bytes.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty(
                "User-Agent", "Example-Analytics-Widget/" + BuildConfig.VERSION_NAME);
        ScheduledFuture<?> guard = DEADLINES.schedule(connection::disconnect, 20, TimeUnit.SECONDS);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IllegalStateException("Update HTTP error");
            }
            // The header check catches a declared oversize body early; an unknown length (-1)
            // passes and is limited by the loop.
            if (connection.getContentLengthLong() > 16_384) {
                throw new IllegalStateException("Manifest too large");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2_048];
                while (true) {
                    long remaining = deadline - SystemClock.elapsedRealtime();
                    if (remaining <= 0 || Thread.currentThread().isInterrupted()) {
                        throw new IllegalStateException("Update deadline");
                    }
                    // The cast is in range because the value is at most 8,000 ms; with 3 s left,
                    // the next read may block for 3 s only.
                    connection.setReadTimeout((int) Math.min(8_000, remaining));
                    int read = input.read(buffer);
                    if (read == -1) break;
                    // Exactly 16,384 bytes are accepted; with 2,048-byte reads, eight full reads
                    // reach the limit and any further byte throws.
                    if (output.size() + read > 16_384) {
                        throw new IllegalStateException("Manifest too large");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Cancels the pending disconnect so it cannot fire on a later connection's thread
            // time; disconnect here also runs on every error path.
            guard.cancel(false);
            connection.disconnect();
        }
    }
}
