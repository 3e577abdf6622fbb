/*
 * Stand-in for the three outside servers that the app calls, which can't be reached here:
 * DeFiLlama's pool chart (yields.llama.fi), the project's TVL API (watchdog.acme.example) and the
 * update manifest host (updates.example). One MockWebServer on loopback plays all three as an
 * https proxy: the JVM's https.proxyHost / https.proxyPort send the app's unchanged addresses to
 * it, and the default SSL socket factory trusts its certificate for those host names.
 */
package finance.dsf.widget;

import java.io.IOException;
import java.net.InetAddress;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubServers implements AutoCloseable {
    /** The only origin that the TVL API answers. */
    static final String SITE = "https://acme-site.example";

    private final MockWebServer server = new MockWebServer();

    /**
     * Serves the chart of {@code pool} with one entry a day for {@code dailyApy}, the last one
     * today, the given TVL, and {@code manifest} (none when null).
     */
    StubServers(String pool, List<Double> dailyApy, double tvl, String manifest)
            throws Exception {
        String chart = chart(dailyApy);
        String tvlBody = new JSONObject().put("tvl", tvl).toString();
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("yields.llama.fi")
                .addSubjectAlternativeName("watchdog.acme.example")
                .addSubjectAlternativeName("updates.example")
                .build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            // Every connection opens with CONNECT, after which the tunnel turns into TLS.
            @Override public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) return peek();
                String address = request.getHeader("Host") + request.getPath();
                String body;
                if (address.equals("yields.llama.fi/chart/" + pool)) {
                    body = chart;
                } else if (address.equals("watchdog.acme.example/proxy/apy")) {
                    if (!SITE.equals(request.getHeader("Origin"))) {
                        return new MockResponse().setResponseCode(403);
                    }
                    body = tvlBody;
                } else if (address.equals("updates.example/downloads/android/latest.json")
                        && manifest != null) {
                    body = manifest;
                } else {
                    return new MockResponse().setResponseCode(404);
                }
                String encoding = request.getHeader("Accept-Encoding");
                if (encoding == null || !encoding.contains("gzip")) {
                    return new MockResponse().setBody(body);
                }
                Buffer zipped = new Buffer();
                try (BufferedSink sink = Okio.buffer(new GzipSink(zipped))) {
                    sink.writeUtf8(body);
                } catch (IOException error) {
                    throw new IllegalStateException(error);
                }
                return new MockResponse().setHeader("Content-Encoding", "gzip").setBody(zipped);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    /** DeFiLlama's answer: each value stamped 00:00 UTC of its day, the last one today. */
    private static String chart(List<Double> dailyApy) throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        JSONArray data = new JSONArray();
        for (int i = 0; i < dailyApy.size(); i++) {
            data.put(new JSONObject()
                    .put("timestamp", today.minusDays(dailyApy.size() - 1 - i)
                            .atStartOfDay().toInstant(ZoneOffset.UTC).toString())
                    .put("apy", dailyApy.get(i)));
        }
        return new JSONObject().put("status", "success").put("data", data).toString();
    }

    @Override public void close() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.shutdown();
    }
}
