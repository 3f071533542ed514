/*
 * Checks what the program keeps within one process and across a new one: sandbox values, the
 * system database with its expiries and scopes, HTTP cookies stored in that database, app and data
 * file resolution, and the file cache. Each test resets the runtime, selects the "apps" bundle and
 * launches a page; tests that check persistence call Start.reset and start again to act as a new
 * process. The database helper casts the runtime's system database to SystemDatabaseImpl to reach
 * its save and load overloads. The cookie test stops the runtime's server and binds its own at the
 * configured server.http address, so the program's HttpService talks to a handler that records
 * cookies.
 */
package com.hp.eos.android.sandbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.database.SystemDatabaseImpl;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.service.HttpService;
import com.hp.h3c.Assets;
import com.hp.h3c.Start;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the program keeps: sandbox values, the system database and its cookies, app and data files,
 * the file cache; the apps are the test bundle src/test/apps/apps.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Replaced whenever a test starts a new process, so later evals go to the live page.
     */
    private Page page;

    @Before
    public void setUp() throws Exception {
        // Reset comes first so the bundle choice and the launch start from an empty state.
        Start.reset();
        Assets.apps("apps");
        page = start();
    }

    /**
     * Launches the app and waits for its first page, returning that page for Lua evals.
     */
    private static Page start() throws Exception {
        return Start.page(Start.awaitPage(Start.launch()));
    }

    /**
     * Fetched anew on each call, because a reset replaces the database the runtime holds.
     */
    private static SystemDatabaseImpl database() {
        return (SystemDatabaseImpl) RuntimeContext.getSystemDatabase();
    }

    @Test
    public void sandboxValuesFromLuaAndThoseTheProgramStoresAtEachStart() throws Exception {
        // Writes to the app sandbox and to a named map inside it, and reads the device model that
        // the program itself put in the global sandbox.
        Start.eval(page, "sandbox:put_value('answer', 42)"
                + " sandbox:getMap('prefs'):put_value('color', 'blue')"
                + " answer = sandbox:get('answer')"
                + " color = sandbox:getMap('prefs'):get('color')"
                + " model = sandbox:getGlobalSandbox():getMap('$deviceInfo'):get('device.model')", "answer");
        // Lua numbers return as Double, so 42 reads back as 42.0.
        assertEquals(42.0, Start.eval(page, "", "answer"));
        assertEquals("blue", Start.eval(page, "", "color"));
        assertNotNull(Start.eval(page, "", "model"));

        // a new process of the app: what the program stores at its start is there again, values
        // that only Lua put are gone
        Start.reset();
        page = start();
        assertNotNull(Start.eval(page, "model = sandbox:getGlobalSandbox():getMap('$deviceInfo'):get('device.model')",
                "model"));
        // APP_VERSION is one of the values the program stores again at every start.
        assertEquals("1.0.0", Start.eval(page, "version = sandbox:getGlobalSandbox():get('APP_VERSION')",
                "version"));
        assertNull(Start.eval(page, "answer = sandbox:get('answer')", "answer"));
    }

    @Test
    public void systemDatabaseSavesLoadsExpiresAndDeletes() throws Exception {
        SystemDatabaseImpl database = database();
        // The same key under two scopes holds two separate values, read back separately later.
        database.save("name", "Ann", "app");
        database.save("name", "Bob", "other");
        database.save("count", 3.0, "app");
        database.save("prefs", Collections.singletonMap("color", "blue"), "app");
        database.save("list", Arrays.asList("a", "b"), "app");
        database.save("blob", new byte[] { 1, 2, 3 }, "app");
        // Expiry times are given as absolute seconds since the epoch, passed as a double.
        long now = System.currentTimeMillis() / 1000;
        // Expired ten seconds ago, so it is never read back.
        database.save("stale", "old", "app", (double) (now - 10));
        database.save("fresh", "new", "app", (double) (now + 3600));
        database.save("gone", "soon", "app");
        database.delete("gone", "app");
        database.save("cleared", "soon", "app");
        // Saving an empty string over the key leaves nothing to load after the reload.
        database.save("cleared", "", "app");
        database.save("whole", 7, "app");
        database.save("flag", Boolean.TRUE, "app");
        // A Boolean saved is not loaded back, even in the same process.
        assertNull(database.load("flag", "app"));
        // an expiry passes within the process too
        database.save("brief", "moment", "app", (double) (now + 1));
        assertEquals("moment", database.load("brief", "app"));
        // Waits until the clock is past now + 1, that is at least now + 2, so the expiry is
        // strictly in the past.
        while (System.currentTimeMillis() / 1000 <= now + 1) {
            Thread.sleep(50);
        }
        assertNull(database.load("brief", "app"));

        // read back by a new process, from the file
        Start.reset();
        start();
        database = database();
        assertEquals("Ann", database.loadString("name", "app"));
        assertEquals("Bob", database.loadString("name", "other"));
        // Without a scope, nothing is found, though the key exists under two scopes.
        assertNull(database.loadString("name"));
        assertEquals(3.0, database.load("count", "app"));
        assertEquals("blue", ((Map<?, ?>) database.load("prefs", "app")).get("color"));
        assertEquals(Arrays.asList("a", "b"), database.load("list", "app"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) database.load("blob", "app"));
        assertNull(database.load("stale", "app"));
        assertEquals("new", database.load("fresh", "app"));
        assertNull(database.load("gone", "app"));
        assertNull(database.load("cleared", "app"));
        // An int saved comes back as the Double 7.0 once read from the file.
        assertEquals(7.0, database.load("whole", "app"));
        assertNull(database.load("flag", "app"));
    }

    @Test
    public void cookiesAreKeptAndSentBackOnlyToTheServer() throws Exception {
        // the server of server.http sets a cookie; another server sees none of it
        URI serverHttp = URI.create(com.hp.eos.android.conf.SystemConfig.CURRENT.getServerHttp());
        // Frees the configured server.http address so the test's server can bind to it.
        Start.stopServer();
        // Holds the Cookie header of the latest request; a one-element array lets the handler
        // write to it.
        final String[] sent = new String[1];
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sent[0] = exchange.getRequestHeaders().getFirst("Cookie");
                // A path ending in "login" sets the session cookie; every other path sets seen=1.
                exchange.getResponseHeaders().add("Set-Cookie",
                        exchange.getRequestURI().getPath().endsWith("login") ? "session=abc; Path=/" : "seen=1; Path=/");
                // The length 2 matches the "ok" body written next.
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes());
                exchange.close();
            }
        };
        HttpServer server = HttpServer.create(new InetSocketAddress(serverHttp.getHost(), serverHttp.getPort()), 0);
        server.createContext("/", handler);
        server.start();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", handler);
        other.start();
        try {
            String url = serverHttp + "login";
            assertEquals("ok", HttpService.httpService.getAsString(url));
            // The first request goes out with no Cookie header.
            assertNull(sent[0]);
            // Cookies are kept in the system database under key "cookies" in scope "$cookies", in
            // a form containing "session|abc".
            assertTrue(database().loadString("cookies", "$cookies").contains("session|abc"));
            assertEquals("ok", HttpService.httpService.getAsString(serverHttp + "next"));
            // Only the session cookie is sent back; seen=1 was set by this same response, after
            // its request was made.
            assertEquals("session=abc", sent[0]);
            assertEquals("ok", HttpService.httpService.getAsString("http://127.0.0.1:"
                    + other.getAddress().getPort() + "/"));
            // A server at another address receives no cookie at all.
            assertNull(sent[0]);
            // the other server's cookie does not take the place of the server's
            assertTrue(database().loadString("cookies", "$cookies").contains("session|abc"));
        } finally {
            // Both servers are stopped even when an assertion fails, so their ports are freed.
            server.stop(0);
            other.stop(0);
        }
    }

    @Test
    public void appAndDataFilesResolveAndTheFileCacheFollowsChanges() throws Exception {
        // the localized file of the locale (en) before the plain one
        String hello = (String) Start.eval(page, "path = sandbox:resolveFile('app://Bootstrap/text/hello.txt')", "path");
        // The page runs under the en locale, so the English localized file is picked over the
        // plain one.
        assertEquals("english", FileUtils.readFileToString(new File(hello)).trim());
        String data = (String) Start.eval(page, "path = sandbox:resolveFile('data://Bootstrap/notes/a.txt')", "path");
        assertTrue(data, data.endsWith("/data/Bootstrap/notes/a.txt"));
        // A path climbing out of the data directory with ".." resolves to null.
        assertNull(GlobalSandbox.sandbox().getAppSandbox("Bootstrap").getDataFile("../../escape.txt"));

        File file = new File(data);
        FileUtils.writeStringToFile(file, "first");
        assertEquals("first", new String(FileCache.readFile(file)));
        FileUtils.writeStringToFile(file, "second");
        // Moving the modification time two seconds ahead lets the cache tell the new content apart
        // even where file times are coarse.
        file.setLastModified(file.lastModified() + 2000);
        assertEquals("second", new String(FileCache.readFile(file)));

        // least recently used out once the 10 MB are full
        byte[] block = new byte[1024 * 1024];
        FileCache.put("/block/0", 1, block);
        for (int i = 1; i <= 10; i++) {
            FileCache.put("/block/" + i, 1, block);
        }
        assertNull(FileCache.get("/block/0", 1));
        assertNotNull(FileCache.get("/block/10", 1));
        // The second argument is part of the lookup: block 10 stored with 1 is not found with 2.
        assertNull(FileCache.get("/block/10", 2));
    }
}
