/*
 * Boot activity that adds the gesture view widget and the barcode, email, social network and
 * gesture services to the framework's registries. While services are registered, it writes the
 * shared description text to a data file and stores the app version in the global sandbox. On
 * creation, it also starts the push service with the API key taken from the manifest, and it names
 * the page container activity opened after boot.
 */
package com.hp.h3c;

import android.os.Bundle;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.hp.eos.android.activity.BootstrapActivity;
import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.h3c.model.GestureModel;
import com.hp.h3c.service.BarcodeServiceImpl;
import com.hp.h3c.service.GestureServiceImpl;
import com.hp.h3c.service.SendMailServiceImpl;
import com.hp.h3c.service.SocialNetWorkServiceImpl;
import com.hp.h3c.view.GestureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class H3CBootstrapActivity extends BootstrapActivity {
	private static final String TAG = H3CBootstrapActivity.class.getSimpleName();

	@Override
	protected void registerWidgets() throws InitializeException {
		super.registerWidgets();
		// The base widgets are registered first, then "gestureView" is mapped to its model and
		// view classes.
		WidgetFactory.register("gestureView", GestureModel.class, GestureView.class);
	}

	@Override
	protected void registerGlobalServices(GlobalSandbox sandbox) {
		SystemConfig config = SystemConfig.CURRENT;
		ESRegistry.getInstance().registerService("barcode", BarcodeServiceImpl.class, this);
		ESRegistry.getInstance().registerService("email",
				SendMailServiceImpl.class, this);
		//baidu
		 ESRegistry.getInstance().registerService("socialnetwork", SocialNetWorkServiceImpl.class);
		 ESRegistry.getInstance().registerService("gestureService", GestureServiceImpl.class);
		
		// Runs on every boot, so the data file always holds the current Consts.Description.
		initData(config);
		Log.v(TAG, "app version:"+config.getAppVersion());
		GlobalSandbox.sandbox().put_value("APP_VERSION", config.getAppVersion());
	}

	 @Override  
	    protected void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);  
	          
	        //获取Manifest.xml中填写的，与百度开放者中心一致的APIkey  
	        String key  = Utils.getMetaValue(this, "api_key");  
	        PushManager.startWork(this, 0, key);
	    
	    }  
	
	/**
	 * Writes Consts.Description as UTF-8 to the "message.txt" data file, replacing any earlier
	 * file. A null description leaves an empty file, and I/O errors are only printed, so boot
	 * carries on.
	 */
	private void initData(SystemConfig config) {
			File file = null;
			FileOutputStream out = null;
			try {
				file = GlobalSandbox.sandbox().getDataFolder(Consts.file_name);
				Log.v(TAG, file.getAbsolutePath());
				if (file.exists()) {
					file.delete();
					
				}
				String description = Consts.Description == null ? "" : Consts.Description;
				out = new FileOutputStream(file);
				out.write(description.getBytes("UTF-8"));
			
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						// Runs only if the stream opened; a failure here is printed like a write
						// failure.
						out.flush();
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}

	@Override
	protected Class<? extends PageContainerActivity> getPageActivity() {
		return H3CPageControllerActivity.class;
	}
}
