/*
 * Stand-in for the cocos2d-android engine (served by no registry): the node every sprite, layer
 * and scene is made of. It keeps the geometry, the tree and the scheduled selectors, and draws
 * nothing; see the README.
 */
package org.cocos2d.nodes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

public class CCNode {
	/** Selectors called on every frame: the node and its method taking the frame's seconds. */
	private static final List<Object[]> scheduled = new ArrayList<>();

	private final CGPoint position = CGPoint.make(0, 0);
	private final CGPoint anchorPoint = CGPoint.make(0, 0);
	protected CGSize contentSize = CGSize.make(0, 0);
	private float scaleX = 1, scaleY = 1, rotation;
	private boolean visible = true;
	private int zOrder;
	private CCNode parent;
	private final List<CCNode> children = new ArrayList<>();

	public void addChild(CCNode child) {
		addChild(child, 0);
	}

	/** Children are kept in z order; among equal z, in the order they were added. */
	public void addChild(CCNode child, int z) {
		child.zOrder = z;
		child.parent = this;
		int i = children.size();
		while (i > 0 && children.get(i - 1).zOrder > z) {
			i--;
		}
		children.add(i, child);
	}

	public List<CCNode> getChildren() {
		return children;
	}

	/** A copy: changing it does not move the node. */
	public CGPoint getPosition() {
		return CGPoint.make(position.x, position.y);
	}

	public void setPosition(CGPoint p) {
		setPosition(p.x, p.y);
	}

	public void setPosition(float x, float y) {
		position.x = x;
		position.y = y;
	}

	public void setAnchorPoint(CGPoint p) {
		setAnchorPoint(p.x, p.y);
	}

	public void setAnchorPoint(float x, float y) {
		anchorPoint.x = x;
		anchorPoint.y = y;
	}

	public CGSize getContentSize() {
		return contentSize;
	}

	public void setScale(float scale) {
		scaleX = scale;
		scaleY = scale;
	}

	public float getScaleX() {
		return scaleX;
	}

	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public boolean getVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The node's rectangle in its parent's space. */
	public CGRect getBoundingBox() {
		// Rotation is ignored here and in convertToNodeSpace, whereas cocos2d applies the node's
		// full transform, rotation included.
		CGSize size = getContentSize();
		return CGRect.make(position.x - anchorPoint.x * size.width * scaleX,
				position.y - anchorPoint.y * size.height * scaleY,
				size.width * scaleX, size.height * scaleY);
	}

	/** A point of the window's GL space in this node's space, whose origin is its lower-left corner. */
	public CGPoint convertToNodeSpace(CGPoint world) {
		CGPoint p = parent == null ? world : parent.convertToNodeSpace(world);
		CGSize size = getContentSize();
		return CGPoint.make((p.x - position.x) / scaleX + anchorPoint.x * size.width,
				(p.y - position.y) / scaleY + anchorPoint.y * size.height);
	}

	/** Calls this node's public method of that name, taking the frame's seconds, on every frame. */
	public void schedule(String selector) {
		try {
			Method method = getClass().getMethod(selector, float.class);
			synchronized (scheduled) {
				scheduled.add(new Object[] { this, method });
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("no method " + selector + "(float)", e);
		}
	}

	public void unschedule(String selector) {
		synchronized (scheduled) {
			scheduled.removeIf(s -> s[0] == this && ((Method) s[1]).getName().equals(selector));
		}
	}

	/** Runs one frame of every scheduled selector. */
	static void tick(float dt) {
		Object[][] now;
		synchronized (scheduled) {
			now = scheduled.toArray(new Object[0][]);
		}
		for (Object[] s : now) {
			try {
				((Method) s[1]).invoke(s[0], dt);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public void onExit() {
		// In cocos2d, onExit also pauses the node's scheduled selectors. This stub only recurses
		// into the children, so their entries stay in the shared list and are called again by any
		// later frame loop.
		for (CCNode child : new ArrayList<>(children)) {
			child.onExit();
		}
	}
}
