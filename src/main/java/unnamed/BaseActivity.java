/*
 * The base of the app's activities.
 */
package unnamed;

import android.app.Activity;

public abstract class BaseActivity extends Activity {
}
