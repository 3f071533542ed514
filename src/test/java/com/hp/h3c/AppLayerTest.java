/*
 * Drives the H3C page activity after a normal start with the test bundle installed. One test
 * touches a 3x3 gesture pad cell by cell and reads back the Lua global it sets. The other checks
 * that an activity result reaches the page callback and then the Qzone and Weibo helpers, in that
 * order, and that a new intent reaches the Weibo helper. The helpers are swapped for recorders
 * that append a line to a shared list.
 */
package com.hp.h3c;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.h3c.sns.QzoneService;
import com.hp.h3c.sns.sina.Sina_WB_ShareUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The H3C app's own parts: the gesture pad on a page, and the page activity handing results and
 * intents to the Qzone and Weibo helpers; the apps are the test bundle src/test/apps/apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLayerTest {

    private PageContainerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the runtime of an earlier test so that the launch below starts it anew with the
        // replaced apps.zip.
        Start.reset();
        Assets.apps("apps");
        activity = Start.awaitPage(Start.launch());
    }

    /**
     * Touches the centre of cell point (0 to 8), column point % 3 and row point / 3; both axes use
     * the width, so the pad is treated as square. For point 4 on a 300 px wide view, cell is 100
     * and the touch lands at (150, 150).
     */
    private static void touch(View view, int action, int point) {
        float cell = view.getWidth() / 3f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (point % 3 + 0.5f) * cell,
                (point / 3 + 0.5f) * cell, 0));
    }

    @Test
    public void patternDrawnOnTheGesturePadReachesLua() throws Exception {
        Page page = Start.page(activity);
        View pad = ((AbstractUIWidget<?>) Start.eval(page, "", "pad")).innerView();
        touch(pad, MotionEvent.ACTION_DOWN, 0);
        touch(pad, MotionEvent.ACTION_MOVE, 4);
        // The repeated move into cell 4 is not recorded twice, as the expected "0,4,8" shows.
        touch(pad, MotionEvent.ACTION_MOVE, 4);
        touch(pad, MotionEvent.ACTION_MOVE, 8);
        touch(pad, MotionEvent.ACTION_UP, 8);
        // Lets the posted work run so the pad's result reaches Lua before it is read.
        Start.idle();
        assertEquals("0,4,8", Start.eval(page, "", "drawn"));
    }

    @Test
    public void resultsAndIntentsReachThePageAndTheSharingHelpers() throws Exception {
        final List<String> handed = new ArrayList<String>();
        // A static field, so the recorder is set on the class rather than on this activity.
        H3CPageControllerActivity.mQzoneService = new QzoneService() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                handed.add("qzone " + requestCode);
            }
        };
        ((H3CPageControllerActivity) activity).mshareUtils = new Sina_WB_ShareUtil() {
            @Override
            public void authCallBack(int requestCode, int resultCode, Intent data) {
                handed.add("weibo " + requestCode);
            }

            @Override
            public void handleWeiboResponse(Intent intent) {
                handed.add("weibo response " + intent.getAction());
            }
        };
        Intent share = new Intent("share");
        activity.startActivityForResult(share, 7, new PageContainerActivity.PageActivityIntentCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                handed.add("page " + requestCode);
            }
        });
        // Answers the started share intent with RESULT_OK; the page callback and both helpers then
        // see request code 7.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent());
        // Delivers a new intent, which the activity passes to the Weibo helper's
        // handleWeiboResponse.
        new Instrumentation().callActivityOnNewIntent(activity, new Intent("weibo"));
        assertEquals(Arrays.asList("page 7", "qzone 7", "weibo 7", "weibo response weibo"), handed);
    }
}
