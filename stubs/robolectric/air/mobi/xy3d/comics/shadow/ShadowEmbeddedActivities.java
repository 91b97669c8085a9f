// Host fix: Robolectric cannot start an embedded activity through ActivityThread (a TabHost tab whose content is an Intent); this starts it with Robolectric and hands back its window.
package air.mobi.xy3d.comics.shadow;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(LocalActivityManager.class)
public class ShadowEmbeddedActivities {
    private final Map<String, Activity> started = new HashMap<String, Activity>();

    /** Like the framework: one activity per id, created and resumed, its window not added to the screen. */
    @Implementation
    protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
        Activity activity = started.get(id);
        if (activity == null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName(), true,
                    ShadowEmbeddedActivities.class.getClassLoader()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume().get();
            started.put(id, activity);
        }
        return activity.getWindow();
    }
}
