/*
 * Stand-in for the cocos2d-android engine (served by no registry): a node covering the window
 * from the origin that can take touches, handed to it by CCGLSurfaceView. It draws nothing; see
 * the README.
 */
package org.cocos2d.layers;

import android.view.MotionEvent;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class CCLayer extends CCNode {
	private boolean isTouchEnabled;
	private boolean isKeyEnabled;

	public CCLayer() {
		contentSize = CCDirector.sharedDirector().winSize();
	}

	public boolean isTouchEnabled() {
		return isTouchEnabled;
	}

	/**
	 * Only stores the flag that CCGLSurfaceView reads, whereas cocos2d registers the layer with
	 * its touch dispatcher.
	 */
	public void setIsTouchEnabled(boolean enabled) {
		isTouchEnabled = enabled;
	}

	public void setIsKeyEnabled(boolean enabled) {
		isKeyEnabled = enabled;
	}

	/** The first finger down. */
	public boolean ccTouchesBegan(MotionEvent event) {
		return false;
	}

	/** Another finger down. */
	public boolean ccTouchesPointBegin(MotionEvent event) {
		return false;
	}

	public boolean ccTouchesMoved(MotionEvent event) {
		return false;
	}

	/** A finger up while others stay down. */
	public boolean ccTouchesPointerEnded(MotionEvent event) {
		return false;
	}

	/** The last finger up, or the gesture cancelled. */
	public boolean ccTouchesEnded(MotionEvent event) {
		return false;
	}
}
