/*
 * Test helpers that run the app through Robolectric as a user would. freshProcess clears static
 * state left by an earlier test, launch resolves and starts the launcher activity, setPlaneAddress
 * and tap work the start screen, and connect or openDemo lead on to a PlaneControlActivity whose
 * controller is kept in control. until, idle and finish run the main looper so messages posted by
 * the app's background threads are delivered. field and onScreen reach private members and turn
 * node coordinates into touch positions. Every scenario begins with freshProcess, which launch
 * calls, because statics outlive a test within one JVM.
 */
package com.branevia.wiflicontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.time.Duration;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.types.CGPoint;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives the app as its user does: the launcher, touches on views, the main looper. */
final class AppDriver {
	private AppDriver() {
	}

	/** Clears what a run of the app leaves in static fields, as a new process would. */
	static void freshProcess() {
		if (CCDirector.sharedDirector().getRunningScene() != null) CCDirector.sharedDirector().end();
		// offLink runs before the instance is nulled; afterwards the running link could no longer
		// be reached.
		if (DataThread.instance != null) DataThread.instance.offLink();
		DataThread.instance = null;
		DataThread.isClientRun = false;
		DataThread.in = null;
		DetectConnection.instance = null;
		ReceiveThread.receiveData = null;
		ReceiveThread.isRecevie = false;
		ControlLayer.instance = null;
		ControlLayer.planeEngineSound = null;
		PlaneControlActivity.controlHandler = null;
		// Gives every media source a 1000 ms duration and no preparation delay, so
		// ShadowMediaPlayer has media info when RokonMusic sets a data source and prepares.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** StartActivity as the launcher starts it, from the manifest's MAIN/LAUNCHER intent. */
	static StartActivity launch() throws Exception {
		freshProcess();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.branevia.wiflicontrol");
		// Resolving the class from the intent checks that the manifest names StartActivity as the
		// launcher; the cast fails otherwise.
		Class<?> type = Class.forName(launcher.getComponent().getClassName());
		return (StartActivity) Robolectric.buildActivity(type.asSubclass(Activity.class), launcher).setup().get();
	}

	/** Sets the plane's address through the start screen's menu and settings dialog. */
	static void setPlaneAddress(StartActivity start, String ip, String port) {
		shadowOf(start).clickMenuItem(Menu.FIRST);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.clientIP)).setText(ip);
		((EditText) dialog.findViewById(R.id.clientPORT)).setText(port);
		dialog.findViewById(R.id.client_button_yes).performClick();
	}

	/** Runs the main looper until the condition holds, as the app's threads answer. */
	static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Waits up to 10 s of wall-clock time, because the condition depends on real threads; each
		// round also moves the looper's clock by 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle(20);
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** The control screen of a connection to this plane, once the start screen opened it. */
	static PlaneControlActivity connect(Plane plane) throws Exception {
		StartActivity start = launch();
		setPlaneAddress(start, "127.0.0.1", String.valueOf(plane.port()));
		tap(start.findViewById(R.id.connectionButton));
		plane.accept();
		// peek rather than get, so nextControlScreen can still take the intent.
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return nextControlScreen();
	}

	/** A finger pressing and lifting on a view. */
	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Lets background threads' messages and the frame loop run for this long. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for a thread the app started, then delivers what it posted. */
	static void finish(Thread thread) throws InterruptedException {
		thread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The control screen the start screen asked for. */
	static PlaneControlActivity nextControlScreen() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Kept so tests can drive pause, resume, stop and destroy on this activity.
		control = Robolectric.buildActivity(PlaneControlActivity.class, intent).setup();
		return control.get();
	}

	/** The lifecycle of the last control screen opened. */
	static ActivityController<PlaneControlActivity> control;

	/** The control screen opened by a touch-up on Demo. */
	static PlaneControlActivity openDemo() throws Exception {
		StartActivity start = launch();
		tap(start.findViewById(R.id.demoButton));
		finish(DataThread.instance);
		return nextControlScreen();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	/** Where a point of a node's own space is in the view, y downwards. */
	static float[] onScreen(CCNode node, float x, float y) {
		// Samples the mapping instead of reading transforms: world (0, 0) and (1, 1) taken into
		// node space give the node's origin and scale, which are inverted. A node at world x 100
		// scaled by 2 gives o.x -50 and u.x -49.5, so node x 10 becomes (10 + 50) / 0.5 = 120. y
		// is then flipped against the window height, since views count y from the top.
		CGPoint o = node.convertToNodeSpace(CGPoint.make(0, 0));
		CGPoint u = node.convertToNodeSpace(CGPoint.make(1, 1));
		float glX = (x - o.x) / (u.x - o.x);
		float glY = (y - o.y) / (u.y - o.y);
		return new float[] { glX, CCDirector.sharedDirector().winSize().height - glY };
	}
}
