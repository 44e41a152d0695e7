/*
 * Builds the ongoing notification as a custom RemoteViews layout showing the given text, with a
 * tap that opens TekViewActivity with action "CALL_NOTI". On API 11 and up, where Build.HARDWARE
 * is not "unknown", it also shows an exit button ("CALL_EXIT") and, if the setting allows, a read
 * button. That button broadcasts "CALL_READING" and shows a stop icon while reading and a play
 * icon otherwise. setTextViewText changes only the layout object.
 */
package com.pelnevex.tekview;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

@SuppressWarnings("deprecation")
public class TekViewNotification extends Notification implements Constrants {
	private RemoteViews mViews;
	private SharedPreferences settings; 
	
	@SuppressWarnings("deprecation")
	public TekViewNotification(Context context, CharSequence text, boolean isReading) {
		super();

		settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean show_noti_read_button = settings.getBoolean("SHOW_NOTI_READ_BUTTON", true);
		
		mViews = new RemoteViews(context.getPackageName(), R.layout.notification);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !"unknown".equals(Build.HARDWARE)){
			if(show_noti_read_button) {
				Intent readingIntent = new Intent("com.pelnevex.tekView.DATA_REFRESH");
				readingIntent.putExtra("CALL_READING",true);
				// Request code 0 with flags 0: an existing matching PendingIntent is reused
				// without its extras being replaced.
				mViews.setOnClickPendingIntent(R.id.btReadPlay, PendingIntent.getBroadcast(context, 0, readingIntent, 0));
				mViews.setViewVisibility(R.id.btReadPlay, View.VISIBLE);
				
				if(isReading)
					mViews.setImageViewResource(R.id.btReadPlay,R.drawable.ic_media_stop);
				else
					mViews.setImageViewResource(R.id.btReadPlay,R.drawable.ic_media_play);
			}
			
			Intent exitIntent = new Intent(context,TekViewActivity.class);
			exitIntent.setAction("CALL_EXIT");
			// exitIntent and notiIntent differ only in action, which is enough to give them
			// separate PendingIntents.
			mViews.setOnClickPendingIntent(R.id.btNoti, PendingIntent.getActivity(context, 0, exitIntent, 0));
			mViews.setViewVisibility(R.id.btNoti, View.VISIBLE);
		}

		mViews.setTextViewText(R.id.tvNoti, text);
		
		Intent notiIntent = new Intent(context,TekViewActivity.class);
		notiIntent.setAction("CALL_NOTI");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notiIntent, 0);

		tickerText = text;
		icon = R.drawable.stat_icon;
		when = System.currentTimeMillis();
		// Ongoing plus foreground-service flags keep the notification in place until the service
		// removes it.
		flags = FLAG_ONGOING_EVENT | FLAG_FOREGROUND_SERVICE;
		contentView = mViews;
		this.contentIntent = contentIntent;
	}
	
	/**
	 * Changes only mViews; the new text appears once the notification is posted again.
	 */
	public void setTextViewText(CharSequence text) {
		mViews.setTextViewText(R.id.tvNoti, text);
	}
}
