/*
 * Every public entry takes the universe lock through enter() and releases it through leave(). The
 * outermost enter first drains the references and holders that finalizers released, and the
 * outermost leave closes the native state once the holder count has fallen to 0. push turns Java
 * values into Lua values, recursing through lists, maps and tables. toObject walks the other way,
 * turning tables into a List or Map. run and pcall execute code inside a per-thread pcall count,
 * which canCoroutine reads to decide whether yielding is allowed.
 */
package com.hp.eos.luajava;

import android.util.Log;

import com.hp.eos.android.utils.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A Lua 5.2 thread, reached through the JNI glue of luajava.c. {@code new LuaState()} opens a new
 * universe (a lua_State with the bridge installed); {@code new LuaState(handle)} wraps a thread
 * handed in by a call from Lua. All threads of a universe share one recursive lock, which every
 * entry here takes, and one holder count: the universe closes when the count drops to 0.
 */
public class LuaState {
    private static final String TAG = LuaState.class.getSimpleName();

    /**
     * Lua's registry pseudo-index.
     */
    public static final int REGISTRYINDEX = -1001000;

    /**
     * A sentinel for run meaning that no environment is set on the loaded chunk.
     */
    private static final int NO_ENV = -2;

    private static final int LUA_TNIL = 0;
    private static final int LUA_TBOOLEAN = 1;
    public static final int LUA_TNUMBER = 3;
    public static final int LUA_TSTRING = 4;
    public static final int LUA_TTABLE = 5;
    private static final int LUA_TFUNCTION = 6;
    private static final int LUA_TUSERDATA = 7;

    /**
     * This is the resume status for a coroutine that yielded; 0 means it ended, and any higher
     * status is an error.
     */
    private static final int LUA_YIELD = 1;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The universes by the handle of their main thread.
     */
    private static final Map<Long, Universe> UNIVERSES = new ConcurrentHashMap<Long, Universe>();

    private static String proxyHost;
    private static int proxyPort;
    private static String dnsServers;
    private static volatile boolean verbose;

    public enum LUA_GC {
        /**
         * gc passes this value to nGc as its "what" argument.
         */
        LUA_GCCOLLECT(2);

        private final int what;

        LUA_GC(int what) {
            this.what = what;
        }
    }

    static {
        // The library must be loaded before nInit, because every native method below lives in it.
        loadLibrary();
        nInit();
    }

    /**
     * The state shared by every thread of one lua_State.
     */
    private static final class Universe {
        /**
         * The handle of the main thread. It is the key in UNIVERSES and the thread on which
         * coroutine errors are raised.
         */
        final long main;
        /**
         * The lock is reentrant, so a thread that already holds it (for example LuaFunction.call,
         * which then calls pushObject) can enter again; a hold count of 1 marks the outermost
         * entry.
         */
        final ReentrantLock lock = new ReentrantLock();
        /**
         * Finalizer threads add to this queue without holding the lock, which is why it is a
         * concurrent queue.
         */
        final ConcurrentLinkedQueue<Integer> releasedRefs = new ConcurrentLinkedQueue<Integer>();
        /**
         * Threads running a pcall started from Java, which Lua may not yield across.
         */
        final Map<Long, Integer> pcalls = new HashMap<Long, Integer>();
        /**
         * incrRef adds holders; decrRef and drained releasedHolders subtract them. A count of 0 or
         * below marks the universe for closing.
         */
        int holders;
        /**
         * This count is guarded by synchronized (releasedRefs) rather than the lock, because
         * finalizers change it.
         */
        int releasedHolders;
        /**
         * This only marks the universe for closing. The real close waits for the outermost leave,
         * so a nested entry never loses its state while it is still running.
         */
        boolean closing;
        /**
         * The field is volatile because isValid reads it without taking the lock.
         */
        volatile boolean closed;
        /**
         * The main thread's wrapper. LuaFunctions made by toJava hold it rather than a coroutine's
         * wrapper.
         */
        LuaState root;

        Universe(long main) {
            this.main = main;
        }
    }

    private final long L;

    private final Universe u;

    public LuaState() {
        L = nNewState();
        u = new Universe(L);
        u.root = this;
        // Registering the new universe lets a thread handle from Lua be mapped back to it through
        // nMainThread.
        UNIVERSES.put(L, u);
    }

    public LuaState(long handle) {
        L = handle;
        // A coroutine's handle resolves through its main thread. A universe that was never
        // registered, or was already closed and removed, throws here.
        u = UNIVERSES.get(nMainThread(handle));
        if (u == null) {
            throw new IllegalStateException("Unknown Lua state " + handle);
        }
    }

    /**
     * This constructor is used by newThread and rootState to share the universe without looking it
     * up.
     */
    private LuaState(long handle, Universe universe) {
        L = handle;
        u = universe;
    }

    private static void loadLibrary() {
        String path = System.getProperty("luajava.library");
        // Without the luajava.library property, the library is loaded by name from the library
        // path.
        if (path == null) {
            System.loadLibrary("luajava");
            return;
        }
        try {
            System.load(path);
        } catch (UnsatisfiedLinkError e) {
            // Already loaded by another class loader (a second test sandbox): load a copy.
            try {
                // The temporary copy has a different file name, so it loads as a separate library.
                // If making the copy fails, the original link error is rethrown.
                File copy = File.createTempFile("luajava", ".so");
                copy.deleteOnExit();
                FileUtils.copyFile(new File(path), copy);
                System.load(copy.getAbsolutePath());
            } catch (IOException io) {
                throw e;
            }
        }
    }

    public static void hello() {
        Log.i(TAG, "Lua bridge ready: " + nVersion());
    }

    public static void setProxy(String host, int port) {
        proxyHost = host;
        proxyPort = port;
    }

    public static void setGlobalVerbose(boolean value) {
        verbose = value;
    }

    public static void setDNSServers(String servers) {
        dnsServers = servers;
    }

    public static void unzip(String zip, String folder) throws IOException {
        InputStream in = new FileInputStream(zip);
        try {
            ZipUtil.unzip(in, folder);
        } finally {
            // The stream is closed even when unzip throws.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Converts a Lua number for a Java parameter of the given type, or returns null when the type
     * takes no number conversion.
     */
    public static Object convertLuaNumber(Double value, Class<?> type) {
        // Narrowing truncates toward zero: 2.9 gives 2 and -2.9 gives -2. int and long saturate
        // (1e10 gives Integer.MAX_VALUE), while short and byte wrap: 70000.0 gives 4464 and 300.0
        // gives 44.
        if (type == int.class || type == Integer.class) {
            return value.intValue();
        } else if (type == long.class || type == Long.class) {
            return value.longValue();
        } else if (type == float.class || type == Float.class) {
            return value.floatValue();
        } else if (type == double.class || type == Double.class) {
            // The same Double instance is returned unchanged.
            return value;
        } else if (type == short.class || type == Short.class) {
            return value.shortValue();
        } else if (type == byte.class || type == Byte.class) {
            return value.byteValue();
        }
        // Types without a numeric conversion, such as String.class or boolean.class, get null.
        return null;
    }

    /**
     * Called by the glue: whether a call from Lua on this thread may yield.
     */
    static boolean canYield(long handle) {
        // A temporary wrapper is built just for this check, so an unknown handle throws
        // IllegalStateException from the constructor.
        return new LuaState(handle).canCoroutine();
    }

    // ---- lifetime and locking

    public void incrRef() {
        // This takes the lock directly rather than through enter, so it neither checks closed nor
        // drains released references.
        u.lock.lock();
        try {
            u.holders++;
        } finally {
            u.lock.unlock();
        }
    }

    public void decrRef() {
        u.lock.lock();
        try {
            // For example, holders 1 becomes 0 and sets closing. leave then closes at once if this
            // is the outermost entry; if it is nested, the enclosing leave closes instead. Once
            // closed, the count is not changed again.
            if (!u.closed && --u.holders <= 0) {
                u.closing = true;
            }
        } finally {
            leave();
        }
    }

    public boolean isValid() {
        // This reads the volatile flag without taking the lock, so the answer may change right
        // afterward.
        return !u.closed;
    }

    public LuaState rootState() {
        if (u.root == null) {
            u.root = new LuaState(u.main, u);
        }
        return u.root;
    }

    public void lock() {
        enter();
    }

    public void unlock() {
        leave();
    }

    /**
     * Called by a finalizer, which must not touch Lua: the reference and the holder are released
     * the next time the universe is entered.
     */
    void release(int ref, boolean holder) {
        if (ref != -2) {
            u.releasedRefs.add(ref);
        }
        if (holder) {
            synchronized (u.releasedRefs) {
                u.releasedHolders++;
            }
        }
    }

    private void enter() {
        u.lock.lock();
        // The closed check runs after the lock is taken, so it cannot race with the close in
        // leave. The lock is released here because callers run enter before their try, and their
        // finally block will not run.
        if (u.closed) {
            u.lock.unlock();
            throw new IllegalStateException("The Lua state is closed.");
        }
        // Draining happens only on an outermost entry, never on a nested one.
        if (u.lock.getHoldCount() == 1) {
            Integer ref;
            while ((ref = u.releasedRefs.poll()) != null) {
                nUnref(L, REGISTRYINDEX, ref);
            }
            synchronized (u.releasedRefs) {
                if (u.releasedHolders > 0) {
                    // For example, holders 3 with 3 released gives 0, so closing is set and the
                    // matching leave closes the universe.
                    u.holders -= u.releasedHolders;
                    u.releasedHolders = 0;
                    u.closing = u.holders <= 0;
                }
            }
        }
    }

    private void leave() {
        try {
            // Only the outermost leave may close. closed is set before nClose so that any later
            // enter fails.
            if (u.lock.getHoldCount() == 1 && u.closing && !u.closed) {
                u.closed = true;
                // The entry is removed before the native close, so LuaState(handle) no longer
                // finds this universe.
                UNIVERSES.remove(u.main);
                nClose(u.main);
            }
        } finally {
            u.lock.unlock();
        }
    }

    // ---- stack

    public int getTop() {
        enter();
        try {
            return nGetTop(L);
        } finally {
            leave();
        }
    }

    public void setTop(int idx) {
        enter();
        try {
            nSetTop(L, idx);
        } finally {
            leave();
        }
    }

    public void pop(int n) {
        enter();
        try {
            // Setting the top to -n-1 drops n values: n=2 gives setTop(-3), which removes the top
            // two.
            nSetTop(L, -n - 1);
        } finally {
            leave();
        }
    }

    public void pushValue(int idx) {
        enter();
        try {
            nPushValue(L, idx);
        } finally {
            leave();
        }
    }

    public void pushNil() {
        enter();
        try {
            nPushNil(L);
        } finally {
            leave();
        }
    }

    public void pushBoolean(boolean value) {
        enter();
        try {
            nPushBoolean(L, value);
        } finally {
            leave();
        }
    }

    public void pushNumber(double value) {
        enter();
        try {
            nPushNumber(L, value);
        } finally {
            leave();
        }
    }

    public void pushString(String value) {
        enter();
        try {
            push(value);
        } finally {
            leave();
        }
    }

    public void pushObject(Object value) {
        enter();
        try {
            push(value);
        } finally {
            leave();
        }
    }

    public void pushJavaClosure(LuaJavaClosure closure) {
        enter();
        try {
            nPushClosure(L, closure);
        } finally {
            leave();
        }
    }

    public void pushGlobalObject(String name, Object value) {
        enter();
        try {
            push(value);
            // The value pushed just above is popped into the global, so the stack ends where it
            // started.
            nSetGlobal(L, name);
        } finally {
            leave();
        }
    }

    public void pushRegistyObject(String key, Object value) {
        enter();
        try {
            push(value);
            // The value is stored in the registry under a string key and popped.
            nSetField(L, REGISTRYINDEX, key);
        } finally {
            leave();
        }
    }

    public void newTable() {
        enter();
        try {
            nNewTable(L);
        } finally {
            leave();
        }
    }

    public void getGlobal(String name) {
        enter();
        try {
            nGetGlobal(L, name);
        } finally {
            leave();
        }
    }

    public void setGlobal(String name) {
        enter();
        try {
            nSetGlobal(L, name);
        } finally {
            leave();
        }
    }

    public void getField(int idx, String key) {
        enter();
        try {
            nGetField(L, idx, key);
        } finally {
            leave();
        }
    }

    public void setField(int idx, String key) {
        enter();
        try {
            nSetField(L, idx, key);
        } finally {
            leave();
        }
    }

    public void getTable(int idx) {
        enter();
        try {
            nGetTable(L, idx);
        } finally {
            leave();
        }
    }

    public void setTable(int idx) {
        enter();
        try {
            nSetTable(L, idx);
        } finally {
            leave();
        }
    }

    public void rawGetI(int idx, int n) {
        enter();
        try {
            nRawGetI(L, idx, n);
        } finally {
            leave();
        }
    }

    public int getMetaTable(int idx) {
        enter();
        try {
            return nGetMetaTable(L, idx);
        } finally {
            leave();
        }
    }

    public int setMetaTable(int idx) {
        enter();
        try {
            return nSetMetaTable(L, idx);
        } finally {
            leave();
        }
    }

    public int next(int idx) {
        enter();
        try {
            return nNext(L, idx);
        } finally {
            leave();
        }
    }

    public void concat(int n) {
        enter();
        try {
            nConcat(L, n);
        } finally {
            leave();
        }
    }

    public void xmove(LuaState to, int n) {
        enter();
        try {
            // Only this universe's lock is taken for the move to the "to" thread.
            nXMove(L, to.L, n);
        } finally {
            leave();
        }
    }

    // ---- reading values

    public int type(int idx) {
        enter();
        try {
            return nType(L, idx);
        } finally {
            leave();
        }
    }

    public boolean isNil(int idx) {
        return type(idx) == LUA_TNIL;
    }

    public boolean isBoolean(int idx) {
        return type(idx) == LUA_TBOOLEAN;
    }

    public boolean isFunction(int idx) {
        return type(idx) == LUA_TFUNCTION;
    }

    public boolean isJavaObject(int idx) {
        // This is true for userdata carrying a Java object and also for tables that had one
        // attached by pushCompatible.
        return toJavaObject(idx) != null;
    }

    public Object toJavaObject(int idx) {
        enter();
        try {
            return nToJava(L, idx);
        } finally {
            leave();
        }
    }

    public Object toObject(int idx) {
        enter();
        try {
            // The absolute index stays valid while toJava pushes keys during a table walk. A fresh
            // seen map per call lets repeated or cyclic tables map to one Java object within a
            // single conversion.
            return toJava(nAbsIndex(L, idx), new HashMap<Long, Object>());
        } finally {
            leave();
        }
    }

    public String toString(int idx) {
        enter();
        try {
            byte[] bytes = nToString(L, idx);
            // A null result means the value has no string form; the bytes are decoded as UTF-8.
            return bytes == null ? null : new String(bytes, UTF8);
        } finally {
            leave();
        }
    }

    public double toNumber(int idx) {
        enter();
        try {
            return nToNumber(L, idx);
        } finally {
            leave();
        }
    }

    public boolean toBoolean(int idx) {
        enter();
        try {
            return nToBoolean(L, idx);
        } finally {
            leave();
        }
    }

    /**
     * The number at idx; anything else is an error that the calling Lua code receives.
     */
    public double LcheckNumber(int idx) {
        enter();
        try {
            if (!nIsNumber(L, idx)) {
                throw new IllegalArgumentException("bad argument #" + idx + " (number expected)");
            }
            return nToNumber(L, idx);
        } finally {
            leave();
        }
    }

    // ---- references, threads, calls and chunks

    public int Lref(int idx) {
        enter();
        try {
            // The value on top is stored in the registry table at idx, and its integer key is
            // returned.
            return nRef(L, idx);
        } finally {
            leave();
        }
    }

    public void LunRef(int idx, int ref) {
        // Negative refs are ignored, including -2. The lock is taken directly and a closed
        // universe is skipped silently, so this can be called after close without throwing.
        if (ref < 0) {
            return;
        }
        u.lock.lock();
        try {
            if (!u.closed) {
                nUnref(L, idx, ref);
            }
        } finally {
            u.lock.unlock();
        }
    }

    /**
     * A new coroutine, left on this thread's stack and anchored until it ends or is unbound.
     */
    public LuaState newThread() {
        enter();
        try {
            // The coroutine shares this universe, and therefore its lock and holder count.
            return new LuaState(nNewThread(L), u);
        } finally {
            leave();
        }
    }

    public void unbindThreadTable() {
        enter();
        try {
            nUnbindThread(L);
        } finally {
            leave();
        }
    }

    /**
     * Starts this coroutine with the function below the nargs arguments, or resumes it from a
     * yield with nargs results. Returns 0 when it ended, 1 when it yielded, and above 1 on an
     * error, whose message is left on top.
     */
    public int resumeForCoroutine(LuaState from, int nargs) {
        enter();
        try {
            // A null "from" is passed to the native code as handle 0.
            int status = nResume(L, from == null ? 0 : from.L, nargs);
            // A yielded coroutine stays bound so it can be resumed later. An ended one (0) or a
            // failed one (2 or above, after reportError) is unbound.
            if (status != LUA_YIELD) {
                if (status > LUA_YIELD) {
                    reportError();
                }
                nUnbindThread(L);
            }
            return status;
        } finally {
            leave();
        }
    }

    public int pcall(int nargs, int nresults, int errfunc) {
        enter();
        try {
            return protectedCall(nargs, nresults, errfunc);
        } finally {
            leave();
        }
    }

    /**
     * Whether this thread runs as a coroutine that may yield now: not the main thread and not
     * inside a pcall started from Java.
     */
    public boolean canCoroutine() {
        enter();
        try {
            // For example, the main thread gives false, a coroutine inside a pcall started from
            // Java gives false, and a coroutine at its top level gives true.
            return L != u.main && !u.pcalls.containsKey(L);
        } finally {
            leave();
        }
    }

    public int runBuffer(String code, String name) {
        return run(code.getBytes(UTF8), name, NO_ENV);
    }

    public int runBuffer(String code, String name, int envRef) {
        return run(code.getBytes(UTF8), name, envRef);
    }

    public int runData(byte[] data, String name, int envRef) {
        return run(data, name, envRef);
    }

    public int gc(LUA_GC what, int data) {
        enter();
        try {
            return nGc(L, what.what, data);
        } finally {
            leave();
        }
    }

    // ---- internals, called with the lock held

    private int run(byte[] code, String name, int envRef) {
        enter();
        try {
            int top = nGetTop(L);
            // With a name, the chunk is named "@" plus the name; without one, the source text
            // itself names the chunk.
            String chunkName = name != null ? "@" + name : new String(code, UTF8);
            int status = nLoad(L, code, chunkName);
            if (status == 0) {
                if (envRef != NO_ENV) {
                    nSetEnv(L, envRef);
                }
                // The chunk runs with no arguments and no results, inside the pcall count, so code
                // in it cannot yield.
                status = protectedCall(0, 0, 0);
            }
            // Both load errors and runtime errors reach reportError.
            if (status != 0) {
                reportError();
            }
            // Resetting the top drops the error message or any leftover values, so the stack ends
            // as it began.
            nSetTop(L, top);
            return status;
        } finally {
            leave();
        }
    }

    private int protectedCall(int nargs, int nresults, int errfunc) {
        // The per-thread depth lets nested pcalls on one thread restore correctly: none to 1 and
        // back to removed, or 1 to 2 and back to 1.
        Integer depth = u.pcalls.get(L);
        u.pcalls.put(L, depth == null ? 1 : depth + 1);
        try {
            return nPcall(L, nargs, nresults, errfunc);
        } finally {
            if (depth == null) {
                u.pcalls.remove(L);
            } else {
                u.pcalls.put(L, depth);
            }
        }
    }

    /**
     * Shows the error message on top of the stack, which stays there. A coroutine that failed can
     * run nothing more, so the message is shown from the main thread.
     */
    private void reportError() {
        byte[] message = nToString(L, -1);
        if (message == null) {
            // A message that has no string form is replaced by a fixed text.
            message = "Lua error".getBytes(UTF8);
        }
        if (verbose) {
            Log.e(TAG, new String(message, UTF8));
        }
        if (L == u.main) {
            nLuaError(L);
        } else {
            // A copy of the message is pushed on the main thread and raised there. setTop(-2) then
            // pops that copy, while the original stays on this coroutine's stack.
            nPushString(u.main, message);
            nLuaError(u.main);
            nSetTop(u.main, -2);
        }
    }

    private void push(Object o) {
        // The order of checks decides the Lua form. An ILuaReference that is also
        // LuaTableCompatible goes through pushReference; anything unmatched, such as a Character,
        // becomes Java userdata; an Integer 5 becomes the number 5.0.
        if (o == null) {
            nPushNil(L);
        } else if (o instanceof Boolean) {
            nPushBoolean(L, (Boolean) o);
        } else if (o instanceof Number) {
            nPushNumber(L, ((Number) o).doubleValue());
        } else if (o instanceof String) {
            nPushString(L, ((String) o).getBytes(UTF8));
        } else if (o instanceof LuaFunction) {
            int ref = ((LuaFunction) o).ref;
            // A function whose reference was already released (-2) is pushed as nil.
            if (ref == -2) {
                nPushNil(L);
            } else {
                nRawGetI(L, REGISTRYINDEX, ref);
            }
        } else if (o instanceof LuaTable) {
            LuaTable table = (LuaTable) o;
            // The list part fills keys 1..n and the map entries go into the same table.
            pushList(table.list);
            pushEntries(table.map);
        } else if (o instanceof ILuaReference) {
            pushReference((ILuaReference) o);
        } else if (o instanceof LuaTableCompatible) {
            pushCompatible(o);
        } else if (o instanceof PackedArray) {
            pushList(Arrays.asList(((PackedArray) o).array));
        } else if (o instanceof Object[]) {
            pushList(Arrays.asList((Object[]) o));
        } else if (o instanceof List) {
            pushList((List<?>) o);
        } else if (o instanceof Map) {
            nNewTable(L);
            pushEntries((Map<?, ?>) o);
        } else {
            nPushJava(L, o);
        }
    }

    private void pushList(List<?> list) {
        nNewTable(L);
        if (list != null) {
            int i = 1;
            for (Object element : list) {
                push(element);
                // Index -2 is the table just below the pushed element. A null element pushes nil,
                // so [a, null, b] gives t[1]=a and t[3]=b with a hole at 2.
                nRawSetI(L, -2, i++);
            }
        }
    }

    /**
     * Stores the entries into the table on top.
     */
    private void pushEntries(Map<?, ?> map) {
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Null keys are skipped because Lua tables cannot hold a nil key. A null value
                // pushes nil, so that entry is simply absent.
                if (entry.getKey() != null) {
                    push(entry.getKey());
                    push(entry.getValue());
                    // Index -3 is the table below the key and value; the raw set pops both.
                    nRawSet(L, -3);
                }
            }
        }
    }

    /**
     * A snapshot table of the object's fields, whose other keys and method calls reach the object.
     */
    private void pushCompatible(Object o) {
        LuaTable table = ((LuaTableCompatible) o).toLuaTable();
        pushList(table.list);
        pushEntries(table.map);
        // The object is attached after the fields are filled, so toJava on this table later
        // returns the object itself instead of a copy.
        nAttachJava(L, o);
    }

    /**
     * The value of a reference is kept in the registry and pushed again while the reference lives.
     */
    private void pushReference(ILuaReference reference) {
        if (reference.getRef() != -2) {
            nRawGetI(L, REGISTRYINDEX, reference.getRef());
            // If the registry slot still holds the value carrying this very object, it is pushed
            // again, so Lua keeps seeing the same table or userdata.
            if (nToJava(L, -1) == reference) {
                return;
            }
            // A stale value is popped before a fresh one is built.
            nSetTop(L, -2);
        }
        if (reference instanceof LuaTableCompatible) {
            pushCompatible(reference);
        } else {
            nPushJava(L, reference);
        }
        // nRef, like luaL_ref, consumes the top value, so a copy is pushed first to leave the
        // value on the stack.
        nPushValue(L, -1);
        reference.setRef(nRef(L, REGISTRYINDEX));
    }

    private Object toJava(int idx, Map<Long, Object> seen) {
        switch (nType(L, idx)) {
            case LUA_TBOOLEAN:
                return nToBoolean(L, idx);
            case LUA_TNUMBER:
                return nToNumber(L, idx);
            case LUA_TSTRING:
                return new String(nToString(L, idx), UTF8);
            case LUA_TFUNCTION:
                nPushValue(L, idx);
                // The function is referenced in the registry, popping the copy pushed above, and
                // the LuaFunction holds the root state so it stays usable after this coroutine
                // ends.
                return new LuaFunction(rootState(), nRef(L, REGISTRYINDEX));
            case LUA_TUSERDATA:
                return nToJava(L, idx);
            case LUA_TTABLE:
                Object java = nToJava(L, idx);
                // A table with an attached Java object returns that object; any other table is
                // converted.
                return java != null ? java : toCollection(idx, seen);
            default:
                return null;
        }
    }

    /**
     * A table whose keys are exactly 1..n becomes a List, any other a Map (numeric keys as Double).
     */
    private Object toCollection(int idx, Map<Long, Object> seen) {
        long pointer = nToPointer(L, idx);
        // A table that contains itself gets the Map registered here, even if it later becomes a
        // List.
        Object known = seen.get(pointer);
        if (known != null) {
            return known;
        }
        Map<Object, Object> map = new HashMap<Object, Object>();
        seen.put(pointer, map);
        // The nil starts the walk; each nNext pops the old key and pushes the next key and its
        // value.
        nPushNil(L);
        while (nNext(L, idx) != 0) {
            int top = nGetTop(L);
            Object key = toJava(top - 1, seen);
            Object value = toJava(top, seen);
            // Keys that convert to null, such as types the switch does not handle, are dropped.
            if (key != null) {
                map.put(key, value);
            }
            // Only the value is popped, leaving the key for the next nNext.
            nSetTop(L, -2);
        }
        // An empty table becomes an empty Map, not a List.
        if (map.isEmpty()) {
            return map;
        }
        Object[] array = new Object[map.size()];
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            Object key = entry.getKey();
            if (!(key instanceof Double)) {
                return map;
            }
            double d = (Double) key;
            // Keys 1.0, 2.0 and 3.0 in a map of size 3 give a List. Keys 1, 2 and 4 fail because 4
            // > 3, and a key of 1.5 fails the floor test. Distinct keys that all lie in range fill
            // each slot exactly once.
            if (d != Math.floor(d) || d < 1 || d > array.length) {
                return map;
            }
            array[(int) d - 1] = entry.getValue();
        }
        // The array is copied into an ArrayList so the result can grow.
        List<Object> list = new java.util.ArrayList<Object>(Arrays.asList(array));
        // Later lookups of this table in the same conversion get the List.
        seen.put(pointer, list);
        return list;
    }

    // ---- native glue (luajava.c)

    private static native void nInit();

    private static native String nVersion();

    private static native long nNewState();

    private static native void nClose(long L);

    /**
     * This is how LuaState(long) finds the universe of a coroutine handle.
     */
    private static native long nMainThread(long L);

    private static native int nAbsIndex(long L, int idx);

    private static native int nGetTop(long L);

    private static native void nSetTop(long L, int idx);

    private static native void nPushValue(long L, int idx);

    private static native void nPushNil(long L);

    private static native void nPushBoolean(long L, boolean value);

    private static native void nPushNumber(long L, double value);

    private static native void nPushString(long L, byte[] value);

    private static native void nPushJava(long L, Object value);

    private static native void nAttachJava(long L, Object value);

    private static native void nPushClosure(long L, Object closure);

    private static native void nNewTable(long L);

    private static native void nGetGlobal(long L, String name);

    private static native void nSetGlobal(long L, String name);

    private static native void nGetField(long L, int idx, String key);

    private static native void nSetField(long L, int idx, String key);

    private static native void nGetTable(long L, int idx);

    private static native void nSetTable(long L, int idx);

    private static native void nRawGetI(long L, int idx, int n);

    private static native void nRawSetI(long L, int idx, int n);

    private static native void nRawSet(long L, int idx);

    private static native int nGetMetaTable(long L, int idx);

    private static native int nSetMetaTable(long L, int idx);

    private static native int nNext(long L, int idx);

    private static native void nConcat(long L, int n);

    private static native void nXMove(long from, long to, int n);

    private static native int nType(long L, int idx);

    private static native boolean nIsNumber(long L, int idx);

    private static native double nToNumber(long L, int idx);

    private static native boolean nToBoolean(long L, int idx);

    private static native byte[] nToString(long L, int idx);

    private static native long nToPointer(long L, int idx);

    /**
     * Returns null when the value carries no Java object; isJavaObject, pushReference and toJava
     * rely on that.
     */
    private static native Object nToJava(long L, int idx);

    private static native int nRef(long L, int idx);

    private static native void nUnref(long L, int idx, int ref);

    private static native long nNewThread(long L);

    private static native void nUnbindThread(long L);

    private static native int nResume(long L, long from, int nargs);

    private static native int nPcall(long L, int nargs, int nresults, int errfunc);

    private static native int nGc(long L, int what, int data);

    private static native int nLoad(long L, byte[] code, String chunkName);

    private static native void nSetEnv(long L, int envRef);

    private static native void nLuaError(long L);
}
