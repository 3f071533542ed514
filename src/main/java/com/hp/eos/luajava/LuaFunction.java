package com.hp.eos.luajava;

/**
 * A Lua function held in the registry of its universe. Calls may come from any thread: each takes
 * the universe lock.
 */
public class LuaFunction extends LuaRef {

    /**
     * Lua's LUA_MULTRET.
     */
    private static final int ALL_RESULTS = -1;

    LuaFunction(LuaState state, int ref) {
        super(state);
        this.ref = ref;
    }

    /**
     * Runs the function as a new coroutine, so that it may yield (alert, confirm, coroutine
     * methods); it goes on when it is resumed.
     */
    public void executeWithoutReturnValue(Object... args) {
        if (!isValid() || !state.isValid()) {
            return;
        }
        state.lock();
        try {
            LuaState co = state.newThread();
            state.pop(1);
            co.rawGetI(LuaState.REGISTRYINDEX, ref);
            for (Object arg : args) {
                co.pushObject(arg);
            }
            co.resumeForCoroutine(state, args.length);
        } finally {
            state.unlock();
        }
    }

    /**
     * Calls the function and returns its first result, or null on an error.
     */
    public Object executeWithReturnValue(Object... args) {
        Object[] results = call(1, args);
        return results == null || results.length == 0 ? null : results[0];
    }

    /**
     * With withReturnValues, calls the function and returns all its results (null on an error);
     * without, runs it as executeWithoutReturnValue does and returns null.
     */
    public Object[] executeWithReturnValuesArrayArguments(boolean withReturnValues, Object[] args) {
        if (withReturnValues) {
            return call(ALL_RESULTS, args);
        }
        executeWithoutReturnValue(args);
        return null;
    }

    private Object[] call(int nresults, Object[] args) {
        if (!isValid() || !state.isValid()) {
            return null;
        }
        state.lock();
        try {
            int top = state.getTop();
            state.rawGetI(LuaState.REGISTRYINDEX, ref);
            for (Object arg : args) {
                state.pushObject(arg);
            }
            Object[] results = null;
            if (state.pcall(args.length, nresults, 0) == 0) {
                results = new Object[state.getTop() - top];
                for (int i = 0; i < results.length; i++) {
                    results[i] = state.toObject(top + 1 + i);
                }
            }
            state.setTop(top);
            return results;
        } finally {
            state.unlock();
        }
    }

    /**
     * A finalizer must not touch Lua: the reference is released when the universe is next entered.
     */
    @Override
    protected void finalize() throws Throwable {
        if (ref != -2 || !decrRefed) {
            state.release(ref, !decrRefed);
            ref = -2;
            decrRefed = true;
        }
    }
}
