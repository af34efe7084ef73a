/*
 * Stand-in for the cocos2d-android engine (served by no registry): the view the director is
 * attached to. It draws nothing; it hands each touch to the touch-enabled layers of the running
 * scene. See the README.
 */
package org.cocos2d.opengl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

import java.util.ArrayList;

public class CCGLSurfaceView extends View {

	public CCGLSurfaceView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		CCScene scene = CCDirector.sharedDirector().getRunningScene();
		if (scene == null) {
			return false;
		}
		// Unlike cocos2d's touch dispatcher, this reaches only touch-enabled layers that are
		// direct children of the running scene, and it ignores what they return.
		for (CCNode node : new ArrayList<>(scene.getChildren())) {
			if (!(node instanceof CCLayer) || !((CCLayer) node).isTouchEnabled()) {
				continue;
			}
			CCLayer layer = (CCLayer) node;
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					layer.ccTouchesBegan(event);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					layer.ccTouchesPointBegin(event);
					break;
				case MotionEvent.ACTION_MOVE:
					layer.ccTouchesMoved(event);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					layer.ccTouchesPointerEnded(event);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					layer.ccTouchesEnded(event);
					break;
				default:
					break;
			}
		}
		return true;
	}
}
