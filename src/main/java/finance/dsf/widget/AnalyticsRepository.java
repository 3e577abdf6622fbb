/*
 * Fetches the yield chart and the TVL data over HTTPS, then hands both raw JSON bodies, together
 * with the last stored snapshot and the current time, to MarketHistory.snapshot. Each download is
 * tried on its own. A failure becomes a prefixed line of error text instead of aborting the fetch.
 * The exception is a thread interrupt, which is rethrown so that a cancelled refresh stops. The
 * result pairs the JSON from MarketHistory with all collected error lines.
 */
package finance.dsf.widget;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

final class AnalyticsRepository {
    /**
     * Cap of 16 MiB (16,777,216 bytes) on a response body, counted after any gzip decompression.
     */
    static final int MAX_RESPONSE = 16 * 1024 * 1024;
    static final String SITE = "https://acme-site.example";
    static final String TVL = "https://watchdog.acme.example/proxy/apy";
    static final String LLAMA = "https://yields.llama.fi/chart/774082cb-0775-4718-bac0-fde0165c8f9c";

    static Downloaded fetch(Context context) throws Exception {
        // The previous snapshot is read before any network work. A download that fails leaves its
        // body null when it is passed on.
        WidgetData previous = SnapshotStore.read(context);
        List<String> errors = new ArrayList<>();
        String llamaJson = null;
        try {
            llamaJson = download(LLAMA, false);
        } catch (Exception exception) {
            // An interrupt is rethrown rather than recorded, so a cancelled job does not go on to
            // the next request.
            if (Thread.currentThread().isInterrupted()) throw exception;
            errors.add("APY: " + message(exception));
        }
        String tvlJson = null;
        try {
            tvlJson = download(TVL, true);
        } catch (Exception exception) {
            if (Thread.currentThread().isInterrupted()) throw exception;
            errors.add("TVL: " + message(exception));
        }
        MarketHistory.Result updated = MarketHistory.snapshot(
                tvlJson,
                llamaJson,
                previous,
                System.currentTimeMillis()
        );
        errors.addAll(updated.errors());
        // Checked again after MarketHistory.snapshot, so an interrupt that arrives late still
        // aborts instead of returning a result.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        // With no errors, the joined text is the empty string, not null.
        return new Downloaded(updated.json(), String.join("\n", errors));
    }

    /**
     * Only when dsfApi is true are the Origin and Referer headers sent. The flag also picks the
     * label used in the HTTP error message.
     */
    static String download(String address, boolean dsfApi) throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(25_000);
            // Redirects are not followed, so a 3xx status fails the 200 check below and is
            // reported as an error.
            connection.setInstanceFollowRedirects(false);
            if (dsfApi) {
                connection.setRequestProperty("Origin", SITE);
                connection.setRequestProperty("Referer", SITE + "/");
            }
            connection.setRequestProperty(
                    "User-Agent",
                    "Acme-Widget/0.3 (Android; first-party read-only client)"
            );
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IllegalStateException(
                        (dsfApi ? "Acme API" : "DeFiLlama") + ": HTTP " + status
                );
            }
            InputStream input = connection.getInputStream();
            // Gzip is unwrapped only when the server declares that encoding, so the size limit
            // applies to the inflated bytes.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                input = new GZIPInputStream(input);
            }
            try (InputStream source = input;
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    // Checked on every chunk, so a slow download can be cancelled between reads.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // Refuse responses larger than MAX_RESPONSE bytes.
                    if (output.size() + read > MAX_RESPONSE) {
                        // Example: with 16,770,000 bytes buffered, another 16,384-byte read gives
                        // 16,786,384, which is over the cap, so it throws before writing.
                        throw new IllegalStateException("Ответ API слишком большой");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on every path, including HTTP errors, the size limit and interruption.
            connection.disconnect();
        }
    }

    private static String message(Exception exception) {
        String message = exception.getMessage();
        // A null exception message is replaced by a fixed fallback text, so the error line is
        // never the word null.
        return message == null ? "Нет соединения" : message;
    }

    record Downloaded(String json, String error) { }
}
