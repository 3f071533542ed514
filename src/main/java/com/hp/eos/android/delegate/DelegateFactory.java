package com.hp.eos.android.delegate;

import java.lang.reflect.Proxy;

/**
 * Wraps a delegate in a proxy of its Delegate interfaces, which can be released on its own.
 */
public final class DelegateFactory {

	private DelegateFactory() {
	}

	public static Delegate create(Delegate target) {
		DelegateProxy handler = new DelegateProxy(target);
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Class<?> intf : c.getInterfaces()) {
				register(handler, intf);
			}
		}
		return (Delegate) Proxy.newProxyInstance(target.getClass().getClassLoader(),
				handler.getInterfaces(), handler);
	}

	/**
	 * Registers intf when it is a Delegate, then the interfaces it extends.
	 */
	private static void register(DelegateProxy handler, Class<?> intf) {
		if (Delegate.class.isAssignableFrom(intf)) {
			for (Class<?> known : handler.getInterfaces()) {
				if (known == intf) {
					return;
				}
			}
			handler.register(intf);
			for (Class<?> parent : intf.getInterfaces()) {
				register(handler, parent);
			}
		}
	}
}
