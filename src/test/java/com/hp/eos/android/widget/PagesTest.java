/*
 * Launches the pages bundle, waits for its page, and checks the widgets held in that page's Lua
 * globals. The checks cover their layout rects, Android views and drawables, and what happens when
 * Lua, touches, keys and clicks change them. setUp stores a fresh page in the shared field before
 * each test, and every helper reads from or evaluates in that page. lua() idles after each script
 * so main-thread work the script posted has run before an assert. Loops bounded by TIMEOUT wait
 * for work done on other threads, such as image loads, animations and async functions.
 */
package com.hp.eos.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.view.refreshable.PullToRefreshScrollView;
import com.hp.h3c.Assets;
import com.hp.h3c.Start;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The layout containers and controls of a page, built from its JSON and driven by its Lua and by
 * the user; the page is the index page of the test bundle's Bootstrap app (src/test/apps/pages).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {

    /**
     * Upper bound in milliseconds for the polling loops; once it passes, a loop stops and the
     * assert after it reports the failure instead of the test hanging.
     */
    private static final long TIMEOUT = 10000;

    /**
     * Replaced in setUp before each test, so no widget state carries over between tests.
     */
    private Page page;

    @Before
    public void setUp() throws Exception {
        Start.reset();
        // Robolectric's native graphics set up their JNI class references on first use: done here,
        // on the main thread, the page's images loading on background threads do not race to it
        BitmapFactory.decodeFile("src/test/apps/pages/Bootstrap/g1");
        Assets.apps("pages");
        // setUp does not idle after this, so a test that needs posted work finished calls
        // Start.idle or lua itself first.
        page = Start.page(Start.awaitPage(Start.launch()));
    }

    /**
     * Evaluates an empty script and returns the Lua global named by id; a global that holds
     * something other than a widget fails the cast here.
     */
    private AbstractUIWidget<?> widget(String id) {
        return (AbstractUIWidget<?>) Start.eval(page, "", id);
    }

    /**
     * The rect the widget's own layout computed; in the ERect values below the first two numbers
     * are x and y, and the later checks of x and getLeft agree with that.
     */
    private ERect rect(String id) {
        return widget(id).getCurrentRect();
    }

    /**
     * The global is read before idling. A value that posted work will set is therefore only seen
     * by a later call, which is why some tests read it again with an empty script.
     */
    private Object lua(String script, String global) throws Exception {
        Object value = Start.eval(page, script, global);
        Start.idle();
        return value;
    }

    /**
     * x is fixed at 5 and only y varies. Down time and event time are both taken per call, and the
     * event goes straight to the view, not through a window.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, y, 0));
    }

    /**
     * The field's inner view may be a group wrapping its EditText; the first EditText child is
     * returned. A view that is not a group is cast directly, and a group without an EditText child
     * fails that cast.
     */
    private static EditText editText(AbstractUIWidget<?> widget) {
        View view = widget.innerView();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i) instanceof EditText) {
                    return (EditText) ((ViewGroup) view).getChildAt(i);
                }
            }
        }
        return (EditText) view;
    }

    @Test
    public void containersLayOutTheirChildren() throws Exception {
        // absolute: padding "10 20", a left margin and a percentage of what is left
        assertEquals(new ERect(30, 15, 75, 20), rect("inner"));
        // hidden overflow keeps the box's height; visible overflow grows to hold the child
        assertEquals(new ERect(20, 10, 10, 300), rect("clipped"));
        assertEquals(100f, rect("box").height, 0f);
        assertEquals(60f, rect("grow").height, 0f);
        // flow-x wraps to a second row, flow-y to a second column
        assertEquals(new ERect(45, 0, 40, 10), rect("x2"));
        assertEquals(new ERect(0, 10, 40, 10), rect("x3"));
        assertEquals(new ERect(0, 10, 30, 10), rect("y2"));
        assertEquals(new ERect(30, 0, 30, 10), rect("y3"));
        // vbox: fixed heights first, the rest for the child without one
        assertEquals(new ERect(5, 5, 90, 20), rect("top"));
        assertEquals(new ERect(5, 35, 90, 50), rect("rest"));
        // a child that grows takes its room from the one without a height, and the box ends with
        // its children from its first measure
        ViewWidget<?> stack = (ViewWidget<?>) WidgetFactory.createWidget(ModelDataFactory.parse("{\"qName\": \"vbox\","
                + " \"height\": 100, \"overflow\": \"visible\", \"subitems\": [ { \"qName\": \"view\", \"height\": 20,"
                + " \"subitems\": [ { \"qName\": \"view\", \"height\": 50 } ] }, { \"qName\": \"view\" } ] }"),
                page.getPageSandbox());
        // Measured against 50 by 500, the box keeps the 100 its JSON gives even with overflow
        // visible.
        assertEquals(100f, stack.measureRect(new ESize(50, 500)).height, 0f);
        // The first child grows from 20 to 50 to hold its 50-high child, so the child without a
        // height gets 100 - 50 = 50 and starts at y 50.
        assertEquals(new ERect(0, 50, 50, 50), stack.getSubitems().get(1).getCurrentRect());
        // hbox: 50 fixed, then 50% and 100% share the 150 left
        assertEquals(new ERect(50, 0, 50, 20), rect("half"));
        assertEquals(new ERect(100, 0, 100, 20), rect("whole"));

        // the page's Lua changes sizes and margins, and the layout follows
        lua("row.width = 350; inner.marginLeft = 0; column.padding = '0'", "row");
        // With the row at 350, 300 is left after the 50 fixed, split 1:2 between 50% and 100%.
        // That gives 100 and 200, so whole starts at 50 + 100 = 150.
        assertEquals(new ERect(150, 0, 200, 20), rect("whole"));
        assertEquals(new ERect(20, 15, 80, 20), rect("inner"));
        lua("top.hidden = true", "top");
        assertEquals(View.GONE, widget("top").innerView().getVisibility());
        // The hidden child is GONE and no longer takes room in the vbox, so rest moves up to y 10.
        assertEquals(10f, rect("rest").y, 0f);

        // a view not shown yet takes children and lets them go, without views for them
        ViewWidget<?> loose = (ViewWidget<?>) WidgetFactory.createWidget(
                ModelDataFactory.parse(Collections.singletonMap("qName", (Object) "view")), page.getPageSandbox());
        Map<String, Object> child = new HashMap<String, Object>();
        child.put("qName", "label");
        child.put("id", "first");
        loose.addChild(child);
        loose.addChild(Collections.singletonMap("qName", (Object) "label"));
        loose.removeChild("first");
        // After first is removed by id, the unnamed label is at index 0. An empty list and no
        // alert show that both removals went through without views.
        loose.removeChildAt(0);
        assertEquals(0, loose.listChildren().size());
        assertNull(Start.alert());
    }

    @Test
    public void backgroundsBordersAndAlphaComeFromTheModel() throws Exception {
        View box = widget("box").innerView();
        assertEquals(0.5f, box.getAlpha(), 0f);
        // The background is a LayerDrawable whose first layer is the GradientDrawable holding the
        // fill colour and corner radius.
        GradientDrawable border = (GradientDrawable) ((LayerDrawable) box.getBackground()).getDrawable(0);
        assertEquals(0xff336699, border.getColor().getDefaultColor());
        assertEquals(8f, border.getCornerRadius(), 0f);

        View painted = widget("painted").innerView();
        // The image layer is added only after the image loads off the main thread, so this polls
        // until a second layer appears.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (((LayerDrawable) painted.getBackground()).getNumberOfLayers() < 2
                && System.currentTimeMillis() < end) {
            Start.idle();
        }
        LayerDrawable layers = (LayerDrawable) painted.getBackground();
        assertTrue(layers.getDrawable(0) instanceof GradientDrawable);
        // aspectfit: the 4x4 dot fills the 40x40 frame
        BitmapDrawable image = (BitmapDrawable) layers.getDrawable(1);
        // The centre pixel of the frame is checked, so it shows the small image was scaled up to
        // cover the middle.
        assertEquals(Color.rgb(200, 30, 30), image.getBitmap().getPixel(20, 20));

        // a rounded view paints its gradient under the border from the first paint
        layers = (LayerDrawable) widget("rounded").innerView().getBackground();
        // Read without waiting or idling, so both layers must exist as soon as the page is built.
        assertEquals(2, layers.getNumberOfLayers());
        assertEquals(3, ((GradientDrawable) layers.getDrawable(0)).getColors().length);

        lua("box.backgroundColor = '#00ff00'; box.alpha = 1", "box");
        // Changing the colour swaps the background, so the border is read again from the new
        // background rather than through the old reference.
        border = (GradientDrawable) ((LayerDrawable) box.getBackground()).getDrawable(0);
        assertEquals(0xff00ff00, border.getColor().getDefaultColor());
        assertEquals(1f, box.getAlpha(), 0f);
    }

    @Test
    public void scrollViewReportsScrollingAndIsPulledToRefresh() throws Exception {
        PullToRefreshScrollView pull = (PullToRefreshScrollView) widget("scroll").innerView();
        ScrollView scroll = pull.getRefreshableView();
        // The scroll content's height from the model, before any scrolling.
        assertEquals(200, scroll.getChildAt(0).getLayoutParams().height);
        scroll.scrollTo(0, 30);
        // The scroll handler in Lua stores the offset; Lua numbers come back as Double, hence
        // 30.0.
        assertEquals(30.0, lua("", "scrolledTo"));
        scroll.scrollTo(0, 0);

        // pulled 45 down, past the 30 of dragDownMinMovement, then let go
        touch(pull, MotionEvent.ACTION_DOWN, 10);
        touch(pull, MotionEvent.ACTION_MOVE, 50);
        touch(pull, MotionEvent.ACTION_MOVE, 100);
        assertEquals(Boolean.TRUE, lua("", "pullReady"));
        touch(pull, MotionEvent.ACTION_UP, 100);
        assertEquals(Boolean.TRUE, Start.await(page, "refreshed"));
        // the handler closed the refresh
        Start.idle();
        // The idle lets the handler's close run; a closed header has height 0 in its layout
        // params.
        assertEquals(0, pull.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void labelShowsItsTextInItsFont() throws Exception {
        TextView title = (TextView) widget("title").innerView();
        assertEquals("Widgets", title.getText().toString());
        assertEquals(18f, title.getTextSize(), 0f);
        assertEquals(0xff1f3a5f, title.getCurrentTextColor());
        // Only the horizontal bits are compared, since the gravity may carry a vertical part as
        // well.
        assertEquals(Gravity.CENTER_HORIZONTAL, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertTrue((title.getTypeface().getStyle() & Typeface.BOLD) != 0);

        lua("title.text = 'Changed'; title.color = '#ff0000'; title.fontSize = 12", "title");
        assertEquals("Changed", title.getText().toString());
        assertEquals(0xffff0000, title.getCurrentTextColor());
        assertEquals(12f, title.getTextSize(), 0f);
    }

    @Test
    public void buttonRunsItsHandlersAndLooksPressed() throws Exception {
        View button = widget("button").innerView();
        touch(button, MotionEvent.ACTION_DOWN, 5);
        touch(button, MotionEvent.ACTION_UP, 5);
        Start.idle();
        // Each handler counts once for the one down and up pair; the counts are Lua numbers,
        // returned as Double.
        assertEquals(1.0, lua("", "downs"));
        assertEquals(1.0, lua("", "ups"));
        assertEquals(1.0, lua("", "clicks"));

        // showsTouch: the pressed state adds a dark layer
        int layers = ((LayerDrawable) button.getBackground().getCurrent()).getNumberOfLayers();
        button.setPressed(true);
        LayerDrawable pressed = (LayerDrawable) button.getBackground().getCurrent();
        assertEquals(layers + 1, pressed.getNumberOfLayers());
        assertTrue(pressed.getDrawable(layers) instanceof ColorDrawable);
        // Reset so the pressed look does not carry into the clicks that follow.
        button.setPressed(false);

        // an onclick given as a script string in the page JSON
        widget("scripted").innerView().performClick();
        Start.idle();
        assertEquals("Scripted", ((TextView) widget("title").innerView()).getText().toString());
    }

    @Test
    public void textFieldsTakeWhatTheUserTypes() throws Exception {
        EditText field = editText(widget("field"));
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        assertEquals("Number", field.getHint().toString());
        EditText secret = editText(widget("secret"));
        // The variation bits are masked out because the class and flag bits are set alongside
        // them.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                secret.getInputType() & InputType.TYPE_MASK_VARIATION);

        lua("field:setFocus()", "field");
        assertTrue(field.hasFocus());
        // Characters go in one at a time at the cursor, as typing would; each insert passes the
        // field's filters and fires its text handler, which stores typed.
        for (char c : "123456".toCharArray()) {
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        }
        // maxLength 5 drops the sixth key
        assertEquals("12345", field.getText().toString());
        assertEquals("12345", lua("", "typed"));
        // Only a key-up Enter is sent, and the done handler gets the field's current text.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("12345", lua("", "done"));

        lua("field.keyboard = 'KeyboardTypePhone'; field.password = true", "field");
        // Setting password after the keyboard type still leaves the password variation in place.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType() & InputType.TYPE_MASK_VARIATION);
        lua("field.text = 'set by Lua'", "field");
        assertEquals("set by Lua", field.getText().toString());
    }

    @Test
    public void textAreaKeepsSeveralLines() throws Exception {
        EditText area = editText(widget("area"));
        assertEquals("Notes", area.getHint().toString());
        assertTrue((area.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        // setText fires the text handler with both lines intact, so the newline survives into Lua.
        area.setText("first line\nsecond line");
        assertEquals("first line\nsecond line", lua("", "noted"));
        lua("area.text = 'from Lua'", "area");
        assertEquals("from Lua", area.getText().toString());
    }

    @Test
    public void switchTogglesAndTellsItsHandler() throws Exception {
        Switch toggle = (Switch) widget("toggle").innerView();
        assertFalse(toggle.isChecked());
        // performClick flips the checked state and calls the Lua handler.
        toggle.performClick();
        assertEquals(Boolean.TRUE, lua("", "switched"));
        // The script copies toggle.value into a global so the same lua() read can return it.
        assertEquals(Boolean.TRUE, lua("value = toggle.value", "value"));
        lua("toggle.value = false", "toggle");
        assertFalse(toggle.isChecked());
    }

    @Test
    public void busyIndicatorShowsWhenNotHidden() throws Exception {
        View spinner = widget("spinner").innerView();
        // Checked as not VISIBLE, so a spinner that starts either INVISIBLE or GONE passes.
        assertNotEquals(View.VISIBLE, spinner.getVisibility());
        lua("spinner.hidden = false", "spinner");
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }

    @Test
    public void imagesLoadFromAppFilesDataAndUrls() throws Exception {
        // The same file's bytes are served over HTTP, so the remote image matches the local
        // picture pixel for pixel.
        final byte[] png = FileUtils.readFileToByteArray(new File("src/test/apps/pages/Bootstrap/g1"));
        // Port 0 lets the system pick a free port, read back from getAddress when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dot.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // The length is given up front, so the body is sent with a fixed size rather than
                // chunked.
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
                exchange.close();
            }
        });
        server.start();
        try {
            // Plain eval without idling; pixel() polls for the drawable, since the download runs
            // off the main thread.
            Start.eval(page, "remote.src = 'http://127.0.0.1:" + server.getAddress().getPort() + "/dot.png'", "remote");
            assertEquals(Color.rgb(200, 30, 30), pixel("picture"));
            assertEquals(Color.rgb(30, 30, 200), pixel("inline"));
            assertEquals(Color.rgb(200, 30, 30), pixel("remote"));
            assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) widget("picture").innerView()).getScaleType());
        } finally {
            // Stopped in finally so the server does not outlive a failing assert.
            server.stop(0);
        }
    }

    /**
     * Polls until the ImageView has a drawable or the timeout passes. It then fails with the
     * widget id if none came, and otherwise returns the top-left pixel of the bitmap.
     */
    private int pixel(String id) throws Exception {
        ImageView image = (ImageView) widget(id).innerView();
        long end = System.currentTimeMillis() + TIMEOUT;
        while (image.getDrawable() == null && System.currentTimeMillis() < end) {
            Start.idle();
        }
        Drawable drawable = image.getDrawable();
        assertNotNull(id, drawable);
        return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
    }

    @Test
    public void pageLifecycleRunsAndErrorsAreShown() throws Exception {
        // The handlers append in the order they ran, so the list fixes that order as well as the
        // set of events.
        assertEquals(Arrays.asList("created", "fronted", "idle"), lua("", "lifecycle"));

        // a failing handler is shown in an alert, and the page goes on
        lua("button.onclick = function() error('page boom') end", "button");
        widget("button").innerView().performClick();
        assertTrue(Start.awaitAlert().contains("page boom"));
        // Dismissed so later alert checks start clear; the click after it shows the page still
        // runs handlers after the error.
        Start.alert().dismiss();
        widget("scripted").innerView().performClick();
        Start.idle();
        assertEquals("Scripted", ((TextView) widget("title").innerView()).getText().toString());
    }

    @Test
    public void animationBusyAndAsyncRunTheirFunctions() throws Exception {
        // The margin change is held between suspendLayout and resumeLayout(0.2), so it is applied
        // as a 0.2 second animation rather than at once.
        lua("animation(function(widget, left)"
                + " widget:suspendLayout(); widget.marginLeft = left; widget:resumeLayout(0.2)"
                + " end, inner, 40)", "inner");
        long end = System.currentTimeMillis() + TIMEOUT;
        // inner was at x 20 with marginLeft 0, so a margin of 40 puts it at 60; the loop idles
        // until the view reaches that left.
        while (widget("inner").innerView().getLeft() != 60 && System.currentTimeMillis() < end) {
            Start.idle();
        }
        assertEquals(new ERect(60, 15, 60, 20), rect("inner"));
        assertEquals(60, widget("inner").innerView().getLeft());

        // a completion runs once: not again at a later plain move, and at the end of a fade alone
        lua("moved = 0; inner:suspendLayout(); inner.marginLeft = 0;"
                + " inner:resumeLayout(0.2, function() moved = moved + 1 end)", "inner");
        lua("faded = 0; painted:suspendLayout(); painted.alpha = 0.2;"
                + " painted:resumeLayout(0.2, function() faded = faded + 1 end)", "painted");
        end = System.currentTimeMillis() + TIMEOUT;
        while (widget("painted").innerView().getAlpha() != 0.2f && System.currentTimeMillis() < end) {
            Start.idle();
        }
        // One more idle after the alpha is reached, so the completion posted at the end of the
        // fade has run.
        Start.idle();
        assertEquals(1.0, lua("", "faded"));
        // A later plain move without resumeLayout must not run either completion again.
        lua("inner.marginTop = 0; painted.marginTop = 205", "inner");
        assertEquals(1.0, lua("", "moved"));
        assertEquals(1.0, lua("", "faded"));

        // The idle in lua() runs before the global is read, so busyValue holds the 5 passed
        // through the function.
        assertEquals(5.0, lua("busy(function(value) busyValue = value end, 5)", "busyValue"));

        // Plain eval: the function runs asynchronously, so await waits for asyncValue, 21 * 2 =
        // 42.
        Start.eval(page, "async(function(value) asyncValue = value * 2; title.text = 'async' end, 21)", "title");
        assertEquals(42.0, Start.await(page, "asyncValue"));
        end = System.currentTimeMillis() + TIMEOUT;
        TextView title = (TextView) widget("title").innerView();
        // The title change made inside the async function lands on the view later, so it is polled
        // separately.
        while (!"async".equals(title.getText().toString()) && System.currentTimeMillis() < end) {
            Start.idle();
        }
        assertEquals("async", title.getText().toString());
    }
}
