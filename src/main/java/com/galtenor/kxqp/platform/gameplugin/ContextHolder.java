package com.galtenor.kxqp.platform.gameplugin;

import android.content.Context;

/**
 * Its context field is final and set to null, so it is null in every instance.
 */
public final class ContextHolder {

    @SuppressWarnings("unused")
    private final Context context = null;

}
