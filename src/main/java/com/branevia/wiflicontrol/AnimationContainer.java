/*
 * Moves one sprite over time. moveTo records the sprite's current position as the start, the start
 * plus the given offset as the target, and the start time. Each call to onUpdateMoveTo then places
 * the sprite between start and target according to the time that has passed. When the time is up,
 * the sprite snaps to the target. If repeat is on, which is the default, a new move with the same
 * offset and duration starts from there, so the sprite keeps drifting the same way.
 */
package com.branevia.wiflicontrol;

import android.os.SystemClock;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.types.CGPoint;

public class AnimationContainer {
	private CCSprite ccSprite;
	
	private long moveToTime;
	private long moveToStartTime;
	private float moveToFinalX;
	private float moveToFinalY;
	private float moveToStartX;
	private float moveToStartY;
	private boolean isMoveTo;
	private boolean isRepeatForever;
	
	public AnimationContainer(CCSprite ccSprite) {
		this.ccSprite = ccSprite;
		isRepeatForever = true;
	}
	
	public void onUpdateMoveTo() {
		if(isMoveTo){
			// This is the fraction of the duration that has elapsed. For example, a 1000 ms move
			// checked 250 ms after it started gives 0.25, and anything past 1000 ms gives 1 or
			// more. The value passed on through Movement.getPosition is what weights the
			// interpolation below.
			float percentMoveTo = (SystemClock.elapsedRealtime() - moveToStartTime) / (float) moveToTime;
			float moveToPercent = Movement.getPosition(percentMoveTo, 0);
			
			if(percentMoveTo >= 1) {
				ccSprite.setPosition(CGPoint.make(moveToFinalX,moveToFinalY));
				
				if (isRepeatForever) {
					moveTo(moveToFinalX - moveToStartX, moveToFinalY - moveToStartY, moveToTime);
				} else {
					isMoveTo = false;
				}
			} else {
				float curMoveToX = moveToStartX + (moveToFinalX - moveToStartX) * moveToPercent;
				float curMoveToY = moveToStartY + (moveToFinalY - moveToStartY) * moveToPercent;
				ccSprite.setPosition(CGPoint.make(curMoveToX, curMoveToY));
			}
		}
	}
	
	public void moveTo(float x, float y, long time) {
		moveToTime = time;
		moveToStartTime = SystemClock.elapsedRealtime();
		moveToStartX = ccSprite.getPosition().x;
		moveToStartY = ccSprite.getPosition().y;
		moveToFinalX = ccSprite.getPosition().x + x;
		moveToFinalY = ccSprite.getPosition().y + y;

		isMoveTo = true;
	}
	
	public boolean isMoving() {
		return isMoveTo;
	}
	
	public void stopMove() {
		isMoveTo = false;
	}
	
	public void setMoveRepeatForever(boolean isForever) {
		isRepeatForever = isForever;
	}
}
