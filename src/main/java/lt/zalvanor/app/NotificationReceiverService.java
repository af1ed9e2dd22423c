/*
 * Receives posted and removed notifications without acting on them, passing each to the base class
 * and printing any AbstractMethodError from that call instead of letting it crash the service.
 */
package lt.zalvanor.app;

import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;

/**
 * API 18 is the first level that has the notification listener service.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationReceiverService extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            super.onNotificationPosted(sbn);
        } catch (AbstractMethodError abstractMethodEx) {
            abstractMethodEx.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            super.onNotificationRemoved(sbn);
        } catch (AbstractMethodError abstractMethodEx) {
            abstractMethodEx.printStackTrace();
        }
    }

}
