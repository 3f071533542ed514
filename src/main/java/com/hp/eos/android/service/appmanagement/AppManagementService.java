package com.hp.eos.android.service.appmanagement;

import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.service.IService;

/**
 * The installed apps.
 */
public interface AppManagementService extends IService {
	/**
	 * The sandbox of the app, or null when it is not installed.
	 */
	AppSandbox getAppSandbox(String appId);
}
