/*
 * Shows one camera's video in a GLSurfaceView by calling native OpenGL methods on the application
 * object. setCamera gets a renderer id from the application, and a static map links that id back
 * to this instance so the static render(int) can find it and ask for a frame. On the GL thread,
 * onDrawFrame sets up the native renderer once, draws while holding the application's OpenGL
 * mutex, broadcasts that a frame was shown, and posts the view updates to the UI thread. A
 * renderer id of 0 means no renderer is active.
 */
package com.weldenor.aladdinmobile.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.weldenor.aladdinmobile.application.AladdinApplication;
import com.weldenor.aladdinmobile.model.CommonCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AladdinRenderer implements GLSurfaceView.Renderer {

	private static final String LOGGER_TAG = "AladdinRenderer";

	public interface HomeMonitorClientRendererCallback {
		void onPostRender();
	}

	/**
	 * Holds each active renderer id and its instance. Entries are added in setupHMCRenderer and
	 * removed in stopOpenGLRenderer, so render(int) ignores ids that have been stopped.
	 */
	private static Map<Integer, AladdinRenderer> renderers = new HashMap<Integer, AladdinRenderer>();

	private CommonCamera camera;

	private int rendererId;

	/**
	 * width and height come from onSurfaceChanged and set the size of the native renderer; w and h
	 * are set from outside and set only the size of the screenshot.
	 */
	private int width, height, w, h;

	private GLSurfaceView view;

	private HomeMonitorClientRendererCallback callback;

	private Activity activity;

	/**
	 * Stays false until onDrawFrame has run the native init for the current id, and is reset each
	 * time a new id is requested; while it is false, render(int) does nothing.
	 */
	private boolean rendererInitialized;

	private AladdinApplication aladdinApp;

	private boolean cropImage;

	/**
	 * Volatile because other threads set it while the GL thread reads and clears it; when set, it
	 * asks for one screenshot of the next frame drawn.
	 */
	private volatile boolean isPrintOptionEnabled;

	public AladdinRenderer(AladdinApplication app, Activity activity, GLSurfaceView view, HomeMonitorClientRendererCallback callback) {
		this.aladdinApp = app;
		this.view = view;
		this.callback = callback;
		this.activity = activity;
	}

	public int getId() {
		return rendererId;
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		if(camera != null) {
			if(rendererId != 0) {
				aladdinApp.lockOpenGLMutex();
				// The native renderer is set up on the first frame using the current surface size.
				// It is marked as initialized even if init fails, so the init is not tried again
				// on every frame.
				if(!rendererInitialized) {
					if(!aladdinApp.initOpenGLRenderer(rendererId, width, height, cropImage)) {
						Log.w(LOGGER_TAG, "failed to init OpenGL renderer");
					}
					rendererInitialized = true;
				}
				if(!aladdinApp.renderOpenGL(rendererId)) {
					Log.w(LOGGER_TAG, "failed to render OpenGL with renderer " + rendererId);
				}
				aladdinApp.unlockOpenGLMutex();
				aladdinApp.sendNextFrameBroadcast(camera.getCameraId());

				// Work on the views has to run on the UI thread, but this method runs on the GL
				// thread.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						view.bringToFront();
						if(callback != null) {
							callback.onPostRender();
						}
						((View)view.getParent()).invalidate();
					}

				});
				if (isPrintOptionEnabled) {
					Bitmap screenshot = takeScreenshot(gl);
					if (screenshot != null) {
						saveBitmap(screenshot);
					}
					// The flag is cleared after the attempt even when no bitmap was made, so each
					// request gives at most one capture.
					isPrintOptionEnabled = false;
				}
			}
		}
	}

	public void setPrintOption (boolean isPrintOptionEnabled) {
		this.isPrintOptionEnabled = isPrintOptionEnabled;
	}

	public void setWidth (int w) {
		this.w = w;
	}

	public void setHeight (int h) {
		this.h = h;
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		Log.i(LOGGER_TAG, "renderer " + rendererId + " surface changed: " + width + "x" + height);
	}

	private void stopOpenGLRenderer() {
		if(rendererId != 0) {
			Log.i(LOGGER_TAG, "stopping renderer " + rendererId);
			renderers.remove(rendererId);
			final int previousRendererId = rendererId;
			// The native stop is queued to run on the GL thread and uses the old id, captured
			// here, because rendererId is set to 0 on the next step.
			view.queueEvent(new Runnable() {

				@Override
				public void run() {
					aladdinApp.stopOpenGLRenderer(previousRendererId);
				}

			});
			rendererId = 0;
		}
	}

	@Override
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i(LOGGER_TAG, "surface created");
	}

	public Bitmap getLastImage() {
		return camera.getLastImage();
	}

	public synchronized void setCamera(CommonCamera camera) {
		Log.i(LOGGER_TAG, "setting camera object to LD " + (camera != null ? camera.getCameraId() : null) + ", hiding OpenGL view");
		// The renderer is replaced only when the camera changes, meaning either camera is null or
		// the ids differ. For example, going from camera 3 to camera 5 stops the old renderer and
		// requests one for 5, while setting camera 3 again does nothing.
		if(this.camera == null || camera == null || camera.getCameraId() != this.camera.getCameraId()) {
			stopOpenGLRenderer();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
				}
			});
			this.camera = camera;
			if(camera != null) {
				setupHMCRenderer();
			}
		}
	}

	private void setupHMCRenderer() {
		rendererId = aladdinApp.requestOpenGLRenderer(camera.getCameraId());
		renderers.put(rendererId, this);
		rendererInitialized = false;
		Log.i(LOGGER_TAG, "created renderer " + rendererId);
	}

	public static void render(int rendererId) {
		AladdinRenderer renderer =  findRenderer(rendererId);
		if(renderer != null && renderer.rendererInitialized) {
			renderer.requestRender();
		}
	}

	private synchronized void requestRender() {
		if(view != null) {
			// A hidden view is made visible on the UI thread, but the render request below is sent
			// right away.
			if(view.getVisibility() != View.VISIBLE) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i(LOGGER_TAG, "showing OpenGL view with renderer " + rendererId);
						view.setVisibility(View.VISIBLE);
					}
				});
			}
			view.requestRender();
		}
	}

	private static AladdinRenderer findRenderer(int rendererId) {
		return renderers.get(rendererId);
	}

	public void setCropImage(boolean cropImage) {
		this.cropImage = cropImage;
	}

	public void requestRenderIfPicturePresent() {
		if(rendererId != 0 && rendererInitialized) {
			requestRender();
		}
	}

	/**
	 * Reads the current GL framebuffer, so it must run on the GL thread with the context current,
	 * as it does when called from onDrawFrame.
	 */
	public Bitmap takeScreenshot(GL10 mGL) {
		int mWidth = w;
		int mHeight = h;

		// Two buffers of w*h pixels each; with w or h at 0 there is no capture and null is returned.
		if (mWidth <= 0 || mHeight <= 0) {
			return null;
		}
		IntBuffer ib = IntBuffer.allocate(mWidth * mHeight);
		IntBuffer ibt = IntBuffer.allocate(mWidth * mHeight);

		mGL.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

		// flip vertically: GL rows start at the bottom
		for (int i = 0; i < mHeight; i++) {

			for (int j = 0; j < mWidth; j++) {
				// Row i moves to row h-1-i. With w=3 and h=2, source indices 0..2 end up at 3..5,
				// and 3..5 end up at 0..2.
				ibt.put((mHeight - i - 1)*mWidth + j, ib.get(i*mWidth+j));
			}
		}

		Bitmap mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		mBitmap.copyPixelsFromBuffer(ibt);

		return mBitmap;
	}

	private void saveBitmap(Bitmap lastImage) {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root + "/qbee_camera_images");
		myDir.mkdirs();
		Random generator = new Random();
		int n = 10000;
		n = generator.nextInt(n);
		// The name uses a random number from 0 to 9999; if a file with that name already exists,
		// it is deleted and replaced.
		String fname = "Image-"+ n +".jpg";
		File file = new File(myDir, fname);
		if (file.exists())
			file.delete();
		try {
			FileOutputStream out = new FileOutputStream(file);
			lastImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
