/*
 * Application class that keeps FrontiaApplication's startup and adds nothing to it.
 */
package com.hp.h3c;

import com.baidu.frontia.FrontiaApplication;

public class H3CApplication extends FrontiaApplication {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
