/*
 * Drives CameraActivity under Robolectric, from an intent that carries an output Uri to a finished
 * activity with a saved picture. The test registers a back-facing camera with the camera shadow,
 * builds the activity and checks its button labels. It then fires the surface callbacks by hand to
 * start the preview and size it, clicks Save and completes the autofocus so the picture is written
 * and the result set. Two helpers walk the decor view: one collects button labels in tree order,
 * the other finds a button by its text.
 */
package com.hp.eos.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The camera screen as an app opens it for a picture: preview, buttons, the picture saved to the
 * given Uri and the result; Robolectric's camera shadow is the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void takesAPictureAndSavesItWhereAsked() throws Exception {
        // The activity is expected to write here; the test only checks at the end that a regular
        // file exists at this path.
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered under id 0 before setup(), so the camera shadow already knows a back-facing
        // camera when the activity is created and resumed.
        ShadowCamera.addCameraInfo(0, back);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();

        List<String> labels = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), labels);
        // Labels arrive in depth-first order of the view tree, so this also checks where the
        // buttons sit relative to each other.
        assertEquals(Arrays.asList("Save", "Focus", "Cancel", "+", "-"), labels);

        // the surface comes, the preview starts
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.preview).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks itself, so each registered callback is
        // invoked by hand, as the system would once a surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(activity.camera).isPreviewing());
        assertEquals(90, shadowOf(activity.camera).getDisplayOrientation());
        // a portrait surface: the preview, turned, is as wide as the surface and keeps its ratio
        Camera.Size size = activity.camera.getParameters().getSupportedPreviewSizes().get(0);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        }
        // Height is surface width times the preview's width-to-height ratio, multiplied before
        // dividing so integer division does not drop the ratio; for example a 640x480 first size
        // gives 480 * 640 / 480 = 640.
        assertEquals(480 * size.width / size.height, activity.preview.getLayoutParams().height);

        // Save focuses, then takes the picture
        Camera camera = activity.camera;
        button(activity, "Save").performClick();
        // The click only starts autofocus; the shadow delivers the focus result only when asked,
        // and the picture is taken from that callback.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(picture.isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * Depth-first and pre-order: a Button adds its text and is not descended into, other
     * ViewGroups are walked child by child, and SurfaceViews are skipped.
     */
    private static void collect(View view, List<String> labels) {
        if (view instanceof Button) {
            labels.add(((Button) view).getText().toString());
        } else if (view instanceof ViewGroup && !(view instanceof SurfaceView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }

    /**
     * findViewsWithText matches text that contains the label, ignoring case, so the first match is
     * used; it throws if nothing matches or the first match is not a Button.
     */
    private static Button button(Activity activity, String label) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        return (Button) views.get(0);
    }
}
