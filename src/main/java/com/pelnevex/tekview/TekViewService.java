/*
 * Bound service that owns the app's ongoing notification. Clients reach it through
 * LocalBinder.getService or the static getInstance, which onCreate sets and onDestroy clears.
 * showNotification builds a new TekViewNotification each time, makes the service foreground with
 * it and posts it; clearNotification removes both.
 */
package com.pelnevex.tekview;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class TekViewService extends Service implements Constrants{
	/**
	 * Null before onCreate and after onDestroy, so callers of getInstance must check for null.
	 */
	private static TekViewService self = null;
	private final IBinder binder = new LocalBinder();
	private NotificationManager notificationManager;
	private TekViewNotification mNotification;
	
	public class LocalBinder extends Binder {
		public TekViewService getService() {
			return TekViewService.this;
		}
	}
	
	public IBinder onBind(Intent intent) {
		return binder;		
	}
	
	public static TekViewService getInstance() {
		return self;
	}

	public void onCreate() {
		super.onCreate();
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		self = this;
	}
	
	public void showNotification(CharSequence text) {
		showNotification(text, false);
	}
	
	public void showNotification(CharSequence text, boolean isReading) {
		mNotification = new TekViewNotification(TekViewService.this, text, isReading);
		// startForeground, notify and cancel must all use the same id NOTIFICATION_ID to address one
		// notification.
		startForeground(NOTIFICATION_ID, mNotification);
		notificationManager.notify(NOTIFICATION_ID, mNotification);	
	}
	
	/**
	 * Does nothing when no notification is shown, so a second call after onDestroy has no effect.
	 */
	public void clearNotification() {
		if(mNotification != null){
			stopForeground(true);
			notificationManager.cancel(NOTIFICATION_ID);
			mNotification = null;
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		clearNotification();
		self = null;
	}
}
