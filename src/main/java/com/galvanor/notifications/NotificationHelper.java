package com.galvanor.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galvanor.analytics.UsageMonitor;
import com.galvanor.search.lib.R;
import com.galvanor.util.WPLog;

/**
 * Static helpers that post status-bar notifications; every overload ends in the tag-aware one.
 */
public class NotificationHelper {
	private static final String TAG = "NotificationHelper";

    /**
     * Sends an android notification; the specified intent will be started when the notification is clicked.
     *
     * @param context  - android context
     * @param intent  - intent that will be started when the notification is clicked.
     * @param tickerText  - text that will be shown in the status bar for a few seconds
     * @param notificationTitle  - the title that will be shown in the entry in the notifications drop-down
     * @param notificationText  - the 2nd line of text for the entry in the notifications drop-down
     * @param notificationId  - the notification ID. Notifications with the same ID will replace one another.
     */
	public static void sendNotificationForIntent(Context context,
                                                 Intent intent,
                                                 String tickerText,
                                                 String notificationTitle,
                                                 String notificationText,
                                                 int notificationId)
	{
        // Uses the default R.drawable.ic_status_bar icon and no tag.
        sendNotificationForIntent(context, intent, tickerText, notificationTitle, notificationText, notificationId, R.drawable.ic_status_bar);
	}

    /**
     * The same as the above, except the status bar icon can be customized
     */
    public static void sendNotificationForIntent(Context context,
                                                 Intent intent,
                                                 String tickerText,
                                                 String notificationTitle,
                                                 String notificationText,
                                                 int notificationId,
                                                 int iconResourceId)
    {
        sendNotificationForIntent(context, intent, tickerText, notificationTitle, notificationText, notificationId, null, iconResourceId);
    }

    /**
     * Like the above, except if a String tag is set, it is used in the {@link NotificationManager#notify} call.
     */
    public static void sendNotificationForIntent(Context context,
                                                 Intent intent,
                                                 String tickerText,
                                                 String notificationTitle,
                                                 String notificationText,
                                                 int notificationId,
                                                 String tag,
                                                 int iconResourceId)
    {
        UsageMonitor.registerUsage(context, 16);

		WPLog.d(TAG, "Sending notification for an intent: ticker="+tickerText+" title=" + notificationTitle + "text=" + notificationText);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification's id is the request code, so each notification keeps its own intent
        // and extras; FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = new Notification(iconResourceId, tickerText, System.currentTimeMillis());
		// OR-ed in so that existing flags are kept; auto-cancel removes the entry once the user
		// taps it.
		notif.flags = notif.flags| Notification.FLAG_AUTO_CANCEL;
        notif.setLatestEventInfo(context, notificationTitle, notificationText, contentIntent);

        // With a null tag the id alone identifies the notification. With a tag, the tag and id
        // together identify it, so equal ids under different tags don't replace each other.
        if(tag == null) {
		    nm.notify(notificationId, notif);
        }
        else {
            nm.notify(tag, notificationId, notif);
        }
	}
	
	/**
	 * Builds an explicit intent for classValue and posts it with the default icon and no tag.
	 */
	public static void sendNotificationForClass(Context context, 
			Class<?> classValue,
			String tickerText,
			String notificationTitle,
            String notificationText,
			int notificationId)
	{
        UsageMonitor.registerUsage(context, 16);
        Intent intent = new Intent(context, classValue);
        sendNotificationForIntent(context, intent, tickerText, notificationTitle, notificationText, notificationId);
    }
}
