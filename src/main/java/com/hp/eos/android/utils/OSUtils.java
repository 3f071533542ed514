package com.hp.eos.android.utils;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;

import java.math.BigInteger;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Helpers shared by the runtime.
 */
public final class OSUtils {

	private OSUtils() {
	}

	/**
	 * The sandbox of the app whose Lua state L belongs to, found by the app id in its registry;
	 * null when there is none.
	 */
	public static AppSandbox getSandbox(LuaState L) {
		String appId;
		L.lock();
		try {
			L.getField(LuaState.REGISTRYINDEX, "appId");
			appId = L.toString(-1);
			L.pop(1);
		} finally {
			L.unlock();
		}
		GlobalSandbox global = GlobalSandbox.sandbox();
		return appId == null || global == null ? null : global.getAppSandbox(appId);
	}

	/**
	 * Releases the Lua reference of a function; anything else, null included, is ignored.
	 */
	public static void unref(Object o) {
		if (o instanceof LuaFunction) {
			((LuaFunction) o).unref();
		}
	}

	/**
	 * Density-independent pixels to pixels.
	 */
	public static int dip2pix(float dip) {
		float density = RuntimeContext.getContext().getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}

	/**
	 * Compares dotted versions part by part, numerically where both parts are numbers; a missing
	 * part counts as 0. Positive when a is the newer.
	 */
	public static int compareVersion(String a, String b) {
		String[] as = a == null ? new String[0] : a.trim().split("\\.");
		String[] bs = b == null ? new String[0] : b.trim().split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			String ap = i < as.length ? as[i] : "0";
			String bp = i < bs.length ? bs[i] : "0";
			int result;
			if (NumberUtils.isDigits(ap) && NumberUtils.isDigits(bp)) {
				result = new BigInteger(ap).compareTo(new BigInteger(bp));
			} else {
				result = ap.compareTo(bp);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	public static void execute(String script, PageSandbox sandbox) {
		executeDirect(script, sandbox);
	}

	/**
	 * A String handler runs as script in the page; a Lua function is called with the arguments.
	 */
	public static void executeDirect(Object handler, PageSandbox sandbox, Object... args) {
		if (handler instanceof String) {
			sandbox.runLuaBufferDirect((String) handler, null);
		} else if (handler instanceof LuaFunction) {
			((LuaFunction) handler).executeWithoutReturnValue(args);
		}
	}
}
