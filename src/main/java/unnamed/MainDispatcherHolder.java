/*
 * The dispatcher for UI work: each block is posted to the Android main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class MainDispatcherHolder {
    public static final BaseDispatcher DISPATCHER = new BaseDispatcher(block -> new Handler(Looper.getMainLooper()).post(block));
}
