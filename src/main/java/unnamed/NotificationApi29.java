/*
 * What API 29 adds to a notification: contextual actions and bubbles, both left off here.
 */
package unnamed;

import android.app.Notification;

public final class NotificationApi29 {
    public static void configureAction(Notification.Action.Builder builder) {
        builder.setContextual(false);
    }

    public static void configureBuilder(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static void configureBuilderExtras(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
