/*
 * Records every lifecycle callback in SampleApplication.EVENTS through note, keyed by the runtime
 * simple name, so the five empty subclasses Two to Six can be told apart.
 */
package ota.sample.game;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class SampleService extends Service {
    private void note(String event, Intent intent) {
        // The action is appended only when an Intent is given, for example "Two onStartCommand"
        // followed by a space and the Intent's action; a null action appends "null".
        SampleApplication.EVENTS.add(getClass().getSimpleName() + " " + event
                + (intent == null ? "" : " " + intent.getAction()));
    }

    @Override
    public void onCreate() {
        note("onCreate", null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        note("onStartCommand", intent);
        // Not sticky: the system does not restart the service with a null Intent after its process
        // dies.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        note("onBind", intent);
        // A plain Binder with no methods, returned so that binding succeeds.
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        note("onUnbind", intent);
        // Returning true asks for onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        note("onRebind", intent);
    }

    @Override
    public void onDestroy() {
        note("onDestroy", null);
    }

    public static class Two extends SampleService {
    }

    public static class Three extends SampleService {
    }

    public static class Four extends SampleService {
    }

    public static class Five extends SampleService {
    }

    public static class Six extends SampleService {
    }
}
