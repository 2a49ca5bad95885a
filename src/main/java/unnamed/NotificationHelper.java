/*
 * Holds the system notification manager, looked up from a context by the "notification" service
 * name.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;

import java.util.HashSet;

public final class NotificationHelper {
    public final NotificationManager notificationManager;

    static {
        new HashSet();
    }

    public NotificationHelper(Context context) {
        // The string is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager) context.getSystemService("notification");
    }
}
