/*
 * Checks UpdateChecker against the stubbed manifest host. A newer valid manifest is fetched on a
 * background thread, cached and offered. An invalid one leaves both the cache and the last success
 * time unchanged, and any attempt blocks another check for a day.
 */
package finance.dsf.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * Opens the real MANIFEST_URL, which the StubServers proxy answers.
     */
    private static final UpdateChecker.ConnectionFactory MANIFEST =
            () -> (HttpsURLConnection) new URL(UpdateChecker.MANIFEST_URL).openConnection();

    /**
     * The apkUrl embeds versionName, and sha256 is 64 hex characters.
     */
    static String manifest(int versionCode, String versionName) {
        return "{\"schemaVersion\":1,\"applicationId\":\"finance.dsf.widget\",\"versionCode\":"
                + versionCode + ",\"versionName\":\"" + versionName + "\",\"minSdk\":26,"
                + "\"apkUrl\":\"https://updates.example/downloads/Example-Widget-" + versionName
                + ".apk\",\"sha256\":\"" + "ab".repeat(32) + "\"}";
    }

    @Test
    public void newerManifestIsCachedAndOfferedInvalidOneIsNotAndChecksWaitADay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = UpdateChecker.preferences(app);
        long now = System.currentTimeMillis();
        try (StubServers servers = new StubServers("pool", List.of(), 0, manifest(13, "0.4.0"))) {
            // True means a check was started. It runs on its own thread, so the loop polls up to
            // 20 seconds for CHECKED_AT to be written.
            assertTrue(UpdateChecker.checkIfDue(preferences, now, MANIFEST));
            long deadline = now + 20_000;
            while (!preferences.contains(UpdateChecker.CHECKED_AT)
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals("0.4.0", UpdateChecker.cached(app).versionName());
        }
        long later = now + 2 * MarketHistoryTest.DAY;
        // Only the file name in apkUrl changes, and that alone makes the manifest invalid.
        String invalid = manifest(14, "0.5.0").replace("Example-Widget", "Other-Widget");
        try (StubServers servers = new StubServers("pool", List.of(), 0, invalid)) {
            // Records an attempt at later, which the next assertion relies on.
            UpdateChecker.perform(preferences, later, MANIFEST);
            // The attempt above was less than a day ago.
            assertFalse(UpdateChecker.checkIfDue(preferences, later + 3_600_000L, MANIFEST));
        }
        // The rejected manifest did not move CHECKED_AT, which still holds the first success.
        assertEquals(now, preferences.getLong(UpdateChecker.CHECKED_AT, 0));
        // The earlier manifest is still the one cached.
        assertEquals("0.4.0", UpdateChecker.cached(preferences, later, 12, 35).versionName());
    }
}
