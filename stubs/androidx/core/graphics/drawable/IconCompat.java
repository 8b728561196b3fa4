/*
 * Stand-in for androidx.core's IconCompat (an AAR that no reachable registry serves): the fields
 * and members that GlanVpnService.buildNotification reads.
 */
package androidx.core.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;

public final class IconCompat {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
    /** -1 a platform Icon, 1 bitmap, 2 resource, 3 data, 4 URI, 5 adaptive bitmap, 6 adaptive URI. */
    public int mType = -1;
    public Object mObj1;
    public String mString1;
    public int mInt1;
    public int mInt2;
    public ColorStateList mTintList;
    public PorterDuff.Mode mTintMode = DEFAULT_TINT_MODE;

    /** The URI of a URI icon (types 4 and 6), held as text in mObj1. */
    public Uri getUri() {
        return Uri.parse((String) mObj1);
    }

    /** The resource id of a resource icon (type 2). */
    public int getResId() {
        return mInt1;
    }
}
