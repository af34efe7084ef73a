/*
 * Tests of the control screen, mostly in demo mode with no plane. They drive ControlLayer with
 * real touch events from ControlTouch and read the results from DataThread.targetData, the frame
 * the app sends: byte 2 power, 3 trim, 4 and 5 the two d-pad or tilt axes, each axis sign and
 * magnitude with 128 added for a negative value. Private sprites, textures and players are read by
 * reflection through AppDriver.field. Tests that need incoming frames connect to a Plane instead,
 * and the RssiSignalLevel shadow gives WifiManager a signal mapping. The screen is 960 by 640 dp
 * unless a test overrides it.
 */
package com.branevia.wiflicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;

import com.branevia.wiflicontrol.music.AudioStream;
import com.branevia.wiflicontrol.music.RokonAudio;
import com.branevia.wiflicontrol.music.RokonMusic;
import com.branevia.wiflicontrol.music.SoundFile;

import java.util.List;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp")
public class ControlScreenTest {

	/**
	 * The array itself, so each call sees what the app wrote last.
	 */
	private static byte[] sent() {
		return DataThread.targetData;
	}

	private static ControlLayer demo() throws Exception {
		AppDriver.openDemo();
		return ControlLayer.instance;
	}

	private static MediaPlayer engine() throws Exception {
		// RokonMusic's private player, so its shadow can report the volume it was given.
		return AppDriver.field(ControlLayer.planeEngineSound, "player");
	}

	private static boolean visible(ControlLayer layer, String sprite) throws Exception {
		return AppDriver.<CCSprite>field(layer, sprite).getVisible();
	}

	@Test
	public void powerSliderSendsTheCurveAndDrivesTheEngineSound() throws Exception {
		ControlLayer layer = demo();
		ControlTouch.slide(layer, 20);
		assertEquals(26, sent()[2]);
		assertEquals(ControlLayer.STATE_PLAY, ControlLayer.gameState);
		assertTrue(ControlLayer.planeEngineSound.isPlaying());
		// The engine volume is expected to be height * 0.196 on RokonMusic's 0 to 25 scale: 20
		// gives 3.92, which correctMusic turns into 3.92 / 25, about 0.157.
		assertEquals(20 * 0.196f / 25, shadowOf(engine()).getLeftVolume(), 0.001f);

		ControlTouch.slide(layer, 40);
		assertEquals(44, sent()[2]);
		ControlTouch.slide(layer, 127);
		assertEquals(127, sent()[2]);
		assertEquals(127 * 0.196f / 25, shadowOf(engine()).getLeftVolume(), 0.001f);

		// A height of 8 is expected to send 0, stop the round and stop the engine.
		ControlTouch.slide(layer, 8);
		assertEquals(0, sent()[2]);
		assertEquals(ControlLayer.STATE_STOP, ControlLayer.gameState);
		assertFalse(ControlLayer.planeEngineSound.isPlaying());
	}

	@Test
	public void dpadDragSendsSignMagnitudeTurnsTheHeadingAndReleaseRecentres() throws Exception {
		ControlLayer layer = demo();
		ControlTouch.slide(layer, 80);
		// The heading is read from this sprite's rotation: 90 for right, 180 for down, 0 after
		// release.
		CCSprite corpus = AppDriver.field(layer, "heli_corpus");

		// 150 of a 180 radius to the right: 150 * 0.172 = 25.8
		ControlTouch.drag(layer, 150, 0);
		assertEquals(26, sent()[4]);
		assertEquals(0, sent()[5]);
		assertEquals(90, corpus.getRotation(), 0.01f);
		// The highlight is checked only after the frame loop has run.
		AppDriver.idle(50);
		assertTrue(visible(layer, "dpad_right_highlighted"));
		assertFalse(visible(layer, "dpad_up_highlighted"));
		ControlTouch.release();
		assertEquals(0, sent()[4]);
		// Release is expected to put the knob back on its base point exactly.
		CGPoint knob = AppDriver.<CCSprite>field(layer, "rockerCCSprite").getPosition();
		CGPoint base = AppDriver.field(layer, "rockerButtonBasePoint");
		assertEquals(base.x, knob.x, 0f);
		assertEquals(base.y, knob.y, 0f);

		ControlTouch.drag(layer, 0, -150);
		assertEquals(0, sent()[4]);
		// Down is negative on this axis: 150 * 0.172 rounds to 26, sent as 128 + 26 = 154.
		assertEquals((byte) (128 + 26), sent()[5]);
		assertEquals(180, corpus.getRotation(), 0.01f);
		AppDriver.idle(50);
		assertTrue(visible(layer, "dpad_down_highlighted"));
		ControlTouch.release();
		assertEquals(0, sent()[5]);
		assertEquals(0, corpus.getRotation(), 0f);
	}

	@Test
	public void dpadTakesItsLowerPartAndSendsNothingInsideAThirdOfTheRadiusOrAtLowPowerAndSaturatesAtTheRim() throws Exception {
		ControlLayer layer = demo();
		CCSprite dpad = AppDriver.field(layer, "rockerBackground");
		CGPoint base = AppDriver.field(layer, "rockerButtonBasePoint");
		// A touch 150 below the base, in the d-pad's lower part, is expected to move the knob to
		// that point.
		ControlTouch.touch(MotionEvent.ACTION_DOWN, AppDriver.onScreen(dpad, base.x, base.y - 150));
		assertEquals(base.y - 150, AppDriver.<CCSprite>field(layer, "rockerCCSprite").getPosition().y, 0.01f);
		ControlTouch.release();

		ControlTouch.drag(layer, 150, 0);
		// Power is still 0, so even a large drag sends nothing.
		assertEquals("power 0", 0, sent()[4]);
		ControlTouch.release();

		ControlTouch.slide(layer, 80);
		ControlTouch.drag(layer, 50, 0);
		// 50 is inside the dead zone of a third of the 180 radius, which is 60.
		assertEquals("inside 60 of 180", 0, sent()[4]);
		ControlTouch.release();
		ControlTouch.drag(layer, -400, 0);
		assertEquals("pinned to the rim: 180 * 0.172 = 30.96", (byte) (128 + 31), sent()[4]);
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void onALargeScreenTheWholeSliderAndADiagonalDragWork() throws Exception {
		ControlLayer layer = demo();
		// On 1280 by 800 dp the slider top is expected to reach 127, and the d-pad radius doubles
		// to 360, so the gain halves to 0.086 per unit.
		ControlTouch.slide(layer, 127);
		assertEquals(127, sent()[2]);
		ControlTouch.slide(layer, 80);
		// 200 of a 360 radius up and right: 200 * 0.086 = 17.2
		ControlTouch.drag(layer, 200, 200);
		// Each axis gets the full 200 rather than a share of the diagonal, so both send 17.2
		// rounded to 17.
		assertEquals(17, sent()[4]);
		assertEquals(17, sent()[5]);
	}

	@Test
	public void aFingerLiftedWhileOthersStayDownFreesTheControlItHeld() throws Exception {
		ControlLayer layer = demo();
		ControlTouch.slide(layer, 80);
		CCSprite dpad = AppDriver.field(layer, "rockerBackground");
		CGPoint base = AppDriver.field(layer, "rockerButtonBasePoint");
		// The screen centre, used for a finger that holds no control.
		float[] idle = { 480, 320 };
		float[] trim = ControlTouch.centre(layer, "trim_plus");
		float[] right = AppDriver.onScreen(dpad, base.x + 150, base.y);
		int[] three = { 0, 1, 2 };
		float[][] at = { idle, trim, right };
		ControlTouch.touch(MotionEvent.ACTION_DOWN, idle);
		// Each POINTER_DOWN carries the index of the new finger and every finger now down, as
		// Android reports them.
		ControlTouch.fingers(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] { 0, 1 }, new float[][] { idle, trim });
		ControlTouch.fingers(MotionEvent.ACTION_POINTER_DOWN, 2, three, at);
		// A move with all three down drags the d-pad 150 to the right, which sends 26.
		ControlTouch.fingers(MotionEvent.ACTION_MOVE, 0, three, at);
		assertEquals(26, sent()[4]);

		// Lifting the trim finger, id 1 at index 1, is expected to clear only the trim highlight.
		ControlTouch.fingers(MotionEvent.ACTION_POINTER_UP, 1, three, at);
		assertFalse(visible(layer, "trim_plus_highlight"));
		// pointer 2 is now at index 1
		ControlTouch.fingers(MotionEvent.ACTION_POINTER_UP, 1, new int[] { 0, 2 }, new float[][] { idle, right });
		assertEquals("the d-pad is let go", 0, sent()[4]);
	}

	@Test
	public void trimStepsPerTouchAndWhileHeldWithinPlusMinus31() throws Exception {
		ControlLayer layer = demo();
		ControlTouch.press(layer, "trim_plus");
		// A touch steps the trim once at once; holding adds one step each 80 ms, so 200 ms gives
		// 3.
		assertEquals(1, sent()[3]);
		assertTrue(visible(layer, "trim_plus_highlight"));
		AppDriver.idle(200);
		assertEquals("one step each 80 ms held", 3, sent()[3]);
		AppDriver.idle(5000);
		// Holding stops at the +31 limit, and release keeps the value.
		assertEquals(31, sent()[3]);
		ControlTouch.release();
		assertFalse(visible(layer, "trim_plus_highlight"));
		AppDriver.idle(500);
		assertEquals(31, sent()[3]);

		ControlTouch.press(layer, "trim_minus");
		// Trim minus steps down from 31 through 0 into negatives and stops at -31, sent as 128 +
		// 31.
		assertEquals(30, sent()[3]);
		AppDriver.idle(10000);
		assertEquals((byte) (128 + 31), sent()[3]);
		ControlTouch.release();
	}

	@Test
	public void tiltModeSendsTheTiltCurvesAndTheHandButtonReturnsToTheDpad() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(orientation);
		// The sensors are registered before demo() opens the control screen.
		shadowOf(sensors).addSensor(accelerometer);
		ControlLayer layer = demo();
		ControlTouch.press(layer, "sensorSwitchButton");
		ControlTouch.release();
		// Switching to tilt hides the d-pad.
		assertFalse(visible(layer, "rockerBackground"));

		tilt(sensors, orientation, accelerometer, 20, 1, 1);
		assertEquals("power 8 or below", 0, sent()[4]);
		ControlTouch.slide(layer, 80);
		// pitch 20: -(15 * 1.24) = -18 -> 146; 45 degrees: 128 + 10 * 1.24 = 140
		tilt(sensors, orientation, accelerometer, 20, 1, 1);
		assertEquals((byte) 146, sent()[4]);
		assertEquals((byte) 140, sent()[5]);
		// pitch -40 saturates at 31; a flat phone (90 degrees) at 31
		tilt(sensors, orientation, accelerometer, -40, 0, 1);
		assertEquals(31, sent()[4]);
		assertEquals(31, sent()[5]);
		// inside the dead zones: pitch 3, 60 degrees
		tilt(sensors, orientation, accelerometer, 3, 0.5f, (float) Math.sqrt(0.75));
		assertEquals(0, sent()[4]);
		assertEquals(0, sent()[5]);

		ControlTouch.press(layer, "rockerSwitchButton");
		ControlTouch.release();
		assertTrue(visible(layer, "rockerBackground"));
		tilt(sensors, orientation, accelerometer, 20, 1, 1);
		// Back on the d-pad, tilt events are expected not to change the axes.
		assertEquals("tilt ignored with the d-pad", 0, sent()[4]);
	}

	/**
	 * Sends the pitch as value 1 of an orientation event, then x and z in an accelerometer event.
	 * The expected values treat the angle of (x, z) as atan2(z, x): 45 degrees for (1, 1), 90 for
	 * (0, 1), 60 for (0.5, root 0.75).
	 */
	private static void tilt(SensorManager sensors, Sensor orientation, Sensor accelerometer, float pitch, float x, float z) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 0, pitch, 0 }).build(), orientation);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, 0, z }).build(), accelerometer);
	}

	/** WifiManager with the signal level taken from the RSSI, as on a device. */
	@Implements(WifiManager.class)
	public static class RssiSignalLevel extends ShadowWifiManager {
		@Implementation
		protected static int calculateSignalLevel(int rssi, int numLevels) {
			// Linear from -100 dBm at level 0 to -55 dBm at the top level, clamped at both ends:
			// with 5 levels, -86 gives 14 * 4 / 45 = 1, -98 gives 0 and -45 is clamped to 4.
			return Math.max(0, Math.min(numLevels - 1, (rssi + 100) * (numLevels - 1) / 45));
		}
	}

	@Test
	@Config(shadows = RssiSignalLevel.class)
	public void wifiIconFollowsTheSignalAsItChanges() throws Exception {
		ControlLayer layer = demo();
		CCSprite wifi = AppDriver.field(layer, "wifiSingalCCSprite");
		CCTexture2D[] icons = AppDriver.field(layer, "wifi_singal_texture");
		// Each RSSI is set on the layer's WifiManager and the looper runs 50 ms before the icon is
		// checked.
		int[] rssi = { -45, -86, -98 };
		int[] icon = { 4, 1, 0 };
		for (int i = 0; i < rssi.length; i++) {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setRssi(rssi[i]);
			shadowOf(AppDriver.<WifiManager>field(layer, "wifiManager")).setConnectionInfo(info);
			AppDriver.idle(50);
			assertSame("RSSI " + rssi[i], icons[icon[i]], wifi.getTexture());
		}
	}

	@Test
	public void hpZeroEndsTheRoundWithTheExplosionAHundredStartsAgainAndATouchLeaves() throws Exception {
		try (Plane plane = new Plane(0)) {
			PlaneControlActivity control = AppDriver.connect(plane);
			ControlLayer layer = ControlLayer.instance;
			plane.send(100, 95);
			// HP 100 and battery 95 are waited for in receiveData, so the round is live before
			// power is given.
			AppDriver.until(() -> ReceiveThread.receiveData[4] == 95);
			ControlTouch.slide(layer, 80);
			SoundFile explosion = AppDriver.<SoundFile[]>field(layer, "sounds")[1];
			// The explosion's playStreamId is expected to go from 0 to a stream id once HP reaches
			// 0.
			assertEquals(0, (int) AppDriver.<Integer>field(explosion, "playStreamId"));

			plane.send(0, 95);
			AppDriver.until(() -> ControlLayer.gameState == ControlLayer.STATE_GAMEOVER);
			assertTrue(visible(layer, "gameOver"));
			assertNotEquals(0, (int) AppDriver.<Integer>field(explosion, "playStreamId"));
			assertNull("engine sound stopped", ControlLayer.planeEngineSound);

			// HP back at 100 is expected to restart the round in STATE_STOP with power 0.
			plane.send(100, 95);
			AppDriver.until(() -> ControlLayer.gameState == ControlLayer.STATE_STOP);
			assertFalse(visible(layer, "gameOver"));
			assertEquals(0, sent()[2]);

			plane.send(0, 95);
			AppDriver.until(() -> ControlLayer.gameState == ControlLayer.STATE_GAMEOVER);
			// Any touch after game over is expected to close the screen.
			ControlTouch.touch(MotionEvent.ACTION_DOWN, new float[] { 480, 320 });
			assertTrue(control.isFinishing());
		}
	}

	@Test
	public void pauseClosesTheLinkAndPausesTheSoundResumePlaysItDestroyFreesAll() throws Exception {
		try (Plane plane = new Plane(0)) {
			AppDriver.connect(plane);
			ActivityController<PlaneControlActivity> controller = AppDriver.control;
			ControlTouch.slide(ControlLayer.instance, 80);
			RokonMusic sound = ControlLayer.planeEngineSound;
			assertTrue(sound.isPlaying());

			// pause is expected to close the link and pause the engine sound, and resume to play
			// it again.
			controller.pause();
			assertFalse(sound.isPlaying());
			assertFalse("link closed", DataThread.isClientRun);
			controller.resume();
			assertTrue(sound.isPlaying());

			// Destroy is expected to end the director's scene, stop the sound and clear the
			// SoundPool.
			controller.pause().stop().destroy();
			assertNull(CCDirector.sharedDirector().getRunningScene());
			assertFalse(sound.isPlaying());
			assertNull(RokonAudio.singleton.getSoundPool());
		}
	}

	@Test
	public void soundsPlayUnlessMutedAndALoopingStreamIsControlled() throws Exception {
		ControlLayer layer = demo();
		SoundFile fire = AppDriver.<SoundFile[]>field(layer, "sounds")[0];
		// ShadowSoundPool keeps each play in its private playedSounds list; it is cleared so the
		// counts below start at 0.
		List<ShadowSoundPool.Playback> played = AppDriver.field(shadowOf(RokonAudio.singleton.getSoundPool()), "playedSounds");
		played.clear();

		fire.play();
		assertEquals(1, played.size());
		// fire plays once at volume 3.0 with loop 0, and playContinuous loops with -1.
		assertEquals(3.0f, played.get(0).leftVolume, 0f);
		assertEquals(0, played.get(0).loop);
		AudioStream stream = fire.playContinuous();
		assertNotNull(stream);
		assertEquals(-1, played.get(1).loop);
		stream.pause();
		assertTrue(stream.isPaused());
		stream.resume();
		assertFalse(stream.isPaused());
		stream.setContinuous(false);
		assertFalse(stream.isContinuous());

		// While muted, play and playContinuous add nothing, so the count stays 2; unmute restores
		// the shared singleton for later tests.
		RokonAudio.singleton.mute();
		fire.play();
		assertNull(fire.playContinuous());
		assertEquals(2, played.size());
		RokonAudio.singleton.unmute();
	}
}
