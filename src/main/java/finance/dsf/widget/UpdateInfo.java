/*
 * Describes one update manifest: parse reads the JSON strictly, validated checks the values, and
 * available, due and fresh decide whether an update applies and when to check again. Any invalid
 * input throws instead of returning a partial result.
 */
package finance.dsf.widget;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

record UpdateInfo(int versionCode, String versionName, int minSdk, String apkUrl, String sha256) {
    static final long CHECK_INTERVAL = 24L * 60L * 60_000L;
    static final long CACHE_LIFETIME = 7L * 24L * 60L * 60_000L;

    static UpdateInfo parse(String json) throws Exception {
        Map<String, String> fields = new HashMap<>();
        Set<String> seen = new HashSet<>();
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setLenient(false);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (!seen.add(name)) throw new IllegalArgumentException("Duplicate field");
                // Known fields are type-checked; unknown fields are skipped, and any name
                // appearing twice rejects the whole manifest.
                boolean integer = name.equals("schemaVersion") || name.equals("versionCode")
                        || name.equals("minSdk");
                boolean string = name.equals("applicationId") || name.equals("versionName")
                        || name.equals("apkUrl") || name.equals("sha256");
                if (!integer && !string) reader.skipValue();
                else if (reader.peek() != (integer ? JsonToken.NUMBER : JsonToken.STRING)) {
                    throw new IllegalArgumentException(name);
                } else fields.put(name, reader.nextString());
            }
            reader.endObject();
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("Trailing data");
        }
        // Only schema 1 manifests naming this application id are accepted.
        if (integer(fields, "schemaVersion") != 1
                || !"finance.dsf.widget".equals(fields.get("applicationId"))) {
            throw new IllegalArgumentException("Unsupported update manifest");
        }
        return validated(integer(fields, "versionCode"), fields.get("versionName"),
                integer(fields, "minSdk"), fields.get("apkUrl"), fields.get("sha256"));
    }

    static UpdateInfo validated(int versionCode, String versionName, int minSdk, String apkUrl,
                                String sha256) {
        // versionName takes two to four dot-separated groups of one to five digits, and apkUrl
        // must equal the fixed download prefix plus that name and ".apk", so versionName 2.1
        // allows only a URL ending "Example-Widget-2.1.apk".
        if (versionCode <= 0 || minSdk < 26 || minSdk > 1_000 || versionName == null
                || !versionName.matches("[0-9]{1,5}(\\.[0-9]{1,5}){1,3}")
                || !("https://updates.example/downloads/Example-Widget-"
                + versionName + ".apk").equals(apkUrl)
                || sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException("Invalid update manifest");
        }
        return new UpdateInfo(versionCode, versionName, minSdk, apkUrl, sha256);
    }

    boolean available(int installedCode, int deviceSdk) {
        return versionCode > installedCode && minSdk <= deviceSdk;
    }

    static boolean due(long now, long attemptedAt) {
        // Due when never attempted, when the clock has moved back before the last attempt, or
        // after 24 hours.
        return attemptedAt <= 0 || now < attemptedAt || now - attemptedAt >= CHECK_INTERVAL;
    }

    static boolean fresh(long now, long checkedAt) {
        // Fresh only within 7 days after the check, and never when checkedAt lies in the future.
        return checkedAt > 0 && now >= checkedAt && now - checkedAt < CACHE_LIFETIME;
    }

    private static int integer(Map<String, String> fields, String name) {
        String value = fields.get(name);
        // Accepts one to ten digits without a leading zero; a ten-digit value above
        // Integer.MAX_VALUE makes parseInt throw NumberFormatException, itself an
        // IllegalArgumentException.
        if (value == null || !value.matches("[1-9][0-9]{0,9}")) {
            throw new IllegalArgumentException(name);
        }
        return Integer.parseInt(value);
    }
}
