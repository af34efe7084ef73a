/*
 * Wraps one MediaPlayer that is rebuilt for each asset. setMusic releases any previous player,
 * opens the asset through the running activity, prepares it synchronously and applies the stored
 * volume. play, pause, stop and isPlaying all accept a null player, which is the state after stop
 * or after a failed load, and catch player exceptions. The volume is kept apart from the player,
 * so it carries over to the next asset and correctMusic reapplies it.
 */
package com.branevia.wiflicontrol.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.branevia.wiflicontrol.PlaneControlActivity;

/**
 * Plays one piece of music from the app's assets through a MediaPlayer, such as the engine sound.
 * The volume is on a 0 to 25 scale, 25 being full volume.
 */
public class RokonMusic {
	public static final float MAX_VOLUME = 25f;

	private MediaPlayer player;
	private float volume = MAX_VOLUME;

	/** Prepares the music at this asset path, replacing the one before. */
	public void setMusic(String assetPath, boolean loop) {
		stop();
		try {
			AssetFileDescriptor fd = PlaneControlActivity.instance.getAssets().openFd(assetPath);
			player = new MediaPlayer();
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			player.setLooping(loop);
			player.prepare();
			correctMusic();
		} catch (Exception e) {
			e.printStackTrace();
			player = null;
		}
	}

	public void play(String assetPath, boolean loop) {
		setMusic(assetPath, loop);
		play();
	}

	/** Starts, or resumes after pause. */
	public void play() {
		try {
			if (player != null) player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		try {
			if (player != null && player.isPlaying()) player.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stops and frees the player; setMusic or play(String, boolean) prepares it again. */
	public void stop() {
		try {
			if (player != null) {
				player.stop();
				player.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Cleared even when stop or release threw, so later calls see no player.
		player = null;
	}

	public boolean isPlaying() {
		try {
			return player != null && player.isPlaying();
		} catch (Exception e) {
			return false;
		}
	}

	public void setVolume(float volume) {
		this.volume = volume;
		correctMusic();
	}

	/** Brings the player to the last volume set. */
	public void correctMusic() {
		try {
			// Scales the 0 to 25 volume to MediaPlayer's 0 to 1 range on both channels: 20 gives
			// 0.8.
			if (player != null) player.setVolume(volume / MAX_VOLUME, volume / MAX_VOLUME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
