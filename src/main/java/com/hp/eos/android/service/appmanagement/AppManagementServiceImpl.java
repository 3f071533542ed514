/*
 * Looks up installed apps through the global sandbox.
 */
package com.hp.eos.android.service.appmanagement;

import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;

/**
 * @see AppManagementService
 */
public class AppManagementServiceImpl implements AppManagementService {

	@Override
	public AppSandbox getAppSandbox(String appId) {
		GlobalSandbox sandbox = GlobalSandbox.sandbox();
		// Returns null when the global sandbox does not exist yet.
		return sandbox == null ? null : sandbox.getAppSandbox(appId);
	}
}
