/*
 * Stand-in for the push SDK's FrontiaApplication (the SDK is not served by any registry): an
 * Application that the app layer extends, with nothing of its own.
 */
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
