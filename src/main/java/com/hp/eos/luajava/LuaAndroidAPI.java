/*
 * Holds the static functions Lua calls with a raw state pointer. Each one wraps the pointer in a
 * LuaState, reads its arguments by stack index, pushes its results and returns how many values it
 * pushed. They cover cached asset loading, service lookup, and text measurement scaled through the
 * sandbox's ScreenScale. They also show modal dialogs posted to the UI thread. A dialog function
 * returns 0 at once; its button handler later runs and releases the Lua callbacks, resumes the
 * calling coroutine when one is flagged, and drops the root-state reference taken before posting.
 */
package com.hp.eos.luajava;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.IService;
import com.hp.eos.android.utils.OSUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 正常退出时，返回返回值的个数
 */
public final class LuaAndroidAPI {
	private static final String TAG = LuaAndroidAPI.class.getSimpleName();
	
	private LuaAndroidAPI(){}
	
	public static byte[] loadAsset(String path) {
		// Assets are cached under the key (path, 0). On a miss the bytes are read from the
		// AssetManager and stored. An IOException is swallowed and leaves rt null, so an
		// unreadable asset returns null and nothing is cached.
		byte[] rt = FileCache.get(path, 0);
		if (rt == null) {
			AssetManager assMgr = RuntimeContext.getAssetManager();
			InputStream in = null;
			try {
				in = assMgr.open(path);
				rt = IOUtils.toByteArray(in);
				FileCache.put(path, 0, rt);
			} catch (IOException e) {
			} finally {
				IOUtils.closeQuietly(in);
			}
			return rt;
		} else {
			return rt;
		}
	}

	public static byte[] loadFile(String path) {
		return FileCache.readFile(path);
	}

	public static int registryGetService(long STATE) {
		// Lua argument 1 is the service name. The registry also receives the state, and the
		// service object is pushed as the single result.
		LuaState L = new LuaState(STATE);
		String name = L.toString(1);
		IService service = ESRegistry.getInstance().getService(name, L);
		L.pushObject(service);
		return 1;
	}
	
	private static float getMaxLineWidth(StaticLayout layout) {
		// Returns the widest laid-out line in pixels, starting from 0.0.
		float max = 0.0f;
		for (int i = 0; i < layout.getLineCount(); i++) {
			if (layout.getLineWidth(i) > max) max = layout.getLineWidth(i);
		}
		return max;
	}

	/***
	 * 
	 * @parameter text string
	 * @parameter font double
	 * @parameter width double
	 * @return    double, double(width, height)
	 */
	public static int space(long STATE) {
		LuaState L = new LuaState(STATE);
		// With fewer than 3 arguments only an error string is pushed, so Lua receives a message
		// instead of the two numbers.
		if (L.getTop() < 3) {
			L.pushString("space required at least 3 parameters.");
			return 1;
		}
		String text = L.toString(1);
		final double textSize = L.toNumber(2);
		
		// A nil text measures as width 0 and a height equal to the requested font size, with no
		// screen scaling.
		if (text == null) {
			L.pushNumber(0);
			L.pushNumber(textSize);
			return 2;
		}

		double width = L.toNumber(3);
		// A width of 0 or less means no wrap limit.
		if (width <= 0) width = Integer.MAX_VALUE;
		
		TextView dummy = new TextView(RuntimeContext.getRootActivity());
		ScreenScale scale = OSUtils.getSandbox(L).getAppSandbox().scale;
		// The requested size is multiplied by 0.90909094 before the sandbox scale turns it into
		// pixels; a size of 22 becomes about 20 reference units.
		dummy.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale.getFontSize((float)textSize*0.90909094f));
		
    	TextPaint paint = dummy.getPaint();
    	paint.setAntiAlias(true);
    	paint.setTypeface(Typeface.DEFAULT);
    	
    	double vSpace = 0;
    	// An optional 5th argument is extra line spacing. It is scaled like a font size and passed
    	// to StaticLayout as spacingAdd, truncated to an int.
    	if(L.getTop() >= 5){
    		vSpace = scale.getFontSize((float)(L.toNumber(5)));
    	}
    		
    	StaticLayout sl = new StaticLayout(text, paint, scale.getActualLength((float)width), Layout.Alignment.ALIGN_NORMAL, 1.0f, (int)vSpace, false);
    	// The width is the widest line converted back from pixels to reference units.
    	L.pushNumber(scale.getRefLength(getMaxLineWidth(sl)));
    	
    	if(L.getTop() >=5 ){
    		// One spacing amount is taken off the layout height before converting it back to
    		// reference units.
    		L.pushNumber(scale.getRefLength((float)sl.getHeight()-(float)vSpace));
    	}else {
    		L.pushNumber(scale.getRefLength(sl.getHeight()));
    	}
    	
		return 2;
	}

	public static int LuaError(LuaState L) {
		// The message is read from the top of the stack. The dialog title includes the sandbox
		// scope id when a sandbox is found. Nothing is pushed, and 0 is returned at once.
		final AppSandbox sandbox = OSUtils.getSandbox(L);
		final String message = L.toString(-1);
		RuntimeContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(RuntimeContext.getRootActivity());
				alert.setCancelable(false);
				alert.create();
				if (sandbox != null) {
					alert.setTitle(String.format("LUA Exception (%s)", sandbox.getScopeId()));
				} else {
					alert.setTitle("LUA Exception");
				}
				alert.setMessage(message);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
		});
		return 0;
	}
	
	public static int LuaError(long STATE) {
		LuaState L = new LuaState(STATE);
		return LuaError(L);
	}

	/** 
	 * alert 'message'; on the OK button runs the optional function 'ofunc' and,
	 * when called from a coroutine, resumes it. Returns 0 once the dialog is scheduled.
	 */
	public static int alert(long STATE, final int coroutine){
		LuaState L = new LuaState(STATE);
		// With no arguments the function pushes a message and false.
		if(L.getTop() == 0){
			L.pushString("alert required at least 1 or 3 parameters.");
			L.pushBoolean(false);
			return 2;
		}
		
		String title, message, ok;
		// One argument is the message. Two arguments are title and message. Three or more add the
		// button label, and argument 4 is read as the optional callback in every case.
		if(L.getTop() == 1){
			title = "Alert";
			message = L.toString(1);
			ok = "OK";
		}else if(L.getTop() == 2){
			title = L.toString(1);
			message = L.toString(2);
			ok = "OK";
		}else{
			title = L.toString(1);
			message = L.toString(2);
			ok = L.toString(3);
		}
		
		System.out.println(StringUtils.trimToEmpty(message));
		final LuaState co = L;
		final LuaState root = L.rootState();
		final String xtitle = title;
		final String xmessage = message;
		final String xok = ok;
		final Object ofunc = L.toObject(4);
		// Keeps the root state alive until the button is clicked; decrRef in the click handler
		// balances it.
		root.incrRef();
		RuntimeContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(RuntimeContext.getRootActivity());
				alert.setCancelable(false);
				alert.create();			
				alert.setTitle(xtitle);
				alert.setMessage(xmessage);
				alert.setPositiveButton(xok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
						if (ofunc instanceof LuaFunction) {
							((LuaFunction) ofunc).executeWithoutReturnValue();
						}
						// The callback is released whether or not it was a function.
						OSUtils.unref(ofunc);
						// A nonzero coroutine flag resumes the calling state with 0 results once
						// the dialog is dismissed.
						if(coroutine != 0){
							co.resumeForCoroutine(null, 0);
						}
						root.decrRef();
					}
				});
				alert.show();				
			}
		});
		return 0;
	}
	
	/**
	 * execute function 'ofunc' (first parameter) with the remaining parameters
	 */
	public static int animation(long STATE){
		LuaState L = new LuaState(STATE);
		if(L.getTop() < 1){
			return 0;
		}
		
		// A nil first argument returns quietly with no results. A non-function pushes a message
		// and false.
		Object ofunc = L.toObject(1);
		if(ofunc == null){
			return 0;
		}
		
		if(!(ofunc instanceof LuaFunction)){
			L.pushString("animation requires function as the first parameter.");
			L.pushBoolean(false);
			return 2;
		}
		
		// The remaining arguments become the parameters; for (f, 1, "a") the top is 3 and params
		// is {1, "a"}. With only f the array is empty.
		Object[] params = new Object[L.getTop() - 1];
		if(L.getTop() > 1){
			for(int i = 2; i <= L.getTop(); ++i){
				params[i-2] = L.toObject(i);
			}
		}
		
		((LuaFunction)ofunc).executeWithoutReturnValue(params);
		// The function runs synchronously on the calling thread and is released afterwards.
		OSUtils.unref(ofunc);
		return 0;
	}

    /**
     * execute function 'ofunc' (first parameter) with the remaining parameters
     */
    public static int busy(long STATE){
        LuaState L = new LuaState(STATE);
        if(L.getTop() < 1){
            return 0;
        }

        // Handles arguments the same way as animation: nil returns quietly, a non-function is an
        // error, and the rest become parameters of a synchronous call.
        Object ofunc = L.toObject(1);
        if(ofunc == null){
            return 0;
        }

        if(!(ofunc instanceof LuaFunction)){
            L.pushString("busy requires function as the first parameter.");
            L.pushBoolean(false);
            return 2;
        }

        Object[] params = new Object[L.getTop() - 1];
        if(L.getTop() > 1){
            for(int i = 2; i <= L.getTop(); ++i){
                params[i-2] = L.toObject(i);
            }
        }

        ((LuaFunction)ofunc).executeWithoutReturnValue(params);
        OSUtils.unref(ofunc);
        return 0;
    }    
    
	/**
	 * The number pushed as the single resume result to a waiting coroutine: 1 for the OK button, 0
	 * for cancel.
	 */
	private static final int CONFIRM_OK = 1;
	private static final int CONFIRM_CANCEL = 0;
	
	/***
	 * confirm 'message' and execute function 'okFunc'(ok button) or 'cancelFunc'(cancel button) after the button is clicked
	 */
	public static int confirm(long STATE, final int coroutine){
		LuaState L = new LuaState(STATE);
		String title, message, ok, cancel;
		Object okFunc, cancelFunc;
		// With 1 to 3 arguments only argument 1 is used, as the message, with default labels and
		// no callbacks. With 0 arguments the else branch reports an error. Four or more give
		// title, message and labels, with optional callbacks at 5 and 6.
		if(L.getTop() < 4 && L.getTop() > 0){
			title = "Confirm";
			message = L.toString(1);
			ok = "OK";
			cancel = "Cancel";
			okFunc = null;
			cancelFunc = null;
		}else{
			if(L.getTop() < 4){
				L.pushString("confirm required at least 4 parameters.");
				L.pushBoolean(false);
				return 2;
			}
			title = L.toString(1);
			message = L.toString(2);
			ok = L.toString(3);
			cancel = L.toString(4);
			okFunc = L.toObject(5);
			cancelFunc = L.toObject(6);
		}
		
		System.out.println(StringUtils.trimToEmpty(message));		
		final LuaState co = L;
		final LuaState root = L.rootState();
		final String xtitle = title;
		final String xmessage = message;
		final String okLabel = ok;
		final String cancelLabel = cancel;
		final Object okCallback = okFunc;
		final Object cancelCallback = cancelFunc;
		// Held until either button is clicked; each click handler calls decrRef once.
		root.incrRef();
		RuntimeContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder confirm = new AlertDialog.Builder(RuntimeContext.getRootActivity());
				confirm.setCancelable(false);
				confirm.create();
				confirm.setTitle(xtitle);
				confirm.setMessage(xmessage);
				confirm.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (okCallback instanceof LuaFunction) {
							((LuaFunction)okCallback).executeWithoutReturnValue();
						}
						// Both callbacks are released whichever button is pressed, because only
						// one handler ever runs.
						OSUtils.unref(okCallback);
						OSUtils.unref(cancelCallback);
						if(coroutine != 0){
							// Holds co's lock while pushing CONFIRM_OK and resuming, so the pushed
							// number is what the coroutine receives.
							co.lock();
							co.pushNumber(CONFIRM_OK);
							co.resumeForCoroutine(null, 1);
							co.unlock();
						}
						root.decrRef();
					}
				});
				confirm.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (cancelCallback instanceof LuaFunction) {
							((LuaFunction)cancelCallback).executeWithoutReturnValue();
						}
						OSUtils.unref(okCallback);
						OSUtils.unref(cancelCallback);
						if(coroutine != 0){
							co.lock();
							// The cancel path resumes the coroutine with CONFIRM_CANCEL under the
							// same lock.
							co.pushNumber(CONFIRM_CANCEL);
							co.resumeForCoroutine(null, 1);
							co.unlock();
						}
						root.decrRef();
					}
				});
				confirm.show();
			}
		});
		return 0;
	}
}
