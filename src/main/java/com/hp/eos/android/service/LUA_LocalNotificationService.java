package com.hp.eos.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local notifications: each notice is kept, by id, until its alarm has fired, so that a reboot
 * can schedule it again. The alarm reaches AlarmReceiver with the notice's id, title, action
 * (the text) and body.
 */
public class LUA_LocalNotificationService implements IService {
	private static final String TAG = LUA_LocalNotificationService.class.getSimpleName();

	static final String ACTION = "com.eos.LocalNotificationService";

	private static final String NOTICES = "localnotification";

	protected final Context context;

	public LUA_LocalNotificationService(Context context) {
		this.context = context;
	}

	private static SharedPreferences notices(Context context) {
		return context.getSharedPreferences(NOTICES, Context.MODE_PRIVATE);
	}

	/**
	 * Keeps a notice of Lua (id, title, action, body, and time in milliseconds since 1970) and
	 * schedules it.
	 */
	public void addNotice(Map<?, ?> notice) {
		String id = String.valueOf(notice.get("id"));
		JSONObject json = new JSONObject(notice);
		notices(context).edit().putString(id, json.toString()).commit();
		schedule(context, id, json);
	}

	/**
	 * Forgets the notice of that id.
	 */
	public static void deleteNotice(Context context, String id) {
		if (id != null) {
			notices(context).edit().remove(id).commit();
		}
	}

	/**
	 * Schedules every kept notice again.
	 */
	public static void noticeNew(Context context) {
		for (Map.Entry<String, ?> entry : notices(context).getAll().entrySet()) {
			try {
				JSONObject notice = new JSONObject(String.valueOf(entry.getValue()));
				schedule(context, entry.getKey(), notice);
			} catch (JSONException e) {
				Log.w(TAG, "Invalid notice " + entry.getKey(), e);
			}
		}
	}

	private static void schedule(Context context, String id, JSONObject notice) {
		Intent intent = new Intent(ACTION);
		intent.setClass(context, AlarmReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("title", notice.optString("title"));
		intent.putExtra("action", notice.optString("action"));
		intent.putExtra("body", notice.optString("body"));
		PendingIntent pending = PendingIntent.getBroadcast(context, id.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.RTC_WAKEUP, notice.optLong("time"), pending);
	}
}
