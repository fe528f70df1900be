package ota.sample.game;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample plugin's Application. Its components note what happens to them in EVENTS, so the
 * examples can print it and the tests check it.
 */
public class SampleApplication extends Application {
    public static final List<String> EVENTS = new ArrayList<String>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        EVENTS.add("application attached");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EVENTS.add("application onCreate");
        sendBroadcast(new Intent("ota.sample.game.PING"));
    }

    /** The plugin's Application as the manifest names it: its lifecycle methods are all inherited. */
    public static class Inherited extends SampleApplication {
    }
}
