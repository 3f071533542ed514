/*
 * Runs Lua chunks on a fresh LuaState for each test and reads the results back as Java values. The
 * tests cover timers, JSON, async work, calls into Java objects, Java proxies over Lua functions,
 * coroutine-backed methods, table conversion and reference counting. Each test pushes Java objects
 * or runs source through runBuffer, then reads globals with global, which leaves the stack as it
 * found it. Lua numbers come back as Double, so a count is compared as 3.0 rather than 3. Work
 * that finishes on other threads is polled with await.
 */
package com.hp.eos.luajava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lua source run on a real universe, its results read back through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaBridgeTest {

    /**
     * Reached from Lua by its methods.
     */
    public static class Account {
        /**
         * Set by _COROUTINE_fetch to the name of the thread it ran on, so the coroutine test can
         * check that the call left the test thread.
         */
        public String workerThread;

        public double add(double a, double b) {
            return a + b;
        }

        public String getUserName() {
            return "ann";
        }

        /**
         * Lua receives the packed values as separate results, 1 and "two", followed by the true
         * status flag, so the test reads three values a, b and c.
         */
        public PackedArray pair() {
            return new PackedArray(1, "two");
        }

        /**
         * The exception does not reach Lua as a raised error: the call yields a message containing
         * "refused" and false as its status.
         */
        public void fail() {
            throw new IllegalStateException("refused");
        }

        /**
         * The three kind overloads differ only in parameter type; the returned word names the
         * overload the bridge chose for a Lua number, boolean or string.
         */
        public String kind(int n) {
            return "int";
        }

        public String kind(boolean b) {
            return "boolean";
        }

        public String kind(String s) {
            return "string";
        }

        /**
         * Lua calls this as account:fetch, without the prefix; the call runs off the calling
         * thread, and got is assigned the returned string only once it completes.
         */
        public String _COROUTINE_fetch(String what) {
            workerThread = Thread.currentThread().getName();
            return what + " fetched";
        }
    }

    /**
     * Reached from Lua by its properties.
     */
    public static class Profile extends AbstractLuaTableCompatible {
        /**
         * Lua reads it through getName and writes it through setName when it uses profile.name.
         */
        private String name = "ann";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Has a setter but no getter, so Lua can assign profile.level; the test checks the field
         * directly.
         */
        private double level;

        public void setLevel(double level) {
            this.level = level;
        }
    }

    /**
     * Implemented by Lua functions.
     */
    public interface Greeter {
        /**
         * Bound to the Lua function greet_user, the snake case form of the name.
         */
        String greetUser(String name);

        /**
         * Bound to a Lua function with exactly this name, onDone.
         */
        void onDone();

        /**
         * A primitive return type, so the proxy must produce a value even when the Lua function
         * returns none.
         */
        long count();
    }

    private LuaState lua;

    @Before
    public void open() {
        lua = new LuaState();
        // Holds the test's reference, which close drops.
        lua.incrRef();
    }

    @After
    public void close() {
        // The reference-counting test has already dropped the last reference and left the state
        // invalid, so the second decrement is skipped.
        if (lua.isValid()) {
            lua.decrRef();
        }
    }

    /**
     * Pushes the global, converts the top slot and pops it, so each read leaves the stack height
     * unchanged; a nil global comes back as null.
     */
    private Object global(String name) {
        lua.getGlobal(name);
        Object value = lua.toObject(-1);
        lua.pop(1);
        return value;
    }

    private Object await(String name) throws InterruptedException {
        // Polls at most 200 times, 10 ms apart, so it gives up after about two seconds and returns
        // whatever the global then holds, possibly null.
        for (int i = 0; i < 200 && global(name) == null; i++) {
            Thread.sleep(10);
        }
        return global(name);
    }

    @Test
    public void intervalFiresItsCountThenStops() throws Exception {
        // The third argument caps the run at three firings 0.01 s apart, so by the end of the 300
        // ms sleep n has stopped at 3.
        lua.runBuffer("n = 0; t = setInterval(function() n = n + 1 end, 0.01, 3)", null);
        // Cleared before its first 0.05 s tick, so m stays 0.
        lua.runBuffer("m = 0; u = setInterval(function() m = m + 1 end, 0.05); clearInterval(u)", null);
        Thread.sleep(300);
        assertEquals(3.0, global("n"));
        assertEquals(0.0, global("m"));
        // A number in place of a function is refused with false as the second result rather than
        // an error thrown out of runBuffer.
        lua.runBuffer("msg, ok = setInterval(42, 1)", null);
        assertEquals(Boolean.FALSE, global("ok"));
    }

    @Test
    public void jsonRoundTripsAndReportsErrors() {
        // After the round trip, '42' is not accepted by jsonDecode and true is not accepted by
        // jsonEncode; each failure returns a nil or message value and a second value.
        lua.runBuffer("s = jsonEncode({name = 'x', list = {1, 2, 3}})"
                + "; d = jsonDecode(s); name = d.name; count = #d.list; second = d.list[2]"
                + "; bad, why = jsonDecode('42'); nostr, ok = jsonEncode(true)", null);
        assertEquals("x", global("name"));
        assertEquals(3.0, global("count"));
        assertEquals(2.0, global("second"));
        assertNull(global("bad"));
        assertTrue(((String) global("why")).startsWith("invalid json format"));
        assertEquals(Boolean.FALSE, global("ok"));
    }

    @Test
    public void asyncRunsOnThePoolWithItsArguments() throws Exception {
        // Arguments after the function are passed to it; sum is set later, hence await rather than
        // an immediate read.
        lua.runBuffer("async(function(a, b) sum = a + b end, 2, 3)", null);
        assertEquals(5.0, await("sum"));
    }

    @Test
    public void luaCallsJavaMethods() {
        lua.pushGlobalObject("account", new Account());
        // Each Java method call returns its result followed by a status flag: true on success, or
        // the message and false when the method throws.
        lua.runBuffer("total, ok = account:add(2, 3); user = account:get_user_name()"
                + "; a, b, c = account:pair(); err, failed = account:fail()", null);
        assertEquals(5.0, global("total"));
        assertEquals(Boolean.TRUE, global("ok"));
        assertEquals("ann", global("user"));
        assertEquals(1.0, global("a"));
        assertEquals("two", global("b"));
        assertEquals(Boolean.TRUE, global("c"));
        assertEquals(Boolean.FALSE, global("failed"));
        assertTrue(((String) global("err")).contains("refused"));

        // of overloads, the one whose parameter takes the argument
        lua.runBuffer("n = account:kind(1); b = account:kind(true); s = account:kind('x')", null);
        assertEquals("int boolean string", global("n") + " " + global("b") + " " + global("s"));
    }

    @Test
    public void luaReadsAndWritesJavaProperties() {
        Profile profile = new Profile();
        lua.pushGlobalObject("profile", profile);
        // The read goes through the getter and the writes through the setters; level needs only a
        // setter to be written.
        lua.runBuffer("before = profile.name; profile.name = 'bob'; profile.level = 2.5", null);
        assertEquals("ann", global("before"));
        assertEquals("bob", profile.getName());
        assertEquals(2.5, profile.level, 0);
    }

    @Test
    public void proxyCallsLuaFunctionsByNameOrSnakeCase() {
        lua.runBuffer("function greet_user(n) return 'hi ' .. n end; function onDone() done = true end"
                + "; function count() end", null);
        Greeter greeter = (Greeter) LuaProxyBuilder.buildProxy(Greeter.class, lua, 2);
        assertEquals("hi ann", greeter.greetUser("ann"));
        // no result for a long: its zero
        assertEquals(0L, greeter.count());
        greeter.onDone();
        assertEquals(Boolean.TRUE, global("done"));
    }

    @Test
    public void coroutineMethodResumesWithItsResult() throws Exception {
        Account account = new Account();
        lua.pushGlobalObject("account", account);
        lua.runBuffer("function go() got = account:fetch('page') end", null);
        lua.getGlobal("go");
        LuaFunction go = (LuaFunction) lua.toObject(-1);
        lua.pop(1);
        // Returns without waiting; got is assigned only after fetch completes elsewhere, so it is
        // polled with await.
        go.executeWithoutReturnValue();
        assertEquals("page fetched", await("got"));
        assertNotEquals(Thread.currentThread().getName(), account.workerThread);
    }

    @Test
    public void tablesConvertBothWays() {
        lua.runBuffer("list = {'a', 'b'}; map = {k = 1, [3] = 'three'}; empty = {}", null);
        // A table with only sequence keys becomes a List.
        assertEquals(2, ((List<?>) global("list")).size());
        Map<?, ?> map = (Map<?, ?>) global("map");
        assertEquals(1.0, map.get("k"));
        // Integer keys come back as Double like every Lua number, so the key 3 is looked up as
        // 3.0.
        assertEquals("three", map.get(3.0));
        // An empty table comes back as a Map, not a List.
        assertTrue(global("empty") instanceof Map);
    }

    @Test
    public void functionCalledLaterFromAnotherThreadThenReleased() throws Exception {
        lua.runBuffer("function double(x) return x * 2 end", null);
        lua.getGlobal("double");
        final LuaFunction f = (LuaFunction) lua.toObject(-1);
        lua.pop(1);
        final Object[] result = new Object[1];
        Thread other = new Thread() {
            @Override
            public void run() {
                // The function was obtained on the test thread and is called here from another
                // thread; the argument 21 doubles to 42.0.
                result[0] = f.executeWithReturnValue(21);
            }
        };
        other.start();
        other.join();
        assertEquals(42.0, result[0]);
        // Releasing the function's reference invalidates only the function; the state stays valid
        // until the reference taken in open is dropped.
        f.unref();
        assertFalse(f.isValid());
        assertTrue(lua.isValid());
        lua.decrRef();
        assertFalse(lua.isValid());
    }

    @Test
    public void failedChunkLeavesTheStackBalanced() {
        int top = lua.getTop();
        // runBuffer returns nonzero both for a syntax error and for a runtime error; the second
        // argument is a chunk name.
        assertNotEquals(0, lua.runBuffer("this is not lua", null));
        assertNotEquals(0, lua.runBuffer("error('boom')", "failing.lua"));
        // Neither failure leaves its message or anything else on the stack.
        assertEquals(top, lua.getTop());
    }
}
