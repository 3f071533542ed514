package com.hp.eos.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.DelegateFactory;
import com.hp.eos.android.model.ListModel;
import com.hp.eos.android.model.ToolBarModel;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.view.refreshable.PullToRefreshBase;
import com.hp.h3c.Assets;
import com.hp.h3c.Start;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Lists, the tool bar and web views of a page, built from its JSON and driven by its Lua and by the
 * user; the page is the index page of the test bundle src/test/apps/lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private static final long TIMEOUT = 10000;

    private Page page;

    @Before
    public void setUp() throws Exception {
        Start.reset();
        // the older list, which the framework does not register, as an app built on it would
        WidgetFactory.register("oldlist", ListModel.class, ListWidget.class);
        Assets.apps("lists");
        page = Start.page(Start.awaitPage(Start.launch()));
        Start.idle();
    }

    private AbstractUIWidget<?> widget(String id) {
        return (AbstractUIWidget<?>) Start.eval(page, "", id);
    }

    private Object lua(String script, String global) throws Exception {
        Object value = Start.eval(page, script, global);
        Start.idle();
        return value;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The texts of the rows the list shows, top to bottom; an empty string for a row without one.
     */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = text(list.getChildAt(i));
            texts.add(text == null ? "" : text.getText().toString());
        }
        return texts;
    }

    private static TextView text(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView text = text(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private ListView listView(String id) {
        return (ListView) ((SectionListWidget) widget(id)).getListView();
    }

    @Test
    public void listShowsItsItemsGroupedInSections() throws Exception {
        ListView contacts = listView("contacts");
        assertEquals(Arrays.asList("A", "Alice", "Anna", "Amy", "B", "Bob"), rows(contacts));
        // the first row of a section takes the header template, the last the footer template
        assertEquals(0xff0000ff, text(contacts.getChildAt(1)).getCurrentTextColor());
        assertEquals(0xffff0000, text(contacts.getChildAt(3)).getCurrentTextColor());
        assertEquals(0xff000000, text(contacts.getChildAt(5)).getCurrentTextColor());

        // the index bar: a touch on B scrolls to B's section
        LinearLayout bar = (LinearLayout) ((ViewGroup) widget("contacts").innerView()).getChildAt(1);
        assertEquals(26, bar.getChildCount());
        touch(bar, MotionEvent.ACTION_DOWN, 5, bar.getChildAt(1).getTop() + 1);
        Start.idle();
        assertEquals(4, contacts.getSelectedItemPosition() < 0 ? contacts.getFirstVisiblePosition()
                : contacts.getSelectedItemPosition());

        lua("contacts:scrollToIndexByTitle('A', false)", "contacts");
        assertEquals(0, contacts.getFirstVisiblePosition());

        // new data from Lua replaces the rows
        lua("contacts:setDataProvider({ items = { { letter = 'C', name = { text = 'Carl' } } } })",
                "contacts");
        assertEquals(Arrays.asList("", "Carl"), rows(contacts));

        // data from a timer, off the main thread, reaches the adapter on the main thread: a layout
        // in between still finds the rows that the list was told of
        lua("setInterval(function() contacts:setDataProvider({ items = { { name = { text = 'Dora' } },"
                + " { name = { text = 'Dan' } } } }); provided = true end, 0.1, 1)", "contacts");
        long end = System.currentTimeMillis() + TIMEOUT;
        while (Start.eval(page, "", "provided") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        contacts.requestLayout();
        contacts.measure(MeasureSpec.makeMeasureSpec(contacts.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contacts.getHeight(), MeasureSpec.EXACTLY));
        contacts.layout(contacts.getLeft(), contacts.getTop(), contacts.getRight(), contacts.getBottom());
        assertEquals(Arrays.asList("", "Carl"), rows(contacts));
        Start.idle();
        assertEquals(Arrays.asList("", "Dora", "Dan"), rows(contacts));
    }

    @Test
    public void listAsksLuaForSectionsRowsAndLayouts() throws Exception {
        ListView numbers = listView("numbers");
        assertEquals(Arrays.asList("S0", "0:0", "0:1", "0:2", "S1", "1:0", "1:1"), rows(numbers));
        assertEquals(25, numbers.getChildAt(1).getHeight());

        lua("numbers:set__row_count(function(list, section) return 1 end); numbers:reload()", "numbers");
        assertEquals(Arrays.asList("S0", "0:0", "S1", "1:0"), rows(numbers));
        // section 1's header comes to the top, its row 0 under the pinned header
        lua("numbers:scrollTo(1, 0)", "numbers");
        assertEquals(2, numbers.getSelectedItemPosition() < 0 ? numbers.getFirstVisiblePosition()
                : numbers.getSelectedItemPosition());
        // reloaded from a timer, off the main thread
        lua("setInterval(function() numbers:set__row_count(function() return 2 end); numbers:reload();"
                + " reloaded = true end, 0.1, 1)", "numbers");
        assertEquals(Boolean.TRUE, Start.await(page, "reloaded"));
        Start.idle();
        assertEquals(Arrays.asList("S0", "0:0", "0:1", "S1", "1:0", "1:1"), rows(numbers));
    }

    @Test
    public void listIsPulledDownToRefresh() throws Exception {
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) ((ViewGroup) widget("contacts").innerView()).getChildAt(0);
        touch(pull, MotionEvent.ACTION_DOWN, 5, 10);
        touch(pull, MotionEvent.ACTION_MOVE, 5, 50);
        touch(pull, MotionEvent.ACTION_MOVE, 5, 100);
        assertEquals(Boolean.TRUE, lua("", "pullReady"));
        // the header shows the list's dragDownLayout
        assertEquals("Pull", text(pull.getChildAt(0)).getText().toString());
        touch(pull, MotionEvent.ACTION_UP, 5, 100);
        assertEquals(Boolean.TRUE, Start.await(page, "refreshed"));
        // the page's Lua closes the header from a timer, off the main thread
        long end = System.currentTimeMillis() + TIMEOUT;
        while (pull.getChildAt(0).getHeight() != 0 && System.currentTimeMillis() < end) {
            Start.idle();
        }
        assertEquals(0, pull.getChildAt(0).getHeight());
    }

    @Test
    public void olderListTakesItsIndexTitles() throws Exception {
        ViewGroup root = (ViewGroup) widget("older").innerView();
        LinearLayout bar = (LinearLayout) root.getChildAt(1);
        assertEquals(3, bar.getChildCount());
        assertEquals("X", ((TextView) bar.getChildAt(0)).getText().toString());
    }

    @Test
    public void toolbarShowsItsItemsAndRunsTheirScripts() throws Exception {
        LinearLayout bar = (LinearLayout) widget("bar").innerView();
        assertEquals(4, bar.getChildCount());
        assertEquals("Back", ((TextView) bar.getChildAt(0)).getText().toString());
        assertEquals(1f, ((LinearLayout.LayoutParams) bar.getChildAt(1).getLayoutParams()).weight, 0f);
        assertEquals(20, bar.getChildAt(2).getLayoutParams().width);
        // an image button is as tall as 80% of the bar, and as wide as the image's proportion
        assertEquals(35, bar.getChildAt(3).getHeight());
        assertEquals(35, bar.getChildAt(3).getWidth());

        bar.getChildAt(0).performClick();
        assertEquals("back", lua("", "pressed"));
        bar.getChildAt(3).performClick();
        assertEquals("image", lua("", "pressed"));

        lua("bar:addChild({ type = 'button', label = 'More', onclick = \"pressed = 'more'\" })", "bar");
        assertEquals(5, bar.getChildCount());
        bar.getChildAt(4).performClick();
        assertEquals("more", lua("", "pressed"));
        // an item that cannot show keeps its place, so an index names the same item in the bar
        // and in its model
        lua("bar:addChild({ type = 'button', image = 'images/none.png' })", "bar");
        assertEquals(6, bar.getChildCount());
        lua("bar:update_index('{\"type\": \"button\", \"label\": \"Last\"}', 5); bar:removeChildAt(0)", "bar");
        List<ToolBarModel.ToolBarItemModel> items = ((ToolBarModel) widget("bar").getModel()).getSubitems();
        assertEquals(5, bar.getChildCount());
        assertEquals(5, items.size());
        assertEquals("Last", ((TextView) bar.getChildAt(4)).getText().toString());
        assertEquals("Last", items.get(4).getLabel());
        lua("bar:removeAllChildren()", "bar");
        assertEquals(0, bar.getChildCount());
    }

    @Test
    public void webViewLoadsRunsScriptAndHandsOnLinks() throws Exception {
        // a page that the app's files do not hold is reported
        assertEquals("app://Bootstrap/../lost.html", Start.awaitAlert());
        WebView web = (WebView) widget("web").innerView();
        ShadowWebView shadow = shadowOf(web);
        assertTrue(shadow.getLastLoadedUrl().startsWith("file://"));
        assertTrue(shadow.getLastLoadedUrl().endsWith("/apps/Bootstrap/web/index.html"));
        assertTrue(shadowOf((WebView) widget("site").innerView()).getLastLoadedUrl()
                .endsWith("/data/Bootstrap/site/index.html"));
        assertTrue(shadowOf((WebView) widget("tabs").innerView()).getLastLoadedUrl()
                .endsWith("/apps/Bootstrap/web/index.html"));

        lua("web:loadURL('http://127.0.0.1:18481/page.html')", "web");
        assertEquals("http://127.0.0.1:18481/page.html", shadow.getLastLoadedUrl());
        lua("web:execute('go()')", "web");
        assertEquals("javascript:try{go();}catch(err){;}", shadow.getLastLoadedUrl());
        lua("web:loadHTML('<b>Hello</b>', 'web')", "web");
        assertEquals("<b>Hello</b>", shadow.getLastLoadDataWithBaseURL().data);
        assertTrue(shadow.getLastLoadDataWithBaseURL().baseUrl.endsWith("/apps/Bootstrap/web/"));

        // links: the scheme handler Lua set, and external: links handed to the system
        WebViewClient client = shadow.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "app:go"));
        assertEquals("app:go", Start.await(page, "handled"));
        // the handler has the web view as a delegate; released, it answers defaults
        Delegate delegate = DelegateFactory.create((Delegate) widget("web"));
        delegate.release();
        assertEquals(0f, ((AbstractWidgetDelegate) delegate).getAlpha(), 0f);
        assertTrue(client.shouldOverrideUrlLoading(web, "external:http://127.0.0.1:18481/doc.pdf"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18481/doc.pdf", view.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18481/next.html"));
        // lua: links run the page's Lua from the app's own pages, not from a site's
        lua("function fromWeb(from) linked = from end", "web");
        assertTrue(client.shouldOverrideUrlLoading(web, "lua:///{\"func\":\"fromWeb\",\"arg\":\"app\"}"));
        assertEquals("app", lua("", "linked"));
        WebView site = (WebView) widget("site").innerView();
        lua("site:loadURL('http://127.0.0.1:18481/page.html')", "site");
        assertTrue(shadowOf(site).getWebViewClient().shouldOverrideUrlLoading(site,
                "lua:///{\"func\":\"fromWeb\",\"arg\":\"site\"}"));
        assertEquals("app", lua("", "linked"));

        // the busy indicator while a page loads, unless busyhidden
        client.onPageStarted(web, "http://127.0.0.1:18481/page.html", null);
        Start.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(web, "http://127.0.0.1:18481/page.html");
        Start.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.reset();
        shadowOf(site).getWebViewClient().onPageStarted(site, "http://127.0.0.1:18481/page.html", null);
        Start.idle();
        assertNull(ShadowDialog.getLatestDialog());

        lua("web:showMessage({ title = 'Note', message = 'Saved', expireTime = 500 })", "web");
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(message);
        assertTrue(message.isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertFalse(message.isShowing());
    }
}
