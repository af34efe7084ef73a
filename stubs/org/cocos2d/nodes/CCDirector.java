/*
 * Stand-in for the cocos2d-android engine (served by no registry): keeps the view, the running
 * scene and a frame loop of about 60 frames a second on the main looper, which calls the
 * scheduled selectors. It draws nothing; see the README.
 */
package org.cocos2d.nodes;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;

import org.cocos2d.layers.CCScene;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

public class CCDirector {
	private static final long FRAME_MILLIS = 16;
	private static final CCDirector shared = new CCDirector();

	private View view;
	private CCScene runningScene;
	private Handler handler;
	private long lastFrameTime;
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			float dt = (now - lastFrameTime) / 1000f;
			lastFrameTime = now;
			handler.postDelayed(this, FRAME_MILLIS);
			CCNode.tick(dt);
		}
	};

	public static CCDirector sharedDirector() {
		return shared;
	}

	public void attachInView(View view) {
		this.view = view;
	}

	public Activity getActivity() {
		return (Activity) view.getContext();
	}

	/** Nothing to turn: the stand-in draws nothing. */
	public void setLandscape(boolean landscape) {
	}

	/** Nothing to show: the stand-in draws nothing. */
	public void setDisplayFPS(boolean display) {
	}

	/** The view's size, or the display's while the view is not laid out. */
	public CGSize winSize() {
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			return CGSize.make(view.getWidth(), view.getHeight());
		}
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		return CGSize.make(display.getWidth(), display.getHeight());
	}

	/** A point of the view, y downwards, in GL space, y upwards. */
	public CGPoint convertToGL(CGPoint p) {
		return CGPoint.make(p.x, winSize().height - p.y);
	}

	public CCScene getRunningScene() {
		return runningScene;
	}

	public void runWithScene(CCScene scene) {
		runningScene = scene;
		handler = new Handler(Looper.getMainLooper());
		onResume();
	}

	public void onPause() {
		if (handler != null) {
			handler.removeCallbacks(frame);
		}
	}

	public void onResume() {
		if (runningScene != null) {
			handler.removeCallbacks(frame);
			lastFrameTime = SystemClock.uptimeMillis();
			handler.postDelayed(frame, FRAME_MILLIS);
		}
	}

	/** Stops the frame loop and lets the running scene's nodes leave. */
	public void end() {
		onPause();
		CCScene scene = runningScene;
		runningScene = null;
		if (scene != null) {
			scene.onExit();
		}
	}
}
