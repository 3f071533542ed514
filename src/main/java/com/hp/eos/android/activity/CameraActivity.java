/*
 * Shows a full-screen camera preview with take, focus, cancel and zoom buttons, and saves a JPEG
 * to the file path given by the starting intent's MediaStore.EXTRA_OUTPUT Uri. The inner Preview
 * surface owns the camera's lifetime: it opens and configures the camera when the surface is
 * created, resizes itself when the surface changes, and releases it on destroy. The button
 * handlers share the camera field with Preview and do nothing while it is null. A picture's path
 * runs from autofocus to takePicture to jpegCallback, which writes the file, sets RESULT_OK and
 * finishes.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends Activity {

	private static final String TAG = CameraActivity.class.getName();
	Preview preview;
	/**
	 * Opened in Preview.surfaceCreated, and released and set to null in surfaceDestroyed, or there
	 * when the preview cannot start. The button handlers use it while it is set.
	 */
	Camera camera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final RelativeLayout container = new RelativeLayout(this);
		setContentView(container);
		preview = new Preview(this);
		LayoutParams pLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		container.addView(preview, pLayoutParams);

		Button buttonOK = new Button(this);
		buttonOK.setText(getResources().getIdentifier("camera_save", "string", getPackageName()));
		buttonOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// without a camera, which failed to start its preview, there is nothing to take
				if (camera == null) {
					return;
				}
				// Autofocus runs first, and the picture is taken in its callback whether or not
				// focus succeeded.
				camera.autoFocus(new AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						try {
							// Any failure to take the picture is only printed, and the activity
							// stays open.
							camera.takePicture(shutterCallback, rawCallback, jpegCallback);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});

		Button buttonFocus = new Button(this);
		buttonFocus.setText(getResources().getIdentifier("camera_focus", "string", getPackageName()));
		buttonFocus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera == null) {
					return;
				}
				camera.autoFocus(new AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						camera.autoFocus(null);
					}
				});
			}
		});

		Button buttonCancel = new Button(this);
		buttonCancel.setText(getResources().getIdentifier("camera_cancel", "string",
				getPackageName()));
		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// All three buttons share one layout params object, so each is 100 dip wide.
		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(dip2pix(100),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayout.addView(buttonOK, llLayoutParams);
		buttonLayout.addView(buttonFocus, llLayoutParams);
		buttonLayout.addView(buttonCancel, llLayoutParams);

		LayoutParams rlLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		container.addView(buttonLayout, rlLayoutParams);

		rlLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		LinearLayout zoomLayout = new LinearLayout(this);
		zoomLayout.setOrientation(LinearLayout.VERTICAL);
		container.addView(zoomLayout, rlLayoutParams);

		Button big = new Button(this);
		big.setText("+");
		Button small = new Button(this);
		small.setText("-");
		zoomLayout.addView(big, new LinearLayout.LayoutParams(dip2pix(80), LayoutParams.WRAP_CONTENT));
		zoomLayout.addView(small, new LinearLayout.LayoutParams(dip2pix(80), LayoutParams.WRAP_CONTENT));
		big.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera == null) {
					return;
				}
				Camera.Parameters parameters = camera.getParameters();
				// Zoom stays within 0 to getMaxZoom(), and setParameters is still called when the
				// value is already at its limit.
				if (parameters.getZoom() < parameters.getMaxZoom()) {
					parameters.setZoom(parameters.getZoom() + 1);
				}
				camera.setParameters(parameters);
			}
		});
		small.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera == null) {
					return;
				}
				Camera.Parameters parameters = camera.getParameters();
				if (parameters.getZoom() > 0) {
					parameters.setZoom(parameters.getZoom() - 1);
				}
				camera.setParameters(parameters);
			}
		});

	}

	/**
	 * Scales dip by densityDpi over the 160 dpi baseline and truncates to int; for example, at 320
	 * dpi, 100 dip gives 200 pixels.
	 */
	public int dip2pix(float dip) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int) (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * dip);
	}

	// 照相回调
	ShutterCallback shutterCallback = new ShutterCallback() {
		public void onShutter() {
			Log.d(TAG, "onShutter'd");
		}
	};
	/**
	 * The raw frame is only logged; nothing is saved from it.
	 */
	PictureCallback rawCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d(TAG, "onPictureTaken - raw");
		}
	};
	/**
	 * Writes the JPEG bytes to the EXTRA_OUTPUT path, then returns RESULT_OK and finishes. When
	 * opening or writing the file fails, the error is printed, no result is set and the activity
	 * stays open.
	 */
	PictureCallback jpegCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				Intent intent = getIntent();
				FileOutputStream outStream = new FileOutputStream(((Uri) intent
						.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
				try {
					outStream.write(data);
				} finally {
					outStream.close();
				}
				Log.d(TAG, "onPictureTaken - wrote bytes: " + data.length);
				setResult(RESULT_OK, null);
				finish();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs after both success and a caught failure.
			Log.d(TAG, "onPictureTaken - jpeg");
		}
	};

	// Surface预览
	class Preview extends SurfaceView implements SurfaceHolder.Callback {

		private static final String TAG = "Preview";

		/**
		 * The surface holder this view registers itself on for create, change and destroy events.
		 */
		SurfaceHolder mHolder;

		Preview(Context context) {
			super(context);
			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// The surface buffer is fixed at the full display size in pixels, and the screen is
			// kept on while it is shown.
			mHolder.setFixedSize(getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels);
			mHolder.setKeepScreenOn(true);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			camera = Camera.open(); // 打开camera
			try {
				camera.setPreviewDisplay(holder);
				// 设置旋转角度
				camera.setDisplayOrientation(getPreviewDegree(CameraActivity.this));

				Camera.Parameters parameters = camera.getParameters();
				parameters.setPictureFormat(PixelFormat.JPEG);
				parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);

				// 选择preview最合适的size
				List<Size> sizes = parameters.getSupportedPreviewSizes();
				Size optimalSize = sizes.get(0);
				float approximateIndex = Integer.MAX_VALUE;
				int index = 0;
				for (int i = 0; i < sizes.size(); i++) {
					Size size = sizes.get(i);
					// Width and height are swapped because the preview is shown rotated. For
					// example, on a 720x1280 display the ratio is 0.5625: a 1280x720 size gives
					// 720/1280 = 0.5625 (difference 0), and 640x480 gives 0.75 (difference
					// 0.1875), so 1280x720 wins.
					float w = size.height;
					float h = size.width;
					float w1 = getResources().getDisplayMetrics().widthPixels;
					float h1 = getResources().getDisplayMetrics().heightPixels;
					float approximateIndexTemp = w1 / h1 - w / h;
					// The strict less-than keeps the earliest size when two sizes tie.
					if (Math.abs(approximateIndexTemp) < approximateIndex) {
						approximateIndex = Math.abs(approximateIndexTemp);
						index = i;
					}
				}
				optimalSize = sizes.get(index);
				parameters.setPreviewSize(optimalSize.width, optimalSize.height);

				// JPEG quality is 80 on the 0 to 100 scale.
				parameters.setJpegQuality(80);
				camera.setParameters(parameters);
				camera.startPreview(); // 开始预览

			} catch (IOException e) {
				// The camera is released and cleared so the button handlers and surfaceDestroyed
				// skip it.
				camera.release();
				camera = null;
				e.printStackTrace();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				camera.release();
				camera = null;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			if (camera == null) {
				return;
			}
			Camera.Parameters parameters = camera.getParameters();
			List<Size> sizes = parameters.getSupportedPreviewSizes();

			Size optimalSize = sizes.get(0);
			float approximateIndex = Integer.MAX_VALUE;
			int index = 0;
			// Repeats the ratio match from surfaceCreated, but against the surface's new width and
			// height rather than the display.
			for (int i = 0; i < sizes.size(); i++) {
				Size size = sizes.get(i);
				float w = size.height;
				float h = size.width;
				float w1 = width;
				float h1 = height;
				float approximateIndexTemp = w1 / h1 - w / h;
				if (Math.abs(approximateIndexTemp) < approximateIndex) {
					approximateIndex = Math.abs(approximateIndexTemp);
					index = i;
				}
			}
			optimalSize = sizes.get(index);

			// 设置preview大小: as wide as the surface, as tall as the rotated preview's ratio asks
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, (int) (width
					* (double) optimalSize.width / optimalSize.height));
			// For example, with width 720 and a chosen size of 1280x720, the height becomes 720 *
			// 1280 / 720 = 1280.
			this.setLayoutParams(lp);
		}

		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
		}
	}

	/**
	 * 旋转角度
	 * 
	 * @return 角度
	 */
	public static int getPreviewDegree(Activity activity) {
		// 获得手机的方向
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degree = 0;
		// 根据手机的方向计算相机预览画面应该选择的角度
		switch (rotation) {
		// Display rotations 0, 90, 180 and 270 map to preview angles 90, 0, 270 and 180. Any other
		// value leaves 0.
		case Surface.ROTATION_0:
			degree = 90;
			break;
		case Surface.ROTATION_90:
			degree = 0;
			break;
		case Surface.ROTATION_180:
			degree = 270;
			break;
		case Surface.ROTATION_270:
			degree = 180;
			break;
		}
		return degree;
	}
}
