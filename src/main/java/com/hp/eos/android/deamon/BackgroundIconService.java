/*
 * Runs a background thread that checks once per second whether this app's process is in the
 * foreground, cancelling an ongoing notification when it is and posting it when it is not.
 * onStartCommand sets activityManager and packageName, which isAppOnForeground needs, then starts
 * the thread. The loop runs until stopNotification sets isStop. Showing and cancelling use the
 * resource id of the "app_name" string as the notification id, so both act on the same
 * notification.
 */
package com.hp.eos.android.deamon;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

public class BackgroundIconService extends Service {

	private ActivityManager activityManager;
    private String packageName;
	
	/**
	 * The loop checks this before each one-second sleep, so one more show or cancel can follow a
	 * stop.
	 */
	private boolean isStop;
	
	/**
	 * Only a process whose name equals the package name and has IMPORTANCE_FOREGROUND counts; a
	 * null process list gives false.
	 */
	public boolean isAppOnForeground() { 
        boolean isOnForeground = false;
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)  
            return false;  
        for (RunningAppProcessInfo appProcess : appProcesses) {  
            if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
                isOnForeground = true; 
                break;
            }  
        }  
  
        return isOnForeground;  
    } 
    
    public void showNotification() {
    	// The "icon" drawable is looked up by name; posting again with the same id each second
    	// replaces the notification rather than stacking copies.
    	Notification notification = new Notification(getResources().getIdentifier("icon", "drawable", getPackageName()),"", System.currentTimeMillis());  
        notification.flags |= Notification.FLAG_ONGOING_EVENT;  
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                getResources().getIdentifier("app_name", "string", getPackageName()), notification);
		
	}
    
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
        // the notification is posted with the resource id of "app_name" as its id
        notificationManager.cancel(getResources().getIdentifier("app_name", "string", getPackageName()));        
    }
    
    public void stopNotification() {
    	isStop = true;
    }
	
	@Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
    	activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  
        packageName = getPackageName();
      
        // Every onStartCommand starts another polling thread, and any exception, including an
        // interrupted sleep, ends that thread's loop.
        new Thread() {
			public void run() {
				try {
					while(!isStop) {
						Thread.sleep(1000);
						if (isAppOnForeground()) {
							cancelNotification();
						} else {
							showNotification();
						}
					}       
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }.start();
                
        // The restart behaviour is whatever the Service base class returns.
        return super.onStartCommand(intent, flags, startId);  
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
