/*
 * Persists the widget snapshot JSON in an AtomicFile under the app's files directory and keeps the
 * last sync error in the "sync" preferences. An empty error string means no error.
 */
package finance.dsf.widget;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

final class SnapshotStore {
    static final String UPDATED = "snapshot_updated";

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "snapshot.json"));
    }

    /**
     * Any read or parse failure, including a missing file, is reported as null.
     */
    static WidgetData read(Context context) {
        try {
            return WidgetData.parse(new String(file(context).readFully(), StandardCharsets.UTF_8));
        } catch (Exception error) {
            return null;
        }
    }

    static void save(Context context, String json) throws Exception {
        // Parses first so invalid JSON throws before the old file is touched.
        WidgetData.parse(json);
        AtomicFile output = file(context);
        FileOutputStream stream = null;
        try {
            stream = output.startWrite();
            stream.write(json.getBytes(StandardCharsets.UTF_8));
            output.finishWrite(stream);
        } catch (Exception error) {
            // failWrite discards the partial write so the previous snapshot stays readable.
            if (stream != null) output.failWrite(stream);
            throw error;
        }
        // Stamped only after a successful write; System.nanoTime is not a wall-clock time, so the
        // value only tells that a save happened.
        context.getSharedPreferences("sync", Context.MODE_PRIVATE)
                .edit().putLong(UPDATED, System.nanoTime()).apply();
    }

    static void error(Context context, String message) {
        context.getSharedPreferences("sync", Context.MODE_PRIVATE)
                .edit().putString("error", message).apply();
    }

    static String error(Context context) {
        return context.getSharedPreferences("sync", Context.MODE_PRIVATE).getString("error", "");
    }
}
