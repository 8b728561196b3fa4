/*
 * What API 36 adds to a notification: a request to be promoted, not made here. The setter is
 * called by reflection, since the SDK this builds against predates it.
 */
package unnamed;

import android.app.Notification;

public final class NotificationApi36 {
    public static void configureBuilder(Notification.Builder builder) {
        try {
            Notification.Builder.class.getMethod("setRequestPromotedOngoing", boolean.class).invoke(builder, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
