/*
 * Stand-in for the cocos2d-android engine (served by no registry): a texture, of which it keeps
 * only the image's size in pixels. It draws nothing; see the README.
 */
package org.cocos2d.opengl;

public class CCTexture2D {
	private final float width, height;

	public CCTexture2D(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
