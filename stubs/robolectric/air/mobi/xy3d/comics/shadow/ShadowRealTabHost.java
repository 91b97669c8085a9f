// Host fix: Robolectric's own TabHost shadow fakes the tabs (no tab widget, no current tab view); this empty shadow lets the real framework TabHost run.
package air.mobi.xy3d.comics.shadow;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /** The same for the tab specs, whose Robolectric shadow keeps the indicator and content to itself. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
