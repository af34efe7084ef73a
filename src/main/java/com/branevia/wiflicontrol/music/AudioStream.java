/*
 * Handle for one playing SoundPool stream, identified by the stream id that play returned. Each
 * setter stores its value and forwards it to RokonAudio.singleton's pool, so that singleton must
 * exist with a live pool. The getters only return the stored copies.
 */
package com.branevia.wiflicontrol.music;

public class AudioStream {

	private int id;
	private boolean continuous;
	private float volume;
	private float rate;
	private boolean paused;
	
	public AudioStream(int id, boolean continuous, float volume) {
		this.id = id;
		this.continuous = continuous;
		this.volume = volume;
		// Starts at normal speed. Volume is not sent to the pool, because the stream was already
		// started at that volume.
		this.rate = 1;
	}
	
	public boolean isPaused() {
		return paused;
	}
	public int getId() {
		return id;
	}	
	
	public void pause() {
		paused = true;
		RokonAudio.singleton.getSoundPool().pause(id);
	}
	
	public void resume() {
		paused = false;
		RokonAudio.singleton.getSoundPool().resume(id);
	}
	
	
	public void stop() {
		RokonAudio.singleton.getSoundPool().stop(id);
	}
	
	public void setContinuous(boolean continuous) {
		// In SoundPool, loop -1 repeats forever and 0 ends looping after the current pass.
		if(continuous)
			RokonAudio.singleton.getSoundPool().setLoop(id, -1);
		else
			RokonAudio.singleton.getSoundPool().setLoop(id, 0);
		this.continuous = continuous;
	}
	
	public boolean isContinuous() {
		return continuous;
	}
	
	public void setVolume(float volume) {
		this.volume = volume;
		RokonAudio.singleton.getSoundPool().setVolume(id, volume, volume);
	}	
	
	public float getVolume() {
		return volume;
	}
	
	public void setRate(float rate) {
		this.rate = rate;
		RokonAudio.singleton.getSoundPool().setRate(id, rate);
	}
	
	public float getRate() {
		return rate;
	}
}
