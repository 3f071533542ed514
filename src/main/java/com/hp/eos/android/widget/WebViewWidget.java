package com.hp.eos.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.DelegateFactory;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.NetworkService;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.MimeTypeUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewWidget extends AbstractUIWidget<WebViewModel>
		implements WebViewWidgetDelegate {
	
	/**
	 * File name under the global temp root where each snapshot is written, so every snapshot
	 * overwrites the previous one.
	 */
	public static final String SNAP = "snap";
	/**
	 * Static, so it points to the chrome client of the most recently created widget.
	 */
	public static VideoWebChromeClient videoWebChromeclient;
	/**
	 * Static full-screen video view shared by all instances; null means no video is being shown
	 * full screen.
	 */
	public static View xCustomView;
	private WebView webView;
	private WebSettings webSettings;
	/**
	 * Callback for the current full-screen view, which must be told when that view is hidden.
	 */
	private WebChromeClient.CustomViewCallback xCustomViewCallback;
	private NetworkService networkService = NetworkService.networkService;
	private AlertDialog alert;
	/**
	 * Scheme name to Lua handler; a replaced or destroyed handler is unref'd so its Lua reference
	 * is released.
	 */
	private HashMap<String, LuaFunction> schemeHandlerMap = new HashMap<String, LuaFunction>();
	/**
	 * Monitor for the cross-thread snapshot handshake; genImage is the condition flag guarded by
	 * it.
	 */
	private Object[] imageLock = new Object[0];
	private boolean genImage = false;
	/**
	 * First non-empty URL passed to loadURL; later loads do not overwrite it.
	 */
	private String initSrc;
	
	
	public WebViewWidget(WebViewModel model, PageSandbox sandbox) {
		super(model, sandbox);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreateView(Context context) {
		// The WebView is created with the outermost of up to two parent activities, and the chrome
		// client later casts webView.getContext() to Activity, so this context must stay an
		// Activity.
		Activity a = (Activity)context;
		if(a.getParent() != null) {
			context = a.getParent();
			if(a.getParent().getParent() != null) {
				context = a.getParent().getParent();
			}
		} 
		webView = new WebView(context);
		webSettings = webView.getSettings();
		
		// The configured agent goes in front of the WebView default, e.g. "MyAgent" plus the
		// default gives "MyAgent Mozilla/5.0 ...".
		if(SystemConfig.CURRENT != null) {
			String currentUA = webSettings.getUserAgentString();
			webSettings.setUserAgentString(SystemConfig.CURRENT
					.getHttpUserAgent()
					+ " " + currentUA);
		}
		webSettings.setJavaScriptEnabled(true);
		
		if (model.isEnablePlugin()) {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}
		if (model.isZoomable()) {
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
		}
		// Clears stored form data as well as stopping new saves, so earlier entries are no longer
		// offered.
		if(model.isDisableFormData()) {
			webSettings.setSaveFormData(false);
			webView.clearFormData();
		}
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setFocusable(true);
		webView.requestFocus();
		webView.setWebViewClient(new TheWebViewClient(context));
		// Also stores the client in the static field, which is overwritten by each new widget.
		webView.setWebChromeClient(videoWebChromeclient=new VideoWebChromeClient());
	}
	
	@Override
	protected void onReload() {
		super.onReload();
		// The opaque setting is applied only when it differs from the last applied value kept in
		// stableModel.
		if(stableModel.opaque != model.opaque){
			stableModel.opaque = model.opaque;
			this.applyOpaque();
		}
	}
	
	public void _LUA_setOpaque(boolean b) {
		this.model.setOpaque(b);
		this.reload();
	}
	
	/**
	 * Opaque uses the model background colour (white when none is set), including its alpha when
	 * backgroundAlpha is a number; otherwise the WebView background is made transparent.
	 */
	public void applyOpaque(){
		if(this.model.isOpaque()) {
			
			int color = Color.WHITE;
			if(model.backgroundColor != null) {
				if(!Float.isNaN(model.backgroundAlpha)) {
					color = ColorUtils.getColorFromObject(model.backgroundColor,
							model.backgroundAlpha, this.getDefaultBackgroundColor());
				} else {
					color = ColorUtils.getColorFromObject(model.backgroundColor,
							this.getDefaultBackgroundColor());
				}
			}
			webView.setBackgroundColor(color);
		} else {
			webView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public View innerView() {
		return webView;
	}
	/**
	 * Starts or stops the shared busy spinner right away, besides storing the flag that the
	 * page-load callbacks check.
	 */
	public void _LUA_Busyhidden(boolean b){
		this.model.setBusyhidden(b);
		if(b){
			DialogService.dialogService.stopBusy();
		} else {
			DialogService.dialogService.startBusy(null,"");
		}
		
		
	}

	@Override
	public void onCreated() {
		super.onCreated();
		
		// loadURL already records initSrc on the first call, so assigning it here has effect only
		// when loadURL skipped the value.
		if(model.getSrc() != null) {
			loadURL(model.getSrc());
			initSrc = model.getSrc();
		}
		// A package is loaded from its index.html under the sandbox data path; with both src and
		// srcPackage set, both loads are issued and the package load is the later one.
		if (model.getSrcPackage() != null){
			String url = pageSandbox.getDataPath() + "/"+ model.getSrcPackage() + "/index.html";
			loadURL(url);
		}
	}
	
	@Override
	public void setSchemeHandler(String scheme, LuaFunction handler) {
		// Releases the Lua reference held for a handler being replaced.
		if(schemeHandlerMap.get(scheme) != null) {
			OSUtils.unref(schemeHandlerMap.get(scheme));
		}
		schemeHandlerMap.put(scheme, handler);
	}

	@Override
	public void execute(String js) {
		Log.d(TAG, "js:----------------------------" + js);
		// The script is wrapped in try/catch inside a javascript: URL, so a script error is
		// swallowed inside the page.
		webView.loadUrl("javascript:try{"+ js + ";}catch(err){;}");
	
	}
	
	@Override
	public void onBackend(){
		super.onBackend();
		final String js="onBackend()";
		// Calls the page's own onBackend function when the widget goes to the background; the
		// extra try keeps pages that lack the function from failing.
		this.execute("try{"+js+";}catch(e){;}");
	}
	/**
	 * Left empty, so the generic background step does nothing here; the WebView colour is set only
	 * by applyOpaque.
	 */
	@Override
	protected void applyBackground(View view) {
	}


	public void processLua(String scheme){
		Log.i("i","进来了----------------2"+scheme);
		if(scheme!=null){
	
			
			scheme=scheme.replace("lua:///","");
		
			JSONObject obj;
			try {
				// Anything after the prefix that is not valid JSON ends the call without running
				// Lua.
				obj = new JSONObject(scheme);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			
			final StringBuilder buf = new StringBuilder();
			// Head code is placed on its own line before the function, so it runs before the call.
			String tmp = (String) obj.opt("head");
			if (tmp != null)
				buf.append(tmp).append("\n");
			
			tmp = (String) obj.opt("func");
			if (tmp == null) {
				Log.i("i","进来了----------------4"+scheme);
				return;	
			}
			buf.append(tmp);
			Log.i("i","------------------"+buf.toString());
			//deal with arguments
			Object arg = obj.opt("arg");
			if (arg instanceof String) {
				String sarg = (String) arg;
				if (sarg.length() != 0) {
					// replace each \\uXXXX escape with the character it stands for
					while(true){
						// Each backslash-u escape is read as six characters and replaced with its
						// character, e.g. the escape for 4e2d becomes the char 0x4e2d; the loop
						// ends when no escape remains.
						int index=sarg.indexOf("\\u");
						if(index==-1) break;
						String str=sarg.substring(index,index+6);
						String des=decodeUnicode(str);
						sarg=sarg.replace(str,des);
					
					}
					
					// The argument is passed through a Lua global rather than pasted into the
					// code, so quotes or brackets in it cannot change the generated call.
					final String globalName = "webview_process_arg";
					pageSandbox.pushGlobalObject(globalName, sarg);
					buf.append("(").append(globalName).append(")");
					Log.d(TAG, "exe lua with arg:" + buf.toString()+"============>:"+sarg);
					pageSandbox.runLuaBufferDirect(buf.toString(), null);
				} else {
					// An empty string argument becomes a call with no arguments, run through
					// OSUtils.execute instead of the direct buffer runner.
					buf.append("()");
					Log.d(TAG, "exe lua no arg:" + buf.toString());
					OSUtils.execute(buf.toString(), pageSandbox);
				}
			} else {
				Log.d(TAG, "Unknown Type: "+arg);
				buf.append("()");
				Log.d(TAG, buf.toString());
				pageSandbox.runLuaBufferDirect(buf.toString(), null);
			}
			
			// After the Lua call, the page function named by "sent" is invoked on the UI thread,
			// e.g. "done" runs done() in the page.
			final String sent = obj.optString("sent");
			if (StringUtils.isNotEmpty(sent)) {
				RuntimeContext.runOnUiThread(new Runnable() {
					public void run() {
						execute(sent + "()");
					}
				});
			}
		}
		
	}
	
	@Override
	public void loadURL(String src) {
		// An empty source or a destroyed view loads nothing and only stops the spinner, unless the
		// spinner is hidden.
		if (!StringUtils.isEmpty(src) && webView!=null) {
			if(initSrc == null) {
				initSrc = src;
			}
			// The current page URL is the base for resolving relative sources; null means the
			// resolver could not find the page and has already shown an alert.
			String finalURL = parseUrl(webView.getUrl(), src);
			if(finalURL != null) {
				webView.loadUrl(finalURL);
			} 
		} else {
			if(!model.isBusyhidden()) {
				DialogService.dialogService.stopBusy();
			}
			
		}
	}
	
	/**
	 * Turns a source into a loadable URL: placeholders are filled in, valid URLs pass through, and
	 * other text is looked up as a local file, falling back to resolution against the current
	 * page.
	 */
	private String parseUrl(String baseURL, String relativeUrl) {
		String url = relativeUrl;
		String secureCode = StringUtils.trimToEmpty(GlobalSandbox.sandbox().getSecureCode());
		String userSN = StringUtils.trimToEmpty(GlobalSandbox.sandbox().getUserSN());
		// Missing values are trimmed to empty, so an unset code removes the placeholder instead of
		// leaving it.
		url = url.replace("${SECURE_CODE}", secureCode).replace("${USER_SN}", userSN);
		if(!URLUtil.isValidUrl(url)) {
			String decodedUrl = Uri.decode(url);
			// The query is split off before the file lookup and added back afterwards; a '?' at
			// index 0 is not treated as a query.
			int para = decodedUrl.indexOf('?');
			String path = decodedUrl;
			if(para > 0) {
				path = decodedUrl.substring(0, para);
			}
			File f = pageSandbox.resolveFile(path);
			boolean isPageNofound = f == null || !f.exists();
			if(isPageNofound && !path.startsWith("app://")) {
				f = pageSandbox.getDataFile(path);
				isPageNofound = f == null || !f.exists();
				if(isPageNofound) {
					f = new File(path);
					isPageNofound = !f.exists();
				}
			}
			if(isPageNofound && StringUtils.isNotEmpty(baseURL)) {
				try {
					URL base = new URL(baseURL);
					URL real = new URL(base, url);
					url = real.toString();
				} catch (MalformedURLException e) {
					DialogService.dialogService.alertAsync("page not found", url, "ok");
					url = null;
				}
			} else if(f == null) {
				DialogService.dialogService.alertAsync("page not found", url, "ok");
				url = null;
			} else {
				Uri uri = Uri.fromFile(f);
				if(para > 0) {
					url = uri.toString() + decodedUrl.substring(para);
				} else {
					url = uri.toString();
				}
			}
		}
		return url;
	}
	
	/**
	 * Shows full-screen video by adding the video view to the WebView root view in landscape, and
	 * undoes that on hide.
	 */
	public class VideoWebChromeClient extends WebChromeClient {



        @Override
        public void onShowCustomView(View view,CustomViewCallback callback) {
        	((Activity) webView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            webView.setVisibility(View.GONE);
            // Only one full-screen view may exist across all widgets; a second request is declined
            // at once through its callback.
            if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            ((ViewGroup) webView.getRootView()).addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        	((Activity) webView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	webView.setVisibility(View.GONE);
        	if (xCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            ((ViewGroup) webView.getRootView()).addView(view);
            xCustomView = view;
            xCustomViewCallback = callback;
        }

        /**
         * Does nothing when no full-screen view is shown; otherwise notifies the callback, removes
         * the view, returns to portrait and shows the WebView again.
         */
        @Override
        public void onHideCustomView() {
            if (xCustomView == null)
                return;
            
            ((Activity)webView.getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            xCustomViewCallback.onCustomViewHidden();
            ((ViewGroup) webView.getRootView()).removeView(xCustomView);
            xCustomView = null;
            webView.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Intercepts navigation to dispatch custom schemes and drives the busy spinner through the
	 * page load callbacks.
	 */
	private final class TheWebViewClient extends WebViewClient {
		private Context context;

		public TheWebViewClient(Context ctx) {
			this.context = ctx;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view,String url_str){
			try {
			if (webView == null){
				DialogService.dialogService.stopBusy();
			
			}
			
			Log.d(TAG, "shouldOverrideUrlLoading url:---------" + url_str);
			// The scheme is taken from the decoded URL, falling back to the text before "://" when
			// URI parsing fails; registered Lua handlers still receive the raw URL.
			String url = networkService.urldecode(url_str);
			String scheme = null;
			try {
				URI uri = new URI(url);
				scheme = uri.getScheme();
			} catch(Exception e) {
				e.printStackTrace();
				try {
					scheme = url.split("://")[0];
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			boolean intercept = false;
			// Registered handlers are checked first, so a handler for a scheme takes priority over
			// the built-in lua:, about: and external: cases.
			if(schemeHandlerMap.containsKey(scheme)) {
				Log.d(TAG, "execute url:"+scheme+"---------" + url_str);
				schemeHandlerMap.get(scheme).executeWithoutReturnValue(DelegateFactory.create(WebViewWidget.this), url_str);
				intercept = true;
			} else if(url.startsWith("about:")) {
				intercept = true;
			
			} else if(url.startsWith("lua:///")){
				Log.i("i","---------------------lua:进来了");
				// only the app's own pages may run Lua, not a page from the network
				if(!URLUtil.isNetworkUrl(view.getUrl())) {
					processLua(url);
				}
				 intercept = true;
				
			}else if (url.startsWith("external:")) {
				url = parseUrl(view.getUrl(), 
						url.substring("external:".length()));
				if (url != null && URLUtil.isValidUrl(url)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String mimeType = MimeTypeUtils.getMimeType(url);
					if (mimeType != null) {
						intent.setDataAndType(Uri.parse(url), mimeType);
					} else {
						intent.setData(Uri.parse(url));
					}
					try {
						context.startActivity(intent);
					} catch (Exception e) {
						// When no app can open the link, it is loaded in the WebView instead.
						Log.w("Unable to open the url by using external program: " + url,
								e);
						view.loadUrl(url);
					}
				}
				intercept = true;
			}
			return intercept;
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPageStarted(WebView webview, String url, Bitmap bitmap) {
			super.onPageStarted(webview, url, bitmap);
			// A busy spinner starts for every page start unless hidden; onLoadResource and
			// onPageFinished stop it.
			if(!model.isBusyhidden() && webView!=null){
				DialogService.dialogService.startBusy("", null);
			}
			if (webView == null){
				if(!model.isBusyhidden()) {
					DialogService.dialogService.stopBusy();
				}
				
			
			}

		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// The spinner is stopped at the first loaded resource, usually before the page has
			// finished.
			if(!model.isBusyhidden()){
				DialogService.dialogService.stopBusy();
			}
			super.onLoadResource(view, url);
			
		}
		@SuppressWarnings("deprecation")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);	
			if(!model.isBusyhidden()){
				DialogService.dialogService.stopBusy();
			}
			Log.i("i","---------------------lua:进来了");
			
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			if(!model.isBusyhidden()){
				DialogService.dialogService.stopBusy();
			}
				
			// On a load error the sandbox page error/no-connection.html is shown when that file
			// exists.
			String filepath = pageSandbox.resolveFile("error/no-connection.html")
					.getAbsolutePath();
			if(filepath != null && new File(filepath).exists()) {
				loadURL(filepath);
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		for(LuaFunction f : schemeHandlerMap.values()) {
			f.unref();
		}
		// The view is emptied and hidden before it is destroyed; it is set to null afterwards, so
		// later calls that use it directly would throw.
		webView.loadUrl("about:blank");
		webView.freeMemory();
		webView.setVisibility(View.GONE);
		webView.destroy();
		webView=null;
		// Clears the shared full-screen slot so other widgets can show video again.
		xCustomView = null;
	}
	
	@Override
	public void release() {
		
	}
	
	/**
	 * 16进制转中文
	 */
	private String decodeUnicode(String dataStr) {
	    int start = 0;
	    int end = 0;
	    final StringBuffer buffer = new StringBuffer();
	    while (start > -1) {
	        end = dataStr.indexOf("\\\\u", start + 2);
	        String charStr = "";
	        if (end == -1) {
	            charStr = dataStr.substring(start + 2, dataStr.length());
	        } else {
	            charStr = dataStr.substring(start + 2, end);
	        }
	        char letter = (char) Integer.parseInt(charStr, 16); // 16进制parse整形字符串。
	        buffer.append(new Character(letter).toString());
	        start = end;
	    }
	    return buffer.toString();
	}
	@Override
	public void onFront(){
		super.onFront();
		webView.requestFocus();
	}

	@Override
	public void showMessage(Map<String, Object> data) {
		String title = null;
		if(data.get("title") != null) {
			title = data.get("title").toString();
		}
		String message = null;
		if(data.get("message") != null) {
			message = data.get("message").toString();
		}
		// The dialog stays 1000 ms by default; a value that is zero or not a number (toFloat gives
		// 0) keeps that default, e.g. "2500" shows it for 2.5 seconds.
		float expireTime = 1000;
		if(data.get("expireTime") != null) {
			if(NumberUtils.toFloat(data.get("expireTime").toString()) != 0) {
				expireTime = NumberUtils.toFloat(data.get("expireTime").toString());
			}
		}
		// Not cancelable, so the dialog closes only through the delayed dismiss posted on the
		// WebView.
		final AlertDialog alertView = new AlertDialog.Builder(webView.getContext()).create();
		alertView.setTitle(title);
		alertView.setMessage(message);
		alertView.setCancelable(false);
		alertView.show();
		webView.postDelayed(new Runnable() {

			@Override
			public void run() {
				alertView.dismiss();

			}
		}, (int)expireTime);

	}

	@Override
	public void loadHTML(Object content, String folder) {
		try {
			if(content instanceof String) {
				String html = (String) content;
				// The base URL is the folder path with a trailing slash, so relative links in the
				// HTML resolve inside that folder; non-string content is ignored.
				String url = "file://" + pageSandbox.getFolder(folder).getAbsolutePath() + "/";
				webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setData(Object initData) {
		// Keys are applied in a fixed order, src before srcPackage, so a package load is issued
		// last; showBusy is applied only while the WebView exists.
		if (initData instanceof Map) {
			Map<String, Object> widgetProperty = (Map<String, Object>) initData;
			Object propertyValue = widgetProperty.get("src");
			if (propertyValue != null) {
				this.setSrc((String)propertyValue);
			}

			propertyValue = widgetProperty.get("disableFormData");
			if (propertyValue != null) {
				this.setDisableFormData(propertyValue);
			} 

			propertyValue = widgetProperty.get("enablePlugin");
			if (propertyValue != null) {
				this.setEnablePlugin(propertyValue);
			} 
			
			propertyValue = widgetProperty.get("zoomable");
			if (propertyValue != null) {
				this.setZoomable(propertyValue);
			} 
			
			
			propertyValue = widgetProperty.get("showBusy");
			if (propertyValue != null && webView!=null) {
				this.setShowBusy(propertyValue);
			}		
			
			propertyValue = widgetProperty.get("srcPackage");
			if (propertyValue != null) {
				this.setSrcPackage((String)propertyValue);
			}
			
		}
	}

	private void setCoverMessage(String message) {
		alert.setMessage(message);
		alert.show();
	}
	
	private void hideCoverMessage() {
		alert.dismiss();
	}

	public String getSrc() {
		return model.getSrc();
	}
	public String getSrcPackage() {
		return model.getSrcPackage();
	}

	public void setSrcPackage(String srcPackage) {
		model.setSrcPackage(srcPackage);
		String url = pageSandbox.getDataPath() + "/"+ model.getSrcPackage() + "/index.html";
		loadURL(url);
	}
	public void setSrc(String src) {
		model.setSrc(src);
		loadURL(model.getSrc());
	}

	public boolean getDisableFormData() {
		return model.isDisableFormData();
	}

	public void setDisableFormData(Object disableFormData) {
		if(disableFormData != null) {
			// Strings are parsed by BooleanUtils, so values such as "true", "yes" or "on" count as
			// true; a false value only updates the model and leaves form data settings already
			// changed as they are.
			boolean disable = disableFormData instanceof Boolean ? (Boolean)disableFormData : BooleanUtils.toBoolean(disableFormData.toString());
			model.setDisableFormData(disable);
			if(model.isDisableFormData()) {
				webSettings.setSaveFormData(false);
				webView.clearFormData();
			}
		}
	}

	public boolean getEnablePlugin() {
		return model.isEnablePlugin();
	}

	public void setEnablePlugin(Object enablePlugin) {
		if(enablePlugin != null) {
			// Like the other option setters, false is stored in the model but the plugin state is
			// not turned back off.
			boolean enable = enablePlugin instanceof Boolean  ? (Boolean)enablePlugin : BooleanUtils.toBoolean(enablePlugin.toString());
			model.setEnablePlugin(enable);
			if (model.isEnablePlugin()) {
				webSettings.setPluginState(WebSettings.PluginState.ON);
			} 
		}
		
	}

	public boolean getZoomable() {
		return model.isZoomable();
	}

	public void setZoomable(Object zoomable) {
		if(zoomable != null) {
			boolean enable = zoomable instanceof Boolean ? (Boolean)zoomable : BooleanUtils.toBoolean(zoomable.toString());
			model.setZoomable(enable);
			if (model.isZoomable()) {
				webSettings.setSupportZoom(true);
				webSettings.setBuiltInZoomControls(true);
			}
		}
	}
	
	public boolean getShowBusy() {
		// The model stores the inverse, so showing the spinner means busyhidden is false.
		return !model.isBusyhidden();
	}

	public void setShowBusy(Object showBusy) {
		if(showBusy != null) {
			boolean show = showBusy instanceof Boolean  ? (Boolean)showBusy : BooleanUtils.toBoolean(showBusy.toString());
			this.model.setBusyhidden(!show);
		} 
		
	}
	
	
	@Override
	public LuaImage getContentSnapshot() {
		if(webView == null) {
			return null;
		}
		// On the main thread the snapshot is drawn directly; from another thread it is posted to
		// the UI thread and this thread waits.
		if(RuntimeContext.isMainThread()){
			return getContentSnapshotInner();
		}else{
			final LuaImage[] imageWrapper = new LuaImage[1];
			// wait releases imageLock, so the posted runnable can take it to clear genImage; the
			// 1-second timeout makes the loop check the flag again.
			synchronized (imageLock){
				genImage = true;
				RuntimeContext.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						imageWrapper[0] = getContentSnapshotInner();
						synchronized (imageLock) {
							genImage = false;
							imageLock.notifyAll();
						}
					}
				});
				while(genImage){
					try {
						imageLock.wait(1000);
					} catch (InterruptedException e) {
						imageLock.notifyAll();
					}
				}
				return imageWrapper[0];
			}
		}
	}

	private LuaImage getContentSnapshotInner() {
		try {
			Bitmap bitmap;
			Picture picture = webView.capturePicture();
			// An empty captured picture falls back to drawing the whole root window decor view.
			if(picture.getWidth() > 0 && picture.getHeight() > 0) {
				bitmap = Bitmap.createBitmap(picture.getWidth(),picture.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawPicture(picture);
				picture.draw(canvas);
			} else {
				View cv = RuntimeContext.getRootActivity().getWindow().getDecorView();
				bitmap = Bitmap.createBitmap(cv.getWidth(),cv.getHeight(), Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bitmap);
				cv.draw(canvas);
			}
			// The bitmap is written as PNG to the temp file and wrapped as a LuaImage; any failure
			// returns null.
			File tmp = new File(GlobalSandbox.sandbox().getTempRoot(), SNAP);
			try {
				FileOutputStream out = new FileOutputStream(tmp);
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
				out.close();
				return LuaImage.create(tmp.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
