/*
 * Keeps the widget snapshot current through two JobScheduler jobs: a persisted periodic job about
 * every 30 minutes while widgets exist, and an optional immediate one-off job. Each start records
 * a Run keyed by job id and downloads on a shared single-thread executor. The result is posted
 * back to the main looper, where finish stores it, redraws the widgets and reports to the
 * scheduler. onStopJob and onDestroy cancel pending Runs by removing them from the map, so a late
 * finish for a removed Run does nothing.
 */
package finance.dsf.widget;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RefreshJob extends JobService {
    /**
     * Job ids; PERIODIC and ONCE are separate ids so that scheduling one never replaces the other.
     */
    static final int PERIODIC = 4101;
    static final int ONCE = 4102;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Per-start state filled by the worker thread and read by finish on the main thread after the
     * post.
     */
    private static final class Run {
        final JobParameters params;
        AnalyticsRepository.Downloaded downloaded;
        String error;
        Future<?> future;
        Run(JobParameters params) { this.params = params; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Only touched from the main thread: JobService callbacks run there and finish is posted
     * there.
     */
    private final Map<Integer, Run> work = new HashMap<>();

    public static void schedule(Context context, boolean eager) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        ComponentName component = new ComponentName(context, RefreshJob.class);

        JobInfo periodic = scheduler.getPendingJob(PERIODIC);
        // The periodic job is only needed while at least one widget exists; it is rebuilt when
        // missing or when its pending backoff differs from the 60 s used below.
        if (AnalyticsWidget.ids(context).length > 0
                && (periodic == null || periodic.getInitialBackoffMillis() != 60_000L)) {
            scheduler.schedule(new JobInfo.Builder(PERIODIC, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(30 * 60_000L, 5 * 60_000L).setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true).build());
        }
        JobInfo once = scheduler.getPendingJob(ONCE);
        // A pending ONCE job is kept unless it is not persisted, in which case it is replaced by a
        // persisted one.
        if (eager && (once == null || !once.isPersisted())) {
            scheduler.schedule(new JobInfo.Builder(ONCE, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(0).setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true).build());
        }
    }

    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC);
        scheduler.cancel(ONCE);
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        Run run = new Run(parameters);
        work.put(parameters.getJobId(), run);
        run.future = EXECUTOR.submit(() -> {
            try {
                WidgetData current = SnapshotStore.read(this);
                // Downloads only when the stored snapshot is unreadable, lacks tvl or apy, has a
                // stored error, or is older than 60 s; for example, a snapshot generated 90 s ago
                // is fetched again.
                if (current == null || current.tvl == null || current.apy == null
                        || !SnapshotStore.error(this).isEmpty()
                        || System.currentTimeMillis() - current.generatedAt > 60_000L) {
                    run.downloaded = AnalyticsRepository.fetch(getApplicationContext());
                }
            } catch (Exception error) {
                // An interrupt comes from onStopJob or onDestroy cancelling the future, so that
                // failure is not recorded as an error.
                if (!Thread.currentThread().isInterrupted()) {
                    String message = error.getMessage();
                    run.error = message != null ? message : "Не удалось обновить данные";
                }
            } finally {
                // Posted in finally so that finish runs for success, failure and skipped downloads
                // alike.
                main.post(() -> finish(run));
            }
        });
        return true;
    }

    private void finish(Run run) {
        // Skips a Run that was stopped, or replaced by a newer start with the same job id.
        if (work.get(run.params.getJobId()) != run) return;
        work.remove(run.params.getJobId());
        try {
            if (run.downloaded != null) {
                SnapshotStore.save(this, run.downloaded.json());
                // The download's own error value is stored too, replacing any earlier error.
                SnapshotStore.error(this, run.downloaded.error());
            } else if (run.error != null) SnapshotStore.error(this, run.error);
        } catch (Exception ignored) {
            SnapshotStore.error(this, "Не удалось сохранить данные");
        }
        WidgetData snapshot = SnapshotStore.read(this);
        // Success is judged from what is stored afterwards, not from whether this run downloaded.
        boolean success = snapshot != null && snapshot.tvl != null && snapshot.apy != null
                && SnapshotStore.error(this).isEmpty();
        AnalyticsWidget.updateAll(getApplicationContext(), true);
        // Asks the scheduler to retry with the backoff above only when the stored data is still
        // incomplete or in error and a widget still needs it.
        jobFinished(run.params, !success && AnalyticsWidget.ids(this).length > 0);
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        Run run = work.remove(parameters.getJobId());
        if (run != null) run.future.cancel(true);
        // Returning true reschedules the stopped job, which is only wanted while widgets exist.
        return AnalyticsWidget.ids(this).length > 0;
    }

    @Override public void onDestroy() {
        for (Run run : work.values()) run.future.cancel(true);
        work.clear();
        super.onDestroy();
    }
}
