/*
 * Builds MotionEvents and dispatches them to the first child of the control activity's content
 * view, the path a real finger takes. Positions come from the layer's private sprites through
 * AppDriver.field and onScreen, so the helpers follow the layout at any screen size.
 * PlaneControlActivity.instance must be set before any of these are called.
 */
package com.branevia.wiflicontrol;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGSize;

/** A finger on the control screen's CCGLSurfaceView. */
final class ControlTouch {
	private ControlTouch() {
	}

	static void touch(int action, float[] at) {
		fingers(action, 0, new int[] { 0 }, new float[][] { at });
	}

	/** Fingers with these pointer ids down at these points; the action is for the finger at index. */
	static void fingers(int action, int index, int[] ids, float[][] at) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[i][0];
			coords[i].y = at[i][1];
		}
		ViewGroup content = PlaneControlActivity.instance.findViewById(android.R.id.content);
		long t = SystemClock.uptimeMillis();
		// The pointer index is shifted into the action's index bits, as POINTER_DOWN and
		// POINTER_UP need; the trailing arguments are zero meta and button state, precision 1,
		// device 0 and no edge, source or flags.
		content.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t,
				action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Where the centre of one of the layer's sprites is on the screen. */
	static float[] centre(ControlLayer layer, String sprite) throws Exception {
		CCSprite s = AppDriver.field(layer, sprite);
		CGSize size = s.getContentSize();
		return AppDriver.onScreen(s, size.width / 2, size.height / 2);
	}

	static void press(ControlLayer layer, String sprite) throws Exception {
		touch(MotionEvent.ACTION_DOWN, centre(layer, sprite));
	}

	static void release() {
		touch(MotionEvent.ACTION_UP, new float[] { 0, 0 });
	}

	/** Sets the power slider to a height of 0 to 127 and lifts the finger. */
	static void slide(ControlLayer layer, int height) throws Exception {
		CCSprite hud = AppDriver.field(layer, "hud_left");
		CGPoint bottom = AppDriver.field(layer, "progressPointBottom");
		CGPoint top = AppDriver.field(layer, "progressPointTop");
		// Interpolates along the slider: height 80 lands 80 / 127, about 63 percent, of the way
		// from progressPointBottom to progressPointTop.
		touch(MotionEvent.ACTION_DOWN, AppDriver.onScreen(hud, bottom.x, bottom.y + height / 127f * (top.y - bottom.y)));
		release();
	}

	/** Presses the d-pad's knob and drags it by dx, dy in the d-pad's own units, the finger held. */
	static void drag(ControlLayer layer, float dx, float dy) throws Exception {
		CCSprite dpad = AppDriver.field(layer, "rockerBackground");
		CGPoint base = AppDriver.field(layer, "rockerButtonBasePoint");
		// Down on the base so the knob is taken, then a move by the offset; no up follows, so
		// release() must be called to let go.
		touch(MotionEvent.ACTION_DOWN, AppDriver.onScreen(dpad, base.x, base.y));
		touch(MotionEvent.ACTION_MOVE, AppDriver.onScreen(dpad, base.x + dx, base.y + dy));
	}
}
