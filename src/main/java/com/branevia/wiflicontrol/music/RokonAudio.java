/*
 * Owns the app's single SoundPool and a table of up to 50 loaded SoundFile entries. The
 * constructor publishes itself as the static singleton through which SoundFile and AudioStream
 * reach the pool, so it must run before any play. destroy unloads the table, releases the pool and
 * nulls it. Sounds load from the raw resources of PlaneControlActivity.instance. SoundFile reads
 * the static mute flag and masterVolume on each play.
 */
package com.branevia.wiflicontrol.music;

import android.media.AudioManager;
import android.media.SoundPool;

import com.branevia.wiflicontrol.PlaneControlActivity;

public class RokonAudio {//音乐播放
	
	public static RokonAudio singleton = null;//定义RokonAudio类
	public static final int MAX_SOUNDS = 50;
	public static final int MAX_STREAMS = 5;
	
	private SoundFile[] soundArr = new SoundFile[MAX_SOUNDS];//数组
	/**
	 * Loop counter shared by every method's loop.
	 */
	private int index;
	private int freeIndex;
	private SoundPool soundPool;//声音池
	private float masterVolume;//音量
	
	public static boolean mute = false;//说话静音
	
	public RokonAudio() {
		singleton = this;
		// At most 5 streams play at once, on the music audio stream; quality 0 is the default.
		soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);//创建SoundPool对象
		masterVolume = 1.0f;
	}
	
	public void mute() {//设置静音支援
		mute = true;
	}
	
	public void unmute() {//设置取消静音支援
		mute = false;
	}
	
	public boolean isMuted() {//判断是否支援静音支援
		return mute;
	}
	
	public void destroy() {
		try{
			for(index = 0; index < soundArr.length; index++) {
				if(soundArr[index] != null)
					soundArr[index].unload();
			}
			if(soundPool != null)
				soundPool.release();//关闭soundPool
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		soundPool = null;
	}
	
	/*
	 * returns an array containing all the sounds
	 */
	public SoundFile[] getSounds() {//返回歌曲数组
		return soundArr;
	}
	
	public SoundPool getSoundPool() {
		return soundPool;//返回声音池
	}
	
	public SoundFile createSoundFile(int resourceSoundId) {//载入歌曲
		try {
			int id = soundPool.load(PlaneControlActivity.instance.getResources()
					.openRawResourceFd(resourceSoundId), 0);//载入声音池
			
			SoundFile sound = new SoundFile(id);
			// The loop keeps the last empty slot, so in an empty table the first sound goes to
			// slot 49. A full table returns null, and so does any exception.
			freeIndex = -1;			
			for(index = 0; index < soundArr.length; index++)
				if(soundArr[index] == null)
					freeIndex = index;
			
			if(freeIndex == -1)
				return null;
			
			soundArr[freeIndex] = sound;
			return sound;
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void removeSoundFile(SoundFile sound) {//移除歌曲
		soundPool.unload(sound.getId());
		// SoundFile does not override equals, so only slots holding this same object are cleared.
		for(index = 0; index < soundArr.length; index++)
			if(soundArr[index] != null && soundArr[index].equals(sound))
				soundArr[index] = null;
	}
	
	/*
	 * removes preloaded sounds
	 */
	public void removeAllSoundFiles() {//移除所有歌曲
		for(index = 0; index < soundArr.length; index++)
			soundArr[index] = null;
		soundPool.release();
	}

	/**
	 * Only later plays use the new value; streams already playing keep theirs.
	 */
	public void setMasterVolume(float masterVolume) {//设置音量
		this.masterVolume = masterVolume;//控制音量
	}
	
	public float getMasterVolume() {//返回音量
		return masterVolume;
	}

}
