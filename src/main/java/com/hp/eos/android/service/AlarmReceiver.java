/*
 * Handles three broadcasts for local notifications. When an alarm fires, it is shown as a system
 * notification whose tap sends the click action back to this receiver, and the stored notice is
 * deleted. A tap either launches the app with the body extra, or brings the running task forward
 * and publishes the body as an event in the global sandbox. Boot completion registers the stored
 * notices again.
 */
package com.hp.eos.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.Serializable;

/**
 * 闹钟广播接收器
 *
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AlarmReceiver extends BroadcastReceiver {
    private static String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && "com.eos.LocalNotificationService".equals(intent.getAction())) {
            showNotify(context, intent);// 显示通知
            LUA_LocalNotificationService.deleteNotice(context, intent.getStringExtra("id"));
        }

        if (intent != null && "com.eos.click.LocalNotificationService".equals(intent.getAction())) {
            // 当前页面的activity为空，重新创建一个activity接收消息
            if (RuntimeContext.getRootActivity() == null) {
                // No activity is running, so the app is started fresh and the body travels in the
                // launch intent extra; no event is dispatched in this branch. NEW_TASK is needed
                // because the start comes from a receiver context.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(
                        context.getPackageName());
                launchIntent.putExtra("body", intent.getSerializableExtra("body"));
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
            // 点击后将程序切到前台
            else {
                // The task is brought forward only when the root activity is the root of its task.
                if (RuntimeContext.getRootActivity().isTaskRoot()) {
                    ActivityManager am = (ActivityManager) RuntimeContext.getRootActivity()
                            .getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                    am.moveTaskToFront(RuntimeContext.getRootActivity().getTaskId(), 0);
                }
                // 启动线程执行发布消息方法
                new Thread() {
                    @Override
                    public void run() {
                        // Runs off the receiver's thread. The body is stored under
                        // notification_data and also passed as a string, so a missing body gives
                        // the text "null".
                        Serializable value = intent.getSerializableExtra("body");
                        PushNotificationEvent pne = new PushNotificationEvent(String.valueOf(value));
                        GlobalSandbox.sandbox().put("notification_data", value);
                        GlobalSandbox.sandbox().dispatchEvent(pne);// 发布消息事件
                    }
                }.start();
            }
        }

        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            LUA_LocalNotificationService.noticeNew(context);// 重启设备之后，重新注册通知消息
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showNotify(Context context, Intent data) {
        // The tap intent names this receiver explicitly, uses the click action and carries the
        // body extra forward.
        Intent intent = new Intent("com.eos.click.LocalNotificationService");
        intent.setClass(context, AlarmReceiver.class);
        intent.putExtra("body", data.getSerializableExtra("body"));
        // A random request code from 0 to 9999 keeps separate PendingIntents for separate
        // notifications, each with its own body; FLAG_CANCEL_CURRENT replaces a matching one.
        int requestCode = (int) (Math.random() * 10000);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification;
        // The title extra serves as both ticker and title, and the action extra as the text; the
        // icon is looked up by the drawable name "icon" in the app package.
        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setSmallIcon(
                        context.getResources().getIdentifier("icon", "drawable",
                                context.getPackageName()))
                .setTicker(data.getStringExtra("title"))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(pIntent)
                .setSmallIcon(
                        context.getResources().getIdentifier("icon", "drawable",
                                context.getPackageName()))
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[] { 0, 50, 100, 150 }).setContentTitle(data.getStringExtra("title"))
                .setContentText(data.getStringExtra("action"));
        notification = notificationBuilder.build();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notification.flags = Notification.FLAG_AUTO_CANCEL; // 点击后清除消息

        // A random ID from 0 to 99999, so each alarm usually gets its own notification entry.
        int notificationId = (int) (Math.random() * 100000);
        notificationManager.notify(notificationId, notification);
    }
}
