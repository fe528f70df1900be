/*
 * Logs each broadcast to SampleApplication.EVENTS as the runtime simple name and the action, for
 * example "Idle ota.sample.game.PING".
 */
package ota.sample.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SampleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SampleApplication.EVENTS.add(getClass().getSimpleName() + " " + intent.getAction());
    }

    public static class Idle extends SampleReceiver {
    }
}
