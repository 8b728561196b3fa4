/*
 * What API 28 adds to a notification: an icon's package and an action's semantic action.
 */
package unnamed;

import android.app.Notification;
import android.graphics.drawable.Icon;

public final class NotificationApi28 {
    public static String getResPackage(Object icon) {
        return ((Icon) icon).getResPackage();
    }

    public static void configureAction(Notification.Action.Builder builder) {
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
    }
}
