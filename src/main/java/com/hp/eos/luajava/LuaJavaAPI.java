/*
 * Static entry points that native Lua glue calls with a raw state pointer: each wraps the pointer
 * in a LuaState, reads arguments from the Lua stack, pushes results and returns how many values it
 * pushed. The index, newindex and gc functions forward table access to Java objects that implement
 * the compatible interfaces, while setInterval, clearInterval, async and the JSON functions serve
 * scripts directly. invoke resolves a method from several candidate spellings through getMethod,
 * which converts each stack argument with compareTypes, then calls it either inline under the
 * state lock or, for "_COROUTINE_" methods, on the shared pool before resuming the coroutine.
 * Failures are mostly reported to Lua as a message followed by false.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LuaJavaAPI {
    /**
     * Shared by async and coroutine-style invoke; at most three tasks run at once and further
     * tasks wait in the pool's queue.
     */
    private final static Executor asyncExecutor = Executors.newFixedThreadPool(3);

    private LuaJavaAPI() {

    }

    /**
     * Java method for supporting LuaTable compatible index extension
     */
    public static int index(long luaState, LuaTableCompatibleIndex obj, Object key) {
        // results counts the values pushed; it stays 0 when obj is null or declines the key.
        int results = 0;

        if (obj != null) {
            LuaState L = new LuaState(luaState);
            Object value = obj.index(key);
            // IGNORE_VALUE is compared by identity, so only that sentinel means "not handled" and
            // a null value is still pushed.
            if (value != LuaTableCompatibleIndex.IGNORE_VALUE) {
                L.pushObject(value);
                results = 1;
            }
        }

        return results;
    }

    /**
     * Java method for supporting LuaTable GC
     */
    public static int gc(long luaState, LuaTableCompatibleGC obj) {
        if (obj != null) {
            obj.__gc();
        }

        // Nothing is pushed, so 0 values are reported.
        return 0;
    }

    /**
     * Handle number property index based on the delegate object
     */
    public static int index(long luaState, LuaTableCompatibleIndex obj, double key) {
        // Same as the Object overload, for numeric keys.
        int results = 0;

        if (obj != null) {
            LuaState L = new LuaState(luaState);
            Object value = obj.index(key);
            if (value != LuaTableCompatibleIndex.IGNORE_VALUE) {
                L.pushObject(value);
                results = 1;
            }
        }

        return results;
    }

    /**
     * Java method for supporting LuaTable compatible new index
     */
    public static int newindex(long luaState, LuaTableCompatibleNewIndex obj, Object key) {
        // The assigned value sits at the top of the stack (-1); the result is 1 only when obj
        // exists and its newindex accepted the assignment.
        return obj != null && obj.newindex(key, (new LuaState(luaState)).toObject(-1)) ? 1 : 0;
    }

    /**
     * Java method for supporting LuaTable compatible new index
     */
    public static int newindex(long luaState, LuaTableCompatibleNewIndex obj, double key) {
        int results = 0;

        if (obj != null) {
            LuaState L = new LuaState(luaState);
            // The value is read from the top of the stack, as in the Object-key overload.
            if (obj.newindex(key, L.toObject(-1))) {
                results = 1;
            }
        }

        return results;
    }

    /**
     * Start a timer, which executes a lua function after an interval for n times<br></br>
     * Parameters:
     * <li>function - the lua function to execute</li>
     * <li>seconds - the interval to trigger</li>
     * <li>repeat - Optional, the repeat times to trigger, infinity by default</li>
     * <p>
     * Return:
     * <li>a timer handle, which can be passed to clearInterval to clear the timer</li>
     */
    public static int setInterval(long luaState) {
        int results = 0;

        LuaState co = new LuaState(luaState);

        // With fewer than two arguments nothing is created and no values are returned.
        if (co.getTop() >= 2) {
            Object ofunc = co.toObject(1);
            // A nil first argument is ignored silently, with no error values.
            if (ofunc == null) {
                //do nothing
            } else if (!(ofunc instanceof LuaFunction)) {
                // Error convention shared by these functions: the message, then false, so 2
                // values.
                co.pushString("setInterval requires function as the first parameter.");
                co.pushBoolean(false);
                results = 2;
            } else {
                double sec = co.toNumber(2);

                // A zero or negative interval creates no timer and returns no values.
                if (sec > 0) {
                    long repeat = Long.MAX_VALUE;

                    if (co.getTop() > 2) {
                        // The cast truncates, so a repeat of 2.9 becomes 2.
                        repeat = (long) co.LcheckNumber(3);
                    }

                    EOSTimer timer = new EOSTimer((LuaFunction) ofunc, sec, repeat);
                    // The timer object is what a script later passes to clearInterval.
                    co.pushObject(timer);
                    results = 1;
                }
            }
        }

        return results;
    }

    /**
     * encode lua tables to json string
     */
    public static int jsonEncode(long luaState) {
        int results = 0;

        LuaState L = new LuaState(luaState);

        if (L.getTop() >= 1) {
            // Lua tables arrive from toObject as a Map or a List, which JSONUtil converts to JSON.
            Object obj = L.toObject(1);
            try {
                if (obj == null) {
                    L.pushNil();
                    results = 1;
                } else if (obj instanceof Map) {
                    JSONObject jsonObject = JSONUtil.fromJavaMap((Map) obj);
                    L.pushString(jsonObject.toString());
                    results = 1;
                } else if (obj instanceof List) {
                    JSONArray jsonArray = JSONUtil.fromJavaList((List) obj);
                    L.pushString(jsonArray.toString());
                    results = 1;
                } else if (obj instanceof String) {
                    // A string is encoded as a quoted, escaped JSON string, so the text a"b
                    // becomes "a\"b".
                    L.pushString(JSONObject.quote((String) obj));
                    results = 1;
                } else if (obj instanceof Double) {
                    // Numbers are returned unchanged as Lua numbers, not as JSON text.
                    L.pushNumber((Double) obj);
                    results = 1;
                } else {
                    // Any other type, such as a boolean, gives an error pair.
                    L.pushString("unsupported encode type");
                    L.pushBoolean(false);
                    results = 2;
                }
            } catch (JSONException e) {
                L.pushString(e.getLocalizedMessage());
                L.pushBoolean(false);
                results = 2;
            }
        }

        return results;
    }

    /**
     * decode json string to lua table
     */
    public static int jsonDecode(long luaState) {
        int results = 0;

        LuaState L = new LuaState(luaState);

        if (L.getTop() >= 1) {
            String json = L.toString(1);

            if (json != null) {
                // A leading byte order mark is dropped before trimming so that the first-character
                // checks below see "{" or "[".
                if (json.startsWith("\uFEFF")) {
                    json = json.substring(1);
                }
                json = json.trim();

                try {
                    // Only objects and arrays are accepted, chosen by the first character; scalar
                    // JSON such as 42 or "x" takes the error branch.
                    if (json.startsWith("{")) {
                        JSONObject jsonObject = new JSONObject(json);
                        L.pushObject(JSONUtil.toHashMap(jsonObject));
                        results = 1;
                    } else if (json.startsWith("[")) {
                        JSONArray jsonArray = new JSONArray(json);
                        L.pushObject(JSONUtil.toArrayList(jsonArray));
                        results = 1;
                    } else {
                        // Decode errors return nil then a message that ends with the input text,
                        // unlike the message-then-false pairs elsewhere.
                        L.pushNil();
                        L.pushString("invalid json format. - " + json);
                        results = 2;
                    }
                } catch (Exception e) {
                    L.pushNil();
                    L.pushString(e.getLocalizedMessage() + " - " + json);
                    results = 2;
                }
            }
        }

        return results;
    }

    /**
     * Execute a function in the async thread-pool.<br></br>
     * Parameters:
     * <li>a lua function</li>
     * <li>parameters for the lua function</li>
     */
    public static int async(long luaState) {
        int results = 0;

        final LuaState co = new LuaState(luaState);

        if (co.getTop() >= 1) {
            Object ofunc = co.toObject(1);
            if (ofunc == null) {
                //do nothing
            } else if (!(ofunc instanceof LuaFunction)) {
                co.pushString("async requires function as the first parameter.");
                co.pushBoolean(false);
                results = 2;
            } else {
                int size = co.getTop() - 1;
                if (size >= 0) {
                    Object[] args = new Object[size];

                    if (co.getTop() > 1) {
                        // Extra arguments at slots 2..top fill args[0..]; for async(f, "a", b),
                        // size is 2 and args holds the values of "a" and b.
                        for (int argIndex = 2; argIndex <= co.getTop(); argIndex++) {
                            args[argIndex - 2] = co.toObject(argIndex);
                        }
                    }

                    System.out.println("async begin");
                    final Object finalOfunc = ofunc;
                    final Object[] finalArgs = args;
                    // The function runs on a pool thread after async has returned, and async
                    // itself pushes no values.
                    asyncExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ((LuaFunction) finalOfunc).executeWithoutReturnValue(finalArgs);

                            // Once the function has run, it is passed to OSUtils.unref.
                            OSUtils.unref(finalOfunc);
                            System.out.println("async end");
                        }
                    });
                }

            }
        }

        return results;
    }

    /**
     * clear an interval timer if it's not finished<br></br>
     * Parameters:
     * <li>timer - the timer to clear</li>
     */
    public static int clearInterval(long luaState) {
        int results = 0;

        LuaState L = new LuaState(luaState);

        if (L.getTop() >= 1) {
            Object otimer = L.toObject(1);
            if (otimer == null) {
                //do nothing
            } else if (!(otimer instanceof EOSTimer)) {
                L.pushString("clearInterval requires timer as the first parameter.");
                L.pushBoolean(false);
                results = 2;
            } else {
                EOSTimer timer = (EOSTimer) otimer;
                // A nil timer is ignored; a valid one is cleared and nothing is pushed.
                timer.clear();
            }
        }

        return results;
    }

    /**
     * Java method for supporting LuaTable compatible methods calling
     */
    public static int invoke(final long luaState, final Object obj, final String methodName) {
        final LuaState L = new LuaState(luaState);

        final LuaState root = L.rootState();
        int results;
        // A LuaJavaClosure skips reflection and reports its own count of pushed values.
        if (obj instanceof LuaJavaClosure) {
            LuaJavaClosure closure = (LuaJavaClosure) obj;
            results = closure.closeure(L);
        } else {
            final int top = L.getTop();
            // Stack slot 1 holds the target object, so a method takes top - 1 arguments; getMethod
            // fills this array with the converted values.
            final Object[] objs = new Object[top - 1];
            Method method = null;

            // Names are tried in order and the first one with a matching method wins.
            ArrayList<String> possibleNames = new ArrayList<String>();
            possibleNames.add("_COROUTINE_" + methodName);
            possibleNames.add("_LUA_" + methodName);
            if (methodName.contains("_")) {
                // convert snake_case to camelCase
                StringBuilder sb = new StringBuilder(methodName);
                int idx = 0;

                do {
                    idx = sb.indexOf("_", idx);
                    // Conversion stops at an underscore in position 0 or at the end, so "_foo" and
                    // "foo_" keep those underscores.
                    if (idx <= 0 || sb.length() <= idx + 1) {
                        break;
                    }
                    String first = sb.substring(idx + 1, idx + 2);
                    // Each "_x" becomes "X" in place, so "get_user_name" becomes "getUserName";
                    // idx is not advanced because the replaced character is no longer an
                    // underscore.
                    sb.replace(idx, idx + 2, first.toUpperCase(Locale.US));
                } while (true);

                // For "do_it" the candidates are _COROUTINE_do_it, _LUA_do_it, _LUA_doIt, doIt and
                // do_it.
                possibleNames.add("_LUA_" + sb.toString());
                possibleNames.add(sb.toString());
            }
            possibleNames.add(methodName);

            Class<?> clazz = obj.getClass();
            boolean coroutine = false;
            for (int i = 0; i < possibleNames.size(); ++i) {
                String name = possibleNames.get(i);
                method = getMethod(L, clazz, name, objs, top);
                if (method != null) {
                    // Only a match on the "_COROUTINE_" name, in a state that can run coroutines,
                    // takes the background path; otherwise that method is called inline.
                    coroutine = i == 0 && L.canCoroutine();
                    break;
                }
            }

            if (method == null) {
                // The message lists every candidate name that was tried.
                L.pushString("Invalid method '" + possibleNames + "' on "
                        + getDescription(obj));
                L.pushBoolean(false);
                results = 2;
            } else {
                try {
                    // Making the method accessible lets a public method declared in a non-public
                    // class be invoked reflectively.
                    if (Modifier.isPublic(method.getModifiers())) {
                    	method.setAccessible(true);
                    }

                    // Static methods are refused with an error pair.
                    if (!Modifier.isStatic(method.getModifiers())) {
	                    if (coroutine) {
	                        // The root state's count is raised while the task runs and lowered
	                        // after the coroutine has been resumed.
	                        root.incrRef();
	                        final Method m = method;
	                        asyncExecutor.execute(new Runnable() {

	                            @Override
	                            public void run() {
	                                try {
	                                    // The task pauses 10 ms before calling; an interruption is
	                                    // ignored and the call goes ahead.
	                                    Thread.sleep(10);
	                                } catch (InterruptedException e) {
	                                }

	                                int count = 0;
	                                try {
	                                	// The object can see the calling state only for the
	                                	// duration of the call, after which it is reset to null.
	                                	if (obj instanceof LuaTableCompatibleState) {
	                						((LuaTableCompatibleState)obj).setCurrentState(L);
	                					}

	                					Object ret = m.invoke(obj, objs);

	                					if (obj instanceof LuaTableCompatibleState) {
		        							((LuaTableCompatibleState)obj).setCurrentState(null);
		        						}

	                                    // A PackedArray spreads several return values: an array of
	                                    // 2 pushes both, then true, giving a count of 3.
	                                    if (ret instanceof PackedArray) {
	                                        PackedArray packedArray = (PackedArray) ret;
	                                        Object[] array = packedArray.array;

	                                        for (Object element : array) {
	                                            L.pushObject(element);
	                                        }
	                                        L.pushBoolean(true);

	                                        count = array.length + 1;
	                                    } else {
	                                        L.pushObject(ret);
	                                        L.pushBoolean(true);
	                                        count = 2;
	                                    }

	                                } catch (Exception e) {
	                                    // Any failure, including a target exception wrapped by
	                                    // Method.invoke, is returned as the stack-trace text, then
	                                    // false.
	                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                                    PrintStream ps = new PrintStream(bos);
	                                    e.printStackTrace(ps);
	                                    L.pushString(bos.toString());
	                                    L.pushBoolean(false);

	                                    count = 2;
	                                } finally {
	                                    // The coroutine is resumed in every case, with the count
	                                    // of values pushed, which is 0 if nothing was pushed.
	                                    L.resumeForCoroutine(null, count);
	                                }
	                                root.decrRef();
	                            }
	                        });
	                        // invoke pushes nothing on this path; the values reach Lua when the
	                        // task resumes the coroutine.
	                        results = 0;
	                    } else {
	                        try {
	                            // The lock covers the call and the pushes, and the finally block
	                            // releases it even when the call throws; the outer catch then
	                            // reports the error.
	                            L.lock();

	                            if (obj instanceof LuaTableCompatibleState) {
	                				((LuaTableCompatibleState)obj).setCurrentState(L);
	                			}

                                Object ret = method.invoke(obj, objs);

                                if (obj instanceof LuaTableCompatibleState) {
        							((LuaTableCompatibleState)obj).setCurrentState(null);
        						}

                                // The results are the values first, then true, matching the
                                // coroutine path.
                                if (ret instanceof PackedArray) {
                                    PackedArray packedArray = (PackedArray) ret;
                                    Object[] array = packedArray.array;

                                    for (Object element : array) {
                                        L.pushObject(element);
                                    }
                                    L.pushBoolean(true);

                                    results = array.length + 1;
                                } else {
                                    L.pushObject(ret);
                                    L.pushBoolean(true);
                                    results = 2;
                                }
	                        } finally {
	                            L.unlock();
	                        }
	                    }
                    }
                    else {
                    	L.pushString("Forbidden static method '" + methodName + "' on "
                        + getDescription(obj));
                        L.pushBoolean(false);
                        results = 2;
                    }

                } catch (Exception e) {
                    // Reflection failures, such as an exception thrown inside the method, become
                    // the stack-trace text, then false.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    PrintStream ps = new PrintStream(bos);
                    e.printStackTrace(ps);
                    L.pushString(bos.toString());
                    L.pushBoolean(false);
                    results = 2;
                }
            }
        }
        return results;
    }

    /**
     * Can handle Delegate class
     */
    private static Object getDescription(Object o) {
        // In error messages a Delegate is shown by its target.
        return o instanceof Delegate ? ((Delegate) o).getTarget() : o;
    }

    /**
     * Converts stack slot idx for a parameter of the given type. A Lua boolean, string or number
     * that the parameter cannot hold throws, so that getMethod tries the next method.
     */
    private static Object compareTypes(LuaState L, Class<?> parameter, int idx) {
        Object o = null;

        if (L.isBoolean(idx)) {
            if (parameter.isPrimitive() ? parameter != boolean.class
                    : !parameter.isAssignableFrom(Boolean.class)) {
                throw new IllegalArgumentException("not a boolean parameter: " + parameter);
            }

            o = Boolean.valueOf(L.toBoolean(idx));
        } else if (L.type(idx) == LuaState.LUA_TSTRING) {
            // No parsing is done: a string fits only String or one of its supertypes, such as
            // Object or CharSequence.
            if (parameter.isAssignableFrom(String.class)) {
                o = L.toString(idx);
            } else {
                throw new IllegalArgumentException("not a string parameter: " + parameter);
            }
        } else if (L.type(idx) == LuaState.LUA_TNUMBER) {
            Double db = L.toNumber(idx);

            // If the number cannot be converted to the parameter type, the raw Double is passed
            // instead, to a parameter that can hold it.
            o = LuaState.convertLuaNumber(db, parameter);
            if (o == null && parameter.isAssignableFrom(Double.class)) {
                o = db;
            } else if (o == null) {
                throw new IllegalArgumentException("not a number parameter: " + parameter);
            }
        } else if (L.type(idx) == LuaState.LUA_TTABLE) {
            // Tables and other types are passed through without a check, so a mismatch surfaces
            // later as an exception from Method.invoke.
            o = L.toObject(idx);
        } else if (L.isNil(idx)) {
            // Nil becomes null even for a primitive parameter, in which case Method.invoke throws.
            o = null;
        } else {
            o = L.toObject(idx);
        }

        return o;
    }

    private static Method getMethod(LuaState L, Class<?> clazz, String methodName, Object[] retObjs, int top) {
        // A scratch array keeps a candidate that fails partway from overwriting the caller's
        // retObjs.
        Object[] objs = new Object[top - 1];
        // getMethods returns public methods, including inherited ones, in no specified order, so
        // among overloads of equal arity the first that converts is chosen.
        Method[] methods = clazz.getMethods();

        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                Class[] parameters = method.getParameterTypes();

                // Arity must equal the number of stack slots after the self slot.
                if (parameters.length == top - 1) {
                    boolean failed = false;

                    for (int j = 0; j < parameters.length; j++) {
                        try {
                            // Parameter j is read from stack slot j + 2, since slot 1 is the
                            // object.
                            objs[j] = compareTypes(L, parameters[j], j + 2);
                        } catch (Exception e) {
                            e.printStackTrace();
                            failed = true;
                            break;
                        }
                    }

                    if (!failed) {
                        for (int k = 0; k < objs.length; ++k) {
                            retObjs[k] = objs[k];
                        }

                        return method;
                    }
                }
            }
        }

        // null tells invoke to try the next candidate name.
        return null;
    }
}
