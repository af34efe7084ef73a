/*
 * Stand-in for the cocos2d-android engine (served by no registry): a node showing a texture,
 * anchored at its centre, as large as its texture. It draws nothing; see the README.
 */
package org.cocos2d.nodes;

import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGSize;

public class CCSprite extends CCNode {
	private CCTexture2D texture;
	private boolean flipY;

	public static CCSprite sprite(String path) {
		return sprite(CCTextureCache.sharedTextureCache().addImage(path));
	}

	public static CCSprite sprite(CCTexture2D texture) {
		CCSprite sprite = new CCSprite();
		sprite.texture = texture;
		sprite.setAnchorPoint(0.5f, 0.5f);
		return sprite;
	}

	public CCTexture2D getTexture() {
		return texture;
	}

	public void setTexture(CCTexture2D texture) {
		this.texture = texture;
	}

	@Override
	public CGSize getContentSize() {
		// The size follows the current texture, so setTexture resizes the sprite, whereas cocos2d
		// keeps the texture rectangle set at creation.
		return CGSize.make(texture.getWidth(), texture.getHeight());
	}

	public void setFlipY(boolean flipY) {
		this.flipY = flipY;
	}
}
