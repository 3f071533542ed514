/*
 * Invocation handler for dynamic proxies over a Delegate target: register collects the interfaces
 * to build the proxy from, and invoke forwards calls to the target. A call to Delegate.release
 * drops the target, and after that every call logs a warning and returns a default value;
 * getTarget returns the target itself. Methods annotated with UIThread are posted to the UI thread
 * through RuntimeContext, and the caller gets the default value at once, so their real result is
 * only logged. Any throwable is logged and then rethrown.
 */
package com.hp.eos.android.delegate;

import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.luajava.LuaState;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.reflect.MethodUtils;

class DelegateProxy implements InvocationHandler {
	private static final String TAG = DelegateProxy.class.getSimpleName();
	/**
	 * Resolved once and compared with Method.equals, so only the method as declared in Delegate
	 * matches.
	 */
	private static final Method RELEASE_METHOD = MethodUtils.getAccessibleMethod(Delegate.class, "release",
			new Class[0]);
	private static final Method GET_TARGET_METHOD = MethodUtils.getAccessibleMethod(Delegate.class, "getTarget",
			new Class[0]);
	private Delegate target;
	/**
	 * Interfaces come out of getInterfaces in the order they were registered.
	 */
	private List<Class<?>> interfaces;

	public DelegateProxy(Delegate target) {
		this.target = target;
		interfaces = new ArrayList<Class<?>>();
	}

	public void register(Class<?> intf) {
		interfaces.add(intf);
	}

	public Class<?>[] getInterfaces() {
		return interfaces.toArray(new Class[interfaces.size()]);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object ret = null;
		try {
			// A null target means release has already run.
			if (this.target == null) {
				Log.w(TAG, String.format("Unable to invoke %s on released proxy.", method.getName()));

				ret = defaultValue(method);
			} else {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, String.format("Delegate - %s.%s",
							this.target.getClass().getName(), method.getName()));
				}

				if (method.equals(RELEASE_METHOD)) {
					release();

					ret = defaultValue(method);
				} else if (method.equals(GET_TARGET_METHOD)) {
					ret = this.target;
				} else {
					// The caller does not wait for a UI-thread call; the target's exceptions are
					// logged there and never reach the caller.
					if (method.isAnnotationPresent(UIThread.class)) {

						final Method theMethod = method;
						final Object[] theArgs = args;
						RuntimeContext.runOnUiThread(new Runnable() {
							public void run() {
								if (Log.isLoggable(DelegateProxy.TAG, Log.DEBUG)) {
									Log.d(DelegateProxy.TAG, String.format("Run \"%s\" in UI thread.", theMethod));
								}

								try {
									// The target field is read when the runnable runs, not when it
									// is posted.
									Object ret = theMethod.invoke(target, theArgs);
									if (theMethod.getReturnType() != Void.TYPE) {
										Log.w(DelegateProxy.TAG,
												String.format("Run \"%s\" in UI thread, and get: %s", theMethod, ret));

									}
								} catch (Exception e) {
									Log.w(DelegateProxy.TAG, e);
								}
							}
						});
						ret = defaultValue(method);
					} else {
						// Exceptions from the target arrive wrapped in InvocationTargetException
						// and are rethrown as they are by the catch below.
						ret = method.invoke(target, args);
					}
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, t);
			throw t;
		}

		return ret;
	}

	/**
	 * Returns null for object and void return types and false for boolean. For other primitives it
	 * returns their own boxed zero, which the proxy unboxes.
	 */
	private Object defaultValue(Method method) {
		Class<?> returnType = method.getReturnType();

		Object ret = null;
		if (returnType.isPrimitive() && !returnType.equals(Void.TYPE)) {
			if (returnType.equals(Boolean.TYPE)) {
				ret = Boolean.FALSE;
			} else {
				try {
					// char is built directly; the other numeric primitives come from converting
					// 0.0 with LuaState.convertLuaNumber.
					ret = returnType.equals(Character.TYPE) ? Character.valueOf((char) 0)
							: LuaState.convertLuaNumber(Double.valueOf(0), returnType);
				} catch (ClassCastException e) {
					Log.e(TAG, "Unable to generate the default value for " + returnType);

					throw e;
				}
			}
		}
		return ret;
	}

	/**
	 * Releases the target before clearing the fields, so that invoke's null check then sends every
	 * later call to defaultValue.
	 */
	private synchronized void release() {  
		this.target.release();

		this.interfaces.clear();
		this.interfaces = null;
		this.target = null;
	}
}
