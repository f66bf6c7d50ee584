/*
 * Local notifications: each is an alarm that fires LocalNotificationReceiver, which posts the
 * notification (opening the game when touched) and tells Unity's named GameObject. Times are in
 * seconds. The ids of scheduled alarms are kept in preferences so ClearLocalNotification can
 * cancel them after a restart too.
 */
package com.brimemex.onesdk.demo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds only the activity; the id counter and the scheduled ids live in preferences, and the
 * alarms live in AlarmManager.
 */
public class XgPushSDK
{
	private static final String PREFS = "local_notifications";
	private static final String CHANNEL = "local";

	private final Activity mActivity;

	public XgPushSDK(Activity activity)
	{
		mActivity = activity;
	}

	/**
	 * A loop of 0 makes schedule set a single one-shot alarm.
	 */
	public void PushLocalNotification(long duration, String title, String Content, String GameObjName)
	{
		schedule(duration, title, Content, GameObjName, 0);
	}

	/** Fires first after duration seconds, then every loop seconds until cleared. */
	public void PushLocalNotificationLoop(long duration, String title, String Content, String GameObjName, int loop)
	{
		// A loop of 0 or less also falls through to a single one-shot alarm.
		schedule(duration, title, Content, GameObjName, loop);
	}

	/**
	 * Reserves an id, records it, then sets the alarm under that id as its PendingIntent request
	 * code.
	 */
	private void schedule(long seconds, String title, String content, String gameObject, int loop)
	{
		SharedPreferences prefs = mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Ids start at 1 and grow by one per call, so every alarm has its own request code and no
		// PendingIntent overwrites another.
		int id = prefs.getInt("next", 1);
		// Copies the stored set, because the set returned by getStringSet must not be changed in
		// place.
		Set<String> ids = new HashSet<>(prefs.getStringSet("ids", new HashSet<String>()));
		ids.add(String.valueOf(id));
		// apply writes asynchronously; the new values are visible to this process at once.
		prefs.edit().putInt("next", id + 1).putStringSet("ids", ids).apply();

		Intent intent = new Intent(mActivity, LocalNotificationReceiver.class).putExtra("id", id)
				.putExtra("title", title).putExtra("content", content).putExtra("gameObject", gameObject);
		AlarmManager alarms = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		// Seconds become a wall-clock time in ms; for example, 60 gives now + 60000.
		long at = System.currentTimeMillis() + seconds * 1000;
		if (loop > 0)
		{
			// loop * 1000L is computed in long so that long intervals cannot overflow int; 3600
			// gives 3600000 ms.
			alarms.setRepeating(AlarmManager.RTC_WAKEUP, at, loop * 1000L, pending(mActivity, id, intent));
		}
		else
		{
			alarms.set(AlarmManager.RTC_WAKEUP, at, pending(mActivity, id, intent));
		}
	}

	private static PendingIntent pending(Context context, int id, Intent intent)
	{
		// FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent, and FLAG_IMMUTABLE
		// is required from Android 12.
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public void ClearLocalNotification()
	{
		SharedPreferences prefs = mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		AlarmManager alarms = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
		for (String id : prefs.getStringSet("ids", new HashSet<String>()))
		{
			// Cancel matches on request code and Intent.filterEquals, which ignores extras, so a
			// bare intent to the receiver finds the scheduled alarm.
			alarms.cancel(pending(mActivity, Integer.parseInt(id), new Intent(mActivity, LocalNotificationReceiver.class)));
		}
		// Only "ids" is removed; "next" keeps counting, so ids are not reused after a clear.
		prefs.edit().remove("ids").apply();
		((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	public static class LocalNotificationReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The alarm id doubles as the notification id, so each alarm has its own notification
			// and each firing of a repeating alarm replaces its last one.
			int id = intent.getIntExtra("id", 0);
			String title = intent.getStringExtra("title");
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// Notification channels are required from API 26; creating an existing channel again
			// leaves it as it is.
			if (Build.VERSION.SDK_INT >= 26)
			{
				manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.notification_channel),
						NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL);
			}
			else
			{
				builder = new Notification.Builder(context);
			}
			// The app's launch intent opens the game on tap; request code id keeps each
			// notification's PendingIntent distinct.
			Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			manager.notify(id, builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title)
					.setContentText(intent.getStringExtra("content")).setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE)).build());
			String gameObject = intent.getStringExtra("gameObject");
			// Unity is told only when a GameObject name was given; the message looks like
			// "id=3,title=Reward".
			if (gameObject != null && !gameObject.isEmpty())
			{
				UnityPlayer.UnitySendMessage(gameObject, "OnLocalNotification", "id=" + id + ",title=" + title);
			}
		}
	}
}
