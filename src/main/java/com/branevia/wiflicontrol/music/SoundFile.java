/*
 * A sample loaded into RokonAudio's pool, identified by the sample id from load. play fires it
 * once unless muted. playContinuous loops it and wraps the stream in an AudioStream for later
 * control.
 */
package com.branevia.wiflicontrol.music;

public class SoundFile {//声音文件
	
	private AudioStream audioStream;
	private boolean unloaded;
	private int id;

	/*
	 * stream id returned by the last play().
	 */
	private int playStreamId;

	public SoundFile(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public void play() {//调用 启动音乐
		try {
			// Priority 1, no loop and normal rate, at master volume on both channels.
			if(!RokonAudio.mute)
				playStreamId = RokonAudio.singleton.getSoundPool().play(id, 
						RokonAudio.singleton.getMasterVolume(), RokonAudio.singleton.getMasterVolume(), 1, 0, 1);
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	public AudioStream playContinuous() {//连续运行
		if(!RokonAudio.mute) {
			int audioStreamId = RokonAudio.singleton.getSoundPool().play(id, 
					RokonAudio.singleton.getMasterVolume(), RokonAudio.singleton.getMasterVolume(), 0, -1, 1);
			// SoundPool returns 0 when the stream could not start, so null here means muted or
			// failed.
			if(audioStreamId != 0) {
				audioStream = new AudioStream(audioStreamId, true, RokonAudio.singleton.getMasterVolume());
				return audioStream;
			}
		}
		return null;
	}
	
	public void unload() {
		unloaded = RokonAudio.singleton.getSoundPool().unload(id);
	}

}
