/*
 * Stand-in for the cocos2d-android engine (served by no registry): a point in the engine's
 * coordinate space. It draws nothing; see the README.
 */
package org.cocos2d.types;

public class CGPoint {
	public float x, y;

	public static CGPoint make(float x, float y) {
		CGPoint p = new CGPoint();
		p.x = x;
		p.y = y;
		return p;
	}

	/** a - b */
	public static CGPoint ccpSub(CGPoint a, CGPoint b) {
		return make(a.x - b.x, a.y - b.y);
	}
}
