/*
 * Drives the launch into each case where start-up stops, and checks the alert text against the
 * string resource for that case. Each test sets one cause: an asset replaced through
 * Assets.change, a refusal code handed to the server, or no active network. Then startAndRead
 * launches, expects no page, and reads and dismisses the alert. Expected texts are looked up by
 * resource name, so they follow the resources rather than literals. setUp resets Start before each
 * test, and accept clears the server's refusal after it.
 */
package com.hp.h3c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts that cannot go on end in an alert whose text comes from the resources.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRefusalTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        Start.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void accept() throws Exception {
        Start.server().refuse(null, null);
    }

    /**
     * Resolves a string resource by name at run time and formats it with args. getIdentifier gives
     * 0 for an unknown name, and getString then throws, so a misspelled name fails the test.
     */
    private String text(String name, Object... args) {
        return context.getString(context.getResources().getIdentifier(name, "string",
                context.getPackageName()), args);
    }

    private String startAndRead() throws Exception {
        // A refused start must end without a page, so awaitPage returning null is checked before
        // the alert is read.
        assertNull(Start.awaitPage(Start.launch()));
        String message = Start.awaitAlert();
        // The alert is dismissed before returning, so each start in a loop begins without this
        // alert open.
        Start.alert().dismiss();
        return message;
    }

    @Test
    public void missingAppProperties() throws Exception {
        // Maps app.properties to null bytes, the case that must end in the property-not-found
        // text.
        Assets.change(Collections.<String, byte[]>singletonMap("app.properties", null));
        assertEquals(text("boot_error_property_notfound"), startAndRead());
    }

    @Test
    public void eachRefusalOfTheServer() throws Exception {
        // Each row is a refusal code, an update URL or null, and the expected text. Code 1-2 gives
        // another text when an update URL comes with it, and that text is formatted with the URL.
        // An empty code and an unlisted one such as 9-9 both give the generic unknown text.
        String[][] refusals = {
                { "1-1", null, text("boot_error_refusal_unknow_app") },
                { "1-2", null, text("boot_error_refusal_invalid_app") },
                { "1-2", "http://update.example/app", text("boot_error_invalid_updateapp",
                        "http://update.example/app") },
                { "2-1", null, text("boot_error_refusal_phone_disabled") },
                { "2-2", null, text("boot_error_refusal_phone_session_timeout") },
                { "3-2", null, text("boot_error_refusal_unknow_user") },
                { "", null, text("boot_error_refusal_unknow") },
                { "9-9", null, text("boot_error_refusal_unknow") } };
        for (String[] refusal : refusals) {
            Start.server().refuse(refusal[0], refusal[1]);
            // The refusal code is the assertion message, so a failure names its row.
            assertEquals(refusal[0], refusal[2], startAndRead());
        }
    }

    @Test
    public void noNetworkOnTheFirstInstall() throws Exception {
        // Clearing the active network info makes the device look offline at start.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(text("boot_error_network_notfound"), startAndRead());
    }

    @Test
    public void appsZipWithoutAppsList() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        // The zip holds only a Bootstrap manifest and no apps.list entry; this must end in the
        // install-failure text.
        out.putNextEntry(new ZipEntry("Bootstrap/default.manifest"));
        out.write("manifest.json\tm1\n".getBytes("UTF-8"));
        out.close();
        Assets.change(Collections.singletonMap("apps.zip", zip.toByteArray()));
        assertEquals(text("boot_error_install_lua_fail"), startAndRead());
    }
}
