/*
 * Lets Lua read and assign keys on a Java object by mapping each non-empty string key to a getter
 * or setter found by reflection. A key such as "title" becomes getTitle or setTitle, and the
 * "_LUA_"-prefixed name is tried before the plain one. The search covers the declared methods of
 * the runtime class and then each superclass, stopping before Object. A Double coming from Lua is
 * narrowed to the setter's numeric parameter type. Setters marked UIThread run on the UI thread;
 * all others run on the calling thread.
 */
package com.hp.eos.android.event.notification;

import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaTableCompatibleIndex;
import com.hp.eos.luajava.LuaTableCompatibleNewIndex;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses expose a property just by declaring a matching get or set method; private ones work
 * too, because each is made accessible before it is invoked.
 */
public class AbstractLuaTableCompatible implements LuaTableCompatibleIndex,
        LuaTableCompatibleNewIndex {
    protected final String TAG = getClass().getName();

    /**
     * Returns true as soon as a one-argument setter accepts the value, even if the invocation then
     * fails or is deferred to the UI thread. Returns false for a non-string or empty key, or when
     * no setter accepts the value.
     */
    @Override
    public boolean newindex(Object key, final Object value) {
        if (key instanceof String) {
            String rawKey = (String) key;
            if (StringUtils.isNotEmpty(rawKey)) {
                // java methods
                String methodName = "set" + StringUtils.capitalize(rawKey);
                // Within one class both prefixed and plain names are tried before moving up, so a
                // subclass's plain setter wins over a superclass's "_LUA_" setter.
                String[] possibles = new String[] { "_LUA_" + methodName,
                        methodName };
                Class<?> clazz = getClass();
                do {
                    Method[] methods = clazz.getDeclaredMethods();
                    for (String name : possibles) {
                        for (final Method method : methods) {
                            if (method.getName().equals(name)) {
                                Class<?>[] parameters = method
                                        .getParameterTypes();
                                // Overloads with another argument count are skipped; same-named
                                // one-argument overloads are tried in the unspecified order
                                // getDeclaredMethods gives, until one accepts.
                                if (parameters.length == 1) {
                                    boolean success = invokeMethod(this,
                                            method, parameters[0], value);
                                    if (success) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    clazz = clazz.getSuperclass();
                } while (clazz != Object.class);
            }
        }
        return false;
    }

    /**
     * Returns the first getter result that is not IGNORE_VALUE, so a getter can return
     * IGNORE_VALUE to defer to the next candidate. Getters that take arguments fail inside invoke
     * and are passed over the same way.
     */
    @Override
    public Object index(Object key) {
        Object ret;
        if (key instanceof String) {
            String rawKey = (String) key;
            if (StringUtils.isNotEmpty(rawKey)) {
                // java methods
                String methodName = "get" + StringUtils.capitalize(rawKey);
                String[] possibles = new String[] { "_LUA_" + methodName,
                        methodName };
                Class<?> clazz = getClass();
                do {
                    Method[] methods = clazz.getDeclaredMethods();
                    for (String name : possibles) {
                        for (Method method : methods) {
                            if (method.getName().equals(name)) {
                                ret = invokeGetMethod(this, method);
                                if (ret != LuaTableCompatibleIndex.IGNORE_VALUE) {
                                    return ret;
                                }
                            }
                        }
                    }
                    clazz = clazz.getSuperclass();
                } while (clazz != Object.class);
            }
        }

        return LuaTableCompatibleIndex.IGNORE_VALUE;
    }

    /**
     * A void getter is only logged and still invoked, so Lua receives null from it. Any exception
     * becomes IGNORE_VALUE.
     */
    private Object invokeGetMethod(Object target, Method method) {
        Object o;
        try {
            if (method.getReturnType() == void.class) {
                Log.e(TAG, String.format(
                        "expect none-void return on get method => \"%s\"",
                        method));
            }
            method.setAccessible(true);
            o = method.invoke(target);
        } catch (Exception e) {
            Log.w(TAG,
                    String.format("Unable to invoke \"%s\"", method),
                    e);
            o = LuaTableCompatibleIndex.IGNORE_VALUE;
        }
        return o;
    }

    private boolean invokeMethod(final Object target, final Method method,
            Class<?> parameter, Object o) {
        // Used only by the timing printout after a UI-thread call, so that figure includes the
        // time spent waiting in the UI queue.
        final long start = System.currentTimeMillis();
        // Only a Double is converted. For example, 3.7 becomes 3.7f for float, 3 for int or long
        // (truncated); a double parameter takes it as it is. A Double with none of these targets
        // returns false. Other mismatched types and null pass through and fail inside invoke,
        // which is only logged.
        if (o != null && !parameter.isAssignableFrom(o.getClass())) {
            if (o instanceof Double) {
                if (parameter.isAssignableFrom(Float.class)
                        || parameter.isAssignableFrom(float.class)) {
                    o = Float.valueOf(((Double) o).floatValue());
                } else if (parameter.isAssignableFrom(Integer.class)
                        || parameter.isAssignableFrom(int.class)) {
                    o = ((Double) o).intValue();
                } else if (parameter.isAssignableFrom(Long.class)
                        || parameter.isAssignableFrom(long.class)) {
                    o = ((Double) o).longValue();
                } else if (parameter == double.class) {
                    // invoke unboxes the Double
                } else {
                    return false;
                }
            }
        }
        boolean uithread = method.isAnnotationPresent(UIThread.class);
        if (!uithread) {
            try {
                // Only interfaces the runtime class implements directly are checked;
                // getDeclaredMethod throws when an interface lacks the signature, and that case is
                // ignored.
                for (Class<?> intfClass : target.getClass().getInterfaces()) {
                    try {
                        Method m = intfClass.getDeclaredMethod(
                                method.getName(), method.getParameterTypes());
                        if (m.isAnnotationPresent(UIThread.class)) {
                            uithread = true;
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (uithread) {
            // The conversion above may have reassigned o, so the anonymous Runnable needs this
            // final copy.
            final Object fvalue = o;
            // newindex has already returned true by the time this runs, so a failure here is only
            // logged.
            RuntimeContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        method.setAccessible(true);
                        method.invoke(target, fvalue);
                    } catch (Exception e) {
                        Log.w(TAG,
                                String.format("Unable to invoke \"%s\" in UI thread",
                                        method), e);
                    }
                    System.out.println(System.currentTimeMillis()-start+"----1->" + method.getName() + "===name=>" + target.getClass().getSimpleName() + "===value=" +fvalue+"==="+ target.toString());
                }
            });
        } else {
            try {
                method.setAccessible(true);
                method.invoke(target, o);
            } catch (Exception e) {
                Log.w(TAG,
                        String.format(
                                "Unable to invoke \"%s\" in non-UI thread",
                                method), e);
            }
        }
        return true;
    }
}
