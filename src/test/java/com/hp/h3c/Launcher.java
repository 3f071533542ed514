/*
 * Runs a start as the tests do and reports it rather than checking it. show prints the page's
 * widget tree through print and renders the window's decor view into target/screen.png, and the
 * native graphics mode makes that drawing produce real pixels. start uses the app's launch intent,
 * while framework starts EOSApplication through BootstrapActivity.
 */
package com.hp.h3c;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.hp.eos.android.EOSApplication;
import com.hp.eos.android.activity.BootstrapActivity;
import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ViewWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the program from its launcher until the bootstrap app's index
 * page shows, prints the page's widget tree and writes target/screen.png. Left out of the test run;
 * {@code -Dtest=Launcher#framework} runs the framework's own start instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        show(Start.awaitPage(Start.launch()));
    }

    @Test
    @Config(application = EOSApplication.class)
    public void framework() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), BootstrapActivity.class.getName());
        show(Start.awaitPage(Start.launch(BootstrapActivity.class, intent)));
    }

    private static void show(PageContainerActivity activity) throws Exception {
        // A null page activity means the start ended in an alert; its message is printed before
        // the assertion below fails.
        if (activity == null) {
            System.out.println("The start ended in an alert: " + Start.awaitAlert());
        }
        assertNotNull(activity);
        System.out.println(activity.getClass().getSimpleName() + " shows:");
        print(Start.rootWidget(Start.page(activity)), "  ");

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void print(AbstractUIWidget<?> widget, String indent) {
        Map<?, ?> model = (Map<?, ?>) widget._LUA_getModel();
        // text wins whenever the key exists, even with a null value; label is used only when text
        // is absent.
        Object text = model.containsKey("text") ? model.get("text") : model.get("label");
        System.out.println(indent + widget.getClass().getSimpleName() + " id=" + widget.getId()
                + (text == null ? "" : " text=" + text));
        // Only ViewWidget containers have subitems, and each level is indented two more spaces.
        if (widget instanceof ViewWidget) {
            for (AbstractUIWidget<?> child : ((ViewWidget<?>) widget).getSubitems()) {
                print(child, indent + "  ");
            }
        }
    }
}
