/*
 * Page container that forwards activity results and new intents to the QQ zone and Weibo sharing
 * helpers whenever they are set.
 */
package com.hp.h3c;

import android.content.Intent;
import android.os.Bundle;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.h3c.sns.QzoneService;
import com.hp.h3c.sns.sina.Sina_WB_ShareUtil;

public class H3CPageControllerActivity extends PageContainerActivity {

	 /**
	  * Static, so a service set from elsewhere outlives a single instance; onDestroy clears it.
	  */
	 public static QzoneService mQzoneService = null; 
	 public Sina_WB_ShareUtil mshareUtils; 
	 
	 @Override
	protected void onCreate(Bundle savedInstanceState) {	    
		 super.onCreate(savedInstanceState);
	}

	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
			super.onActivityResult(requestCode, resultCode, data); 
			// Each helper gets the result only when it has been set.
			if(mQzoneService != null){
				mQzoneService.onActivityResult(requestCode, resultCode, data);		
			}
			
			if (mshareUtils != null) {
				mshareUtils.authCallBack(requestCode, resultCode, data);
			}
		}

	@Override
	protected void onDestroy() {
		mQzoneService = null;
		super.onDestroy();
	}
	@Override
	protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    if (mshareUtils != null) {
          // Lets the Weibo helper handle a share response that arrives as a new intent to this
          // activity.
          mshareUtils.handleWeiboResponse(intent);
        }
	   
	}
	
	
}
