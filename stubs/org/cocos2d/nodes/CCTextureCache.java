/*
 * Stand-in for the cocos2d-android engine (served by no registry): loads each image of the app's
 * assets once and keeps its size. It draws nothing; see the README.
 */
package org.cocos2d.nodes;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.opengl.CCTexture2D;

public class CCTextureCache {
	private static final CCTextureCache shared = new CCTextureCache();
	private final Map<String, CCTexture2D> textures = new HashMap<>();

	public static CCTextureCache sharedTextureCache() {
		return shared;
	}

	/** The texture of the PNG at this asset path, read on the first call; a missing or unreadable image throws. */
	public synchronized CCTexture2D addImage(String path) {
		CCTexture2D texture = textures.get(path);
		if (texture == null) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			try (InputStream in = CCDirector.sharedDirector().getActivity().getAssets().open(path)) {
				BitmapFactory.decodeStream(in, null, bounds);
			} catch (IOException e) {
				throw new IllegalArgumentException("no image in the assets at " + path, e);
			}
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				throw new IllegalArgumentException("not an image: " + path);
			}
			texture = new CCTexture2D(bounds.outWidth, bounds.outHeight);
			textures.put(path, texture);
		}
		return texture;
	}
}
