/*
 * Records each creation in SampleApplication.EVENTS under the runtime class's simple name, so the
 * four empty nested subclasses log "Translucent onCreate", "Top onCreate" and so on.
 */
package ota.sample.game;

import android.app.Activity;
import android.os.Bundle;

public class SampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SampleApplication.EVENTS.add(getClass().getSimpleName() + " onCreate");
    }

    public static class Translucent extends SampleActivity {
    }

    public static class Top extends SampleActivity {
    }

    public static class Task extends SampleActivity {
    }

    public static class Instance extends SampleActivity {
    }
}
