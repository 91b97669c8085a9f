/*
 * Empty Activity with no behaviour beyond the Android base class.
 */
package air.mobi.xy3d.comics.create2;

import android.app.Activity;

public class DummyActivity extends Activity {
}
