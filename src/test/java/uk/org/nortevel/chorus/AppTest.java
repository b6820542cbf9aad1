/*
 * Checks App startup: the seven notification channels exist, and job 1 is scheduled only after a
 * mailbox is stored and onCreate runs again.
 */
package uk.org.nortevel.chorus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.job.JobScheduler;

import org.junit.Test;

public class AppTest extends ChorusTest {

    @Test
    public void startCreatesChannelsAndSchedulesTheJobOnlyWithAMailbox() {
        assertEquals(7, nm.getNotificationChannels().size());
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNull(jobs.getPendingJob(1));
        Store.setMailbox(app, "m1", 1);
        ((App) app).onCreate();
        assertNotNull(jobs.getPendingJob(1));
    }
}
