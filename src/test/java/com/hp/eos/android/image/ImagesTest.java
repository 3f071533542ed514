/*
 * Exercises images against the index page of the "pages" bundle, with Robolectric's native
 * graphics so pixels are really decoded and drawn. The first test calls LuaImage methods from Lua
 * on a widget snapshot and on a PNG written to the temp root. The second fetches through
 * ImageLoader from a local HttpServer into a cache directory, then serves from that cache after
 * the server stops, and checks that a failed app-file load is reported on the main looper. The
 * third switches the 'wide' view's background scale mode from Lua and reads the result back from
 * its LayerDrawable. The helpers bitmap and imageLayer poll up to TIMEOUT, and colour reduces a
 * pixel to one letter so layouts compare as short strings.
 */
package com.hp.eos.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.h3c.Assets;
import com.hp.h3c.Start;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Images: LuaImage from a page's Lua, ImageLoader with its cache, background images and their scale
 * modes; the page is the index page of the test bundle src/test/apps/pages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

    /**
     * Milliseconds that each polling loop and queue poll waits before giving up.
     */
    private static final long TIMEOUT = 10000;

    /**
     * The exact colours the bundle's test images use; getPixel results are compared to them
     * directly, so the decoded pixels must keep these values.
     */
    private static final int RED = Color.rgb(200, 30, 30);

    private static final int GREEN = Color.rgb(30, 200, 30);

    private static final int BLUE = Color.rgb(30, 30, 200);

    /**
     * Set anew in setUp for each test, after a reset and launch, so no test sees another's Lua
     * globals.
     */
    private Page page;

    @Before
    public void setUp() throws Exception {
        Start.reset();
        // Robolectric's native graphics set up their JNI class references on first use: done here,
        // on the main thread, the page's images loading on background threads do not race to it
        BitmapFactory.decodeFile("src/test/apps/pages/Bootstrap/g1");
        Assets.apps("pages");
        page = Start.page(Start.awaitPage(Start.launch()));
    }

    @Test
    public void luaImagesAreMeasuredScaledCroppedAndWritten() throws Exception {
        // The widget's inner view is an ImageView, cast below; the snapshot is only taken once it
        // has a drawable.
        View picture = ((AbstractUIWidget<?>) Start.eval(page, "", "picture")).innerView();
        long end = System.currentTimeMillis() + TIMEOUT;
        while (((android.widget.ImageView) picture).getDrawable() == null && System.currentTimeMillis() < end) {
            Start.idle();
        }
        // Written under the Bootstrap app's data path, and checked afterwards only for existence.
        File out = new File(GlobalSandbox.sandbox().getAppSandbox("Bootstrap").getDataPath(), "snap.png");
        // scale and crop hand the bitmap on to their result, so each works on its own snapshot
        Start.eval(page, "local image = picture:getSnapshot()"
                + " width, height = image:getSize()"
                + " small = image:scale(10, 10)"
                + " corner = picture:getSnapshot():crop(0, 0, 5, 4)"
                + " text = picture:getSnapshot():getBase64String()"
                + " picture:getSnapshot():writeToFile('" + out.getAbsolutePath() + "')", "small");
        // Lua numbers come back to Java as Double, hence 20.0 rather than 20.
        assertEquals(20.0, Start.eval(page, "", "width"));
        assertEquals(20.0, Start.eval(page, "", "height"));
        Bitmap small = ((LuaImage) Start.eval(page, "", "small")).getImage();
        assertEquals(10, small.getWidth());
        // The centre pixel of the 10x10 scaled copy is still the image's red.
        assertEquals(RED, small.getPixel(5, 5));
        Bitmap corner = ((LuaImage) Start.eval(page, "", "corner")).getImage();
        assertEquals(5, corner.getWidth());
        assertEquals(4, corner.getHeight());
        // a JPEG
        byte[] jpeg = Base64.decodeBase64(((String) Start.eval(page, "", "text")).getBytes());
        // The decoded Base64 is checked at its second byte, the second byte of the JPEG
        // start-of-image marker.
        assertEquals((byte) 0xd8, jpeg[1]);
        assertTrue(out.isFile());

        // an image of a file: its thumbnail is decoded sampled, then at full resolution when asked;
        // a crop of the whole image keeps its bitmap
        File big = new File(GlobalSandbox.sandbox().getTempRoot(), "big.png");
        FileOutputStream file = new FileOutputStream(big);
        // A blank 400x400 PNG; only its size matters for the sampling checks that follow.
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file);
        file.close();
        LuaImage thumbnail = LuaImage.create(big.getAbsolutePath()).getThumbnail();
        // 100 pixels wide means the thumbnail was decoded at a quarter of the 400-pixel source.
        assertEquals(100, thumbnail.getImage().getWidth());
        LuaImage full = thumbnail.getFullResolutionImage();
        // Both the reported width and the decoded bitmap are at the file's full 400 pixels.
        assertEquals(400, full.width);
        assertEquals(400, full.getImage().getWidth());
        assertFalse(LuaImage.create(big.getAbsolutePath()).crop(0, 0, 400, 400).getImage().isRecycled());
    }

    @Test
    public void imageLoaderDownloadsIntoItsCache() throws Exception {
        // The bundle's 4x2 test image, served byte for byte by the handler below.
        final byte[] wide = FileUtils.readFileToByteArray(new File("src/test/apps/pages/Bootstrap/g2"));
        // Port 0 makes the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wide.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The length given is the exact byte count, so the body is sent with a fixed
                // Content-Length.
                exchange.sendResponseHeaders(200, wide.length);
                exchange.getResponseBody().write(wide);
                exchange.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/wide.png";
        File cache = new File(GlobalSandbox.sandbox().getAppSandbox("Bootstrap").getDataPath(), "imageCache");
        assertEquals(4, bitmap(url, cache).getWidth());
        // The cached copy is named by the MD5 hex digest of the full URL.
        assertTrue(new File(cache, DigestUtils.md5Hex(url)).isFile());
        // The server has no context for /missing.png and answers 404, so the callback receives a
        // null bitmap.
        assertNull(bitmap(url.replace("wide", "missing"), cache));

        // from the cache once the server is gone
        server.stop(0);
        // Served from the cache alone; x=3 is the image's last column, which is blue.
        assertEquals(BLUE, bitmap(url, cache).getPixel(3, 0));
        // Capacity one: a second delivery would make add throw inside the callback.
        final BlockingQueue<Object> drawables = new ArrayBlockingQueue<Object>(1);
        ImageLoader.loadDrawable(url, cache, new ImageLoader.DrawableCallBack() {
            @Override
            public void onLoaded(RealtimeDrawable drawable) {
                drawables.add(drawable);
            }
        });
        // Pixel (2, 1) lies in the third column, which is green; if poll times out it returns null
        // and getBitmap throws.
        assertEquals(GREEN, ((RealtimeDrawable) drawables.poll(TIMEOUT, TimeUnit.MILLISECONDS)).getBitmap()
                .getPixel(2, 1));

        // an app file that is not an image fails on the main thread, as a load succeeds there
        final BlockingQueue<Boolean> failed = new ArrayBlockingQueue<Boolean>(1);
        // A Lua source file, not an image, so decoding it fails and onFailed is the expected
        // callback.
        GlobalSandbox.sandbox().getAppSandbox("Bootstrap").loadImage("lua/home.lua", new BitmapLoadListener() {
            @Override
            public void onSucceed(Bitmap bitmap) {
            }

            @Override
            public void onFailed() {
                // Records whether the failure was reported on the main looper.
                failed.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        long end = System.currentTimeMillis() + TIMEOUT;
        // Main-thread posts run only while the looper is idled, so the failure callback is waited
        // for here.
        while (failed.isEmpty() && System.currentTimeMillis() < end) {
            Start.idle();
        }
        assertEquals(Boolean.TRUE, failed.poll());
    }

    /**
     * Wraps the bitmap in an array because ArrayBlockingQueue rejects null, so a failed load still
     * gets through as a null element; a timeout makes poll return null and the index throws.
     */
    private static Bitmap bitmap(String url, File cache) throws Exception {
        final BlockingQueue<Object[]> bitmaps = new ArrayBlockingQueue<Object[]>(1);
        ImageLoader.loadBitmap(url, cache, new ImageLoader.BitmapCallBack() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                bitmaps.add(new Object[] { bitmap });
            }
        });
        return (Bitmap) bitmaps.poll(TIMEOUT, TimeUnit.MILLISECONDS)[0];
    }

    @Test
    public void backgroundImagesTakeTheirScaleMode() throws Exception {
        // the 4x2 image (red, red, green, blue columns) in the 40x40 view
        Drawable shown = imageLayer(null);
        Bitmap fill = ((BitmapDrawable) shown).getBitmap();
        // The default fill stretches the 4x2 image to 40x40, making each column 10 px wide: x=5
        // red, x=25 green, x=35 blue.
        assertEquals("RGB", "" + colour(fill, 5, 5) + colour(fill, 25, 35) + colour(fill, 35, 20));
        shown = scale("aspectfit", shown);
        Bitmap fit = ((BitmapDrawable) shown).getBitmap();
        // aspectfit scales 4x2 to 40x20 and centres it vertically over rows 10 to 30: row 5 is
        // empty, and the left and right ends are red and blue.
        assertEquals("-RB", "" + colour(fit, 20, 5) + colour(fit, 5, 20) + colour(fit, 35, 20));
        shown = scale("aspectfill", shown);
        Bitmap cover = ((BitmapDrawable) shown).getBitmap();
        // aspectfill scales to 80x40 and shows the middle 40 columns of 80; x=5 maps to 25 (red)
        // and x=35 to 55 (green), so blue is cut off.
        assertEquals("RG", "" + colour(cover, 5, 5) + colour(cover, 35, 20));
        shown = scale("center", shown);
        Bitmap center = ((BitmapDrawable) shown).getBitmap();
        // center keeps the 4x2 size in the middle, covering x 18 to 21 and y 19 to 20; (5, 5) is
        // empty, x=18 is the red first column and x=21 the blue last one.
        assertEquals("-RB", "" + colour(center, 5, 5) + colour(center, 18, 19) + colour(center, 21, 19));
        shown = scale("repeat", shown);
        // repeat is checked by tile mode rather than by pixels.
        assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) shown).getTileModeX());

        // the file's bitmap is decoded once, then served from the cache
        File wide = GlobalSandbox.sandbox().getAppSandbox("Bootstrap").getFile("images/wide.png");
        // Two drawables of the same file share one Bitmap instance.
        assertSame(new RealtimeDrawable(wide).getBitmap(), new RealtimeDrawable(wide).getBitmap());
        // and drawn filling its bounds
        RealtimeDrawable drawable = new RealtimeDrawable(wide);
        drawable.setBounds(0, 0, 8, 4);
        Bitmap drawn = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(drawn));
        // Drawn into 8x4 bounds, each column is 2 px wide: x=1 is red and x=7 blue.
        assertEquals("RB", "" + colour(drawn, 1, 2) + colour(drawn, 7, 2));
    }

    /**
     * Sets the mode on the Lua widget, then waits for a background image different from the one
     * before.
     */
    private Drawable scale(String mode, Drawable before) throws Exception {
        Start.eval(page, "wide.backgroundScale = '" + mode + "'", "wide");
        return imageLayer(before);
    }

    /**
     * The colour a pixel mostly is, of the image's three: R, G or B, or - where nothing is drawn.
     */
    private static char colour(Bitmap bitmap, int x, int y) {
        // A pixel under half opacity counts as nothing drawn.
        int pixel = bitmap.getPixel(x, y);
        if (Color.alpha(pixel) < 128) {
            return '-';
        }
        int red = Color.red(pixel), green = Color.green(pixel), blue = Color.blue(pixel);
        // Picks the largest channel; on a tie between red and another channel, red loses, and a
        // green-blue tie gives B.
        return red > green && red > blue ? 'R' : green > blue ? 'G' : 'B';
    }

    /**
     * The image of the wide view's background, once one other than the given one has loaded.
     */
    private Drawable imageLayer(Drawable before) throws Exception {
        // Polled until the background holds a first layer that is not, by identity, the given
        // drawable; on timeout it throws an AssertionError.
        View wide = ((AbstractUIWidget<?>) Start.eval(page, "", "wide")).innerView();
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Start.idle();
            LayerDrawable layers = (LayerDrawable) wide.getBackground();
            if (layers != null && layers.getNumberOfLayers() > 0 && layers.getDrawable(0) != before) {
                return layers.getDrawable(0);
            }
        }
        throw new AssertionError("no new background image");
    }
}
