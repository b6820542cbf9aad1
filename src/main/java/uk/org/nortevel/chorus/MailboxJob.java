package uk.org.nortevel.chorus;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Periodic job that collects the mailbox and checks for updates, every
 * fifteen minutes while a network is available.
 */
public class MailboxJob extends JobService {

    private static final int JOB_ID = 1;

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;

        // An already scheduled job is left as it is.
        if (scheduler.getPendingJob(JOB_ID) != null) return;

        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, MailboxJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60 * 1000)
            .setPersisted(true)
            .build());
    }

    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The work runs off the main thread; returning true keeps the job open until jobFinished.
        new Thread(() -> {
            try {
                // Zero wait: take what is there without long-polling.
                Mailbox.collect(this, 0);
            } catch (Exception ignored) {
                // The next run tries again.
            }
            // Runs even when the mailbox collection failed.
            Updater.checkInBackground(this);
            // false: no retry is asked for; the periodic schedule carries on.
            jobFinished(params, false);
        }, "chorus-mailbox").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks for a retry; the worker thread is not stopped here.
        return true;
    }
}
