/*
 * The start: plays the home screen and the job scheduler under Robolectric, and nothing more.
 * It serves the data of stubs/home-screen.json (or of the file named by -Dhomescreen.input)
 * through StubServers, places one widget, runs each job that the app scheduled until the app
 * finishes it, saves the widget as target/widget.png, taps it, and saves the MainActivity that
 * opens as target/main.png. Run it with `mvn test -Dtest=HomeScreen`.
 */
package finance.dsf.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {
    /** The DeFiLlama pool that the app asks for. */
    static final String POOL =
            AnalyticsRepository.LLAMA.substring(AnalyticsRepository.LLAMA.lastIndexOf('/') + 1);

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject input = new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("homescreen.input", "stubs/home-screen.json"))),
                StandardCharsets.UTF_8));
        JSONArray values = input.getJSONArray("apy");
        List<Double> apy = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) apy.add(values.getDouble(i));
        JSONObject manifest = input.optJSONObject("manifest");
        try (StubServers servers = new StubServers(POOL, apy, input.getDouble("tvl"),
                manifest == null ? null : manifest.toString())) {
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            int id = widgets.createWidgets(AnalyticsWidget.class, R.layout.widget, 1)[0];
            for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
                runJob(job.getId());
            }
            View widget = widgets.getViewFor(id);
            save(widget, 300, 220, "target/widget.png");
            System.out.println("Widget: " + widget.getContentDescription());
            System.out.println("Error: " + SnapshotStore.error(app));

            widget.performClick();
            Intent tap = shadowOf(app).getNextStartedActivity();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
            // The update check runs on its own thread; the screen shows its manifest when it lands.
            long deadline = System.currentTimeMillis() + 20_000;
            while (manifest != null && System.currentTimeMillis() < deadline
                    && !UpdateChecker.preferences(app).contains(UpdateChecker.CHECKED_AT)) {
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            save(screen, 360, 640, "target/main.png");
            TextView update = activity.findViewById(R.id.main_update);
            System.out.println("Screen: "
                    + ((TextView) activity.findViewById(R.id.main_values)).getText()
                    + "\nScreen error: "
                    + ((TextView) activity.findViewById(R.id.main_error)).getText()
                    + "\nUpdate button: " + (update.getVisibility() == View.VISIBLE
                    ? update.getText() : "hidden"));
        }
    }

    /** Starts the job as the scheduler would and waits until the app finishes it. */
    static RefreshJob runJob(int id) throws InterruptedException {
        RefreshJob service = Robolectric.setupService(RefreshJob.class);
        service.onStartJob(new JobParameters(
                null, null, id, null, null, null, 0, false, false, false, null, null, null));
        long deadline = System.currentTimeMillis() + 60_000;
        while (!shadowOf(service).getIsJobFinished()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("job " + id);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    private static void save(View view, int width, int height, String path) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
