package com.galtenor.kxqp.platform.gameplugin;

import android.content.Context;
import android.util.Log;

import com.galtenor.kxqp.platform.gameplugin.utils.ActivityComponent;
import com.galtenor.kxqp.platform.gameplugin.utils.PackageParser;

import java.util.ArrayList;
import java.util.HashMap;

public final class ReceiverRegistry {

    final HashMap receiverIntents = new HashMap();

    final Context context;

    ArrayList receivers;

    public ReceiverRegistry(Context c) {
        context = c;
    }

    /**
     * The list is kept by reference, not copied. A receiver with null intents is skipped silently,
     * and one with an empty list is logged and skipped.
     */
    public final void registerReceivers(ArrayList receivers) {
        this.receivers = receivers;
        int count = this.receivers.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                final ActivityComponent info = (ActivityComponent) this.receivers.get(i);
                if (info.intents != null) {
                    // One proxy per receiver is registered once for each of its filters, so every
                    // filter delivers to the same proxy and the same target instance.
                    ReceiverProxy proxy = new ReceiverProxy(info.className);
                    if (info.intents.size() == 0) {
                        Log.w("ReceiverDispatcher", "register: i = " + i 
                                + ", no intents found ! skip receiver " + proxy);
                    } else {
                        ArrayList al = new ArrayList();
                        for (int j = 0; j < info.intents.size(); j++) {
                            PackageParser.ActivityIntentInfo intent = ((PackageParser.ActivityIntentInfo) info.intents
                                    .get(j));
                            al.add(intent);
                            context.registerReceiver(proxy, intent);
                        }
                        receiverIntents.put(proxy, al);
                    }
                }
            }
        }
    }
}
