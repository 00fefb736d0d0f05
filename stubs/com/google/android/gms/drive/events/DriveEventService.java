// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive.events;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Play services would start the service declared for the HANDLE_EVENT action; here the running
 * instance gets each event on a worker thread, and events with no running service are dropped.
 */
public abstract class DriveEventService extends Service {
    private static volatile DriveEventService running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCompletion(CompletionEvent event) {
    }

    public void onChange(ChangeEvent event) {
    }

    /** Hands a completion or change event to the running service. */
    public static void deliver(final Object event) {
        final DriveEventService service = running;
        if (service != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (event instanceof CompletionEvent) {
                        service.onCompletion((CompletionEvent) event);
                    } else {
                        service.onChange((ChangeEvent) event);
                    }
                }
            }, "drive-events").start();
        }
    }
}
