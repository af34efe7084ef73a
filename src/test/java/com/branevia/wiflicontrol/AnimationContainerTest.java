/*
 * Checks AnimationContainer.moveTo against Robolectric's controlled clock. The sprite starts at
 * (100, 50) and moves by (40, -20) over 1000 ms, so a quarter of the time puts it at (110, 45) and
 * the full time at (140, 30). The move is expected to repeat, so 500 ms more carries on half an
 * offset to (160, 20).
 */
package com.branevia.wiflicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnimationContainerTest {

	@Test
	public void movesTheSpriteByTheOffsetOverTheTimeAndAgainWhenRepeating() {
		CCSprite sprite = CCSprite.sprite(new CCTexture2D(10, 10));
		sprite.setPosition(CGPoint.make(100, 50));
		AnimationContainer animation = new AnimationContainer(sprite);
		animation.moveTo(40, -20, 1000);

		// The clock is advanced before each update, so the update sees the new elapsed time.
		ShadowSystemClock.advanceBy(Duration.ofMillis(250));
		animation.onUpdateMoveTo();
		assertEquals(110, sprite.getPosition().x, 0.01f);
		assertEquals(45, sprite.getPosition().y, 0.01f);

		ShadowSystemClock.advanceBy(Duration.ofMillis(750));
		animation.onUpdateMoveTo();
		assertEquals(140, sprite.getPosition().x, 0.01f);
		assertEquals(30, sprite.getPosition().y, 0.01f);
		assertTrue("repeating goes on", animation.isMoving());

		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
		animation.onUpdateMoveTo();
		assertEquals(160, sprite.getPosition().x, 0.01f);
		assertEquals(20, sprite.getPosition().y, 0.01f);
	}
}
