package uk.org.nortevel.chorus;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are created before any service or job can post to them.
        Notifications.createChannels(this);

        // Keep the periodic mailbox check scheduled while a mailbox is registered.
        if (Store.mailbox(this) != null) {
            MailboxJob.schedule(this);
        }
    }
}
