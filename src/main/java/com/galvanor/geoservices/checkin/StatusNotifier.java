package com.galvanor.geoservices.checkin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galvanor.util.WPLog;

public class StatusNotifier {

	public final static String TAG = "StatusNotifier";
	private Context mContext = null;
	/**
	 * The static counter is the notification ID. IDs cycle through 0 to 5, so a seventh
	 * notification replaces the first one still shown.
	 */
	private static int mNotificationCounter = 0;
	private static int mMaxNotificationCount = 6;

	public StatusNotifier(Context c){
		mContext = c;
	}
	
	public void sendStatusBarNotification(DeferredCheckin dc)
	{
		WPLog.d(TAG, "Executing sendStatusBarNotification - for DeferredCheckin = " + dc.toContentValues().toString());
		String ticker = DeferredCheckinManager.getNotification_UITicker();
		String title = DeferredCheckinManager.getNotification_UITitle();
		
		 String text = DeferredCheckinManager.getNotification_UIText() 
		 					+ " at " + dc.getListingName();
		NotificationManager mNotificationManager = 
					(NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = DeferredCheckinManager.getNotification_IconID();
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, ticker, when);
		
		//The Notification.FLAG_AUTO_CANCEL flag must be set if you'd like to remove the status bar notification
		// after it has been selected by the user, from the status bar.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// This is who should be launched if the user selects our notification.
		Intent notificationIntent = new Intent(mContext, DeferredCheckinManager.class);
		// The request code is 0 with no flags, so every notification shares one PendingIntent that
		// opens the same target.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,0);

		notification.setLatestEventInfo(mContext, title, text, contentIntent);
		
		// Pass the Notification object to the system so it will appear in the status bar.
		mNotificationManager.notify(mNotificationCounter, notification);
		++mNotificationCounter;
		// This wraps the ID back to 0 once it reaches 6.
		if(mNotificationCounter >= mMaxNotificationCount){
			mNotificationCounter = mNotificationCounter % mMaxNotificationCount;
		}
	}
}
