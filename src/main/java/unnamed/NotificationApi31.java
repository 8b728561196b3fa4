/*
 * What API 31 adds to an action: whether it needs the device unlocked; this one does not.
 */
package unnamed;

import android.app.Notification;

public final class NotificationApi31 {
    public static void configureAction(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }
}
