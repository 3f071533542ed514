package com.hp.eos.android.service;

import android.util.Log;

import com.hp.eos.luajava.LuaState;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * The services by name. A service is built on first use, by the constructor that takes the
 * arguments it was registered with; one instance per name serves Java and Lua alike. Registering a
 * name again replaces the earlier service.
 */
public final class ESRegistry {
    private static final String TAG = ESRegistry.class.getSimpleName();

    private static final ESRegistry INSTANCE = new ESRegistry();

    private final Map<String, Registration> services = new HashMap<String, Registration>();

    private static final class Registration {
        final Class<? extends IService> type;
        final Object[] args;
        IService instance;

        Registration(Class<? extends IService> type, Object[] args) {
            this.type = type;
            this.args = args;
        }
    }

    private ESRegistry() {
    }

    public static ESRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void registerService(String name, Class<? extends IService> type, Object... args) {
        services.put(name, new Registration(type, args));
    }

    /**
     * The service of that name, or null when there is none or it cannot be built.
     */
    public synchronized IService getService(String name) {
        Registration registration = services.get(name);
        if (registration == null) {
            return null;
        }
        if (registration.instance == null) {
            registration.instance = create(registration.type, registration.args);
        }
        return registration.instance;
    }

    public IService getService(String name, LuaState L) {
        return getService(name);
    }

    /**
     * Uses the first public constructor whose parameters take the arguments.
     */
    private static IService create(Class<? extends IService> type, Object[] args) {
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == args.length && accepts(parameters, args)) {
                try {
                    return (IService) constructor.newInstance(args);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to create the service " + type.getName(), e);
                    return null;
                }
            }
        }
        Log.e(TAG, "No constructor of " + type.getName() + " takes the registered arguments.");
        return null;
    }

    private static boolean accepts(Class<?>[] parameters, Object[] args) {
        for (int i = 0; i < parameters.length; i++) {
            if (args[i] != null && !parameters[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
