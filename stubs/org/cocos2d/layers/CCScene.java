/*
 * Stand-in for the cocos2d-android engine (served by no registry): the root node that the
 * director runs. It draws nothing; see the README.
 */
package org.cocos2d.layers;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;

public class CCScene extends CCNode {
	public static CCScene node() {
		CCScene scene = new CCScene();
		scene.contentSize = CCDirector.sharedDirector().winSize();
		return scene;
	}
}
