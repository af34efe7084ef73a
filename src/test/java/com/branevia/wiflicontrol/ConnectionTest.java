/*
 * End-to-end tests of the link between the app and a Plane TCP server on 127.0.0.1. They cover the
 * settings dialog that stores the address in the settingData preferences, connecting and the
 * frames the app then sends, the frames the plane sends back, and the reconnection dialog after a
 * lost link. Each test starts from AppDriver.launch, which clears static state from earlier tests,
 * on a 960 by 640 dp screen.
 */
package com.branevia.wiflicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCTexture2D;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp")
public class ConnectionTest {

	/**
	 * The preference file the settings dialog writes; Robolectric gives each test an empty one.
	 */
	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settingData", Context.MODE_PRIVATE);
	}

	@Test
	public void settingsDialogSavesTheAddressAndAnEmptyFieldKeepsTheSavedValue() throws Exception {
		StartActivity start = AppDriver.launch();
		shadowOf(start).clickMenuItem(start.MENU_CLIENT);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("192.168.11.123", ((EditText) dialog.findViewById(R.id.clientIP)).getText().toString());
		assertEquals("2000", ((EditText) dialog.findViewById(R.id.clientPORT)).getText().toString());
		dialog.findViewById(R.id.client_button_no).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(settings().contains("ip"));

		AppDriver.setPlaneAddress(start, "127.0.0.1", "4321");
		assertEquals("127.0.0.1", settings().getString("ip", null));
		assertEquals(4321, settings().getInt("port", 0));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// An empty port field is expected to keep the saved 4321 while the new address is stored.
		AppDriver.setPlaneAddress(start, "127.0.0.2", "");
		assertEquals("127.0.0.2", settings().getString("ip", null));
		assertEquals(4321, settings().getInt("port", 0));
	}

	@Test
	public void connectOpensTheControlScreenAndSendsFramesThatFollowTheControls() throws Exception {
		try (Plane plane = new Plane(0)) {
			PlaneControlActivity control = AppDriver.connect(plane);
			assertNotNull(ControlLayer.instance);
			assertFalse("connecting... closed", ShadowDialog.getLatestDialog().isShowing());

			// The app's frames are expected to be 9 bytes, starting with 0xaa and ending with
			// 0xbb, with power at byte 2 and trim at byte 3.
			byte[] frame = plane.latestFrame();
			assertEquals((byte) 0xaa, frame[0]);
			assertEquals((byte) 0xbb, frame[8]);
			assertEquals(0, frame[2]);

			ControlLayer layer = ControlLayer.instance;
			ControlTouch.press(layer, "trim_plus");
			ControlTouch.release();
			ControlTouch.slide(layer, 80);
			frame = plane.latestFrame();
			// Trim was pressed and released before the slide, so this one frame carries both
			// changes.
			assertEquals("power at height 80", 71, frame[2]);
			assertEquals("trim +1", 1, frame[3]);
			assertFalse(control.isFinishing());
		}
	}

	@Test
	public void connectWithNothingListeningClosesTheDialogAndALaterTouchConnects() throws Exception {
		// Binding to port 0 and closing at once yields a port with nothing listening, so the app's
		// connect is refused.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		StartActivity start = AppDriver.launch();
		AppDriver.setPlaneAddress(start, "127.0.0.1", String.valueOf(port));
		AppDriver.tap(start.findViewById(R.id.connectionButton));
		ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(connecting.isShowing());
		// Waiting for the connecting thread lets its failure reach the main looper: the dialog
		// closes, the instance is cleared and no screen is started.
		AppDriver.finish(DataThread.instance);
		assertFalse(connecting.isShowing());
		assertNull(DataThread.instance);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A Plane bound to the same port shows that a second tap makes a fresh attempt.
		try (Plane plane = new Plane(port)) {
			AppDriver.tap(start.findViewById(R.id.connectionButton));
			assertNotNull(plane.accept());
			AppDriver.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		}
	}

	@Test
	public void framesFromThePlaneResetPowerAndPickTheBatteryIcon() throws Exception {
		try (Plane plane = new Plane(0)) {
			AppDriver.connect(plane);
			ControlLayer layer = ControlLayer.instance;
			ControlTouch.slide(layer, 80);
			assertEquals(71, DataThread.targetData[2]);
			CCSprite battery = AppDriver.field(layer, "betteryCCSprite");
			CCTexture2D[] icons = AppDriver.field(layer, "betteryTexture");

			plane.send(100, 25);
			AppDriver.until(() -> battery.getTexture() == icons[1]);
			assertEquals("the first frame resets the power", 0, DataThread.targetData[2]);
			plane.send(100, 95);
			AppDriver.until(() -> battery.getTexture() == icons[4]);

			// a frame that arrives in two reads
			plane.link.getOutputStream().write(new byte[] { (byte) 0xaa, 0, 100, 100 });
			Thread.sleep(200);
			plane.link.getOutputStream().write(new byte[] { 50, 0, 0, 0, (byte) 0xbb });
			AppDriver.until(() -> battery.getTexture() == icons[2]);
			assertEquals(ControlLayer.STATE_STOP, ControlLayer.gameState);

			// isRecevie is cleared by hand after the plane ends its output; it staying false shows
			// that nothing more was received after the end of the stream.
			plane.link.shutdownOutput();
			Thread.sleep(200);
			ReceiveThread.isRecevie = false;
			Thread.sleep(200);
			assertFalse("nothing is received after the end of the stream", ReceiveThread.isRecevie);
		}
	}

	@Test
	public void aLostLinkShowsTheReconnectionDialogWhoseOkReconnectsOrWaitsAndCancelCloses() throws Exception {
		try (Plane plane = new Plane(0)) {
			PlaneControlActivity control = AppDriver.connect(plane);
			// Closing the plane's side loses the link; the wait looks for a showing dialog that
			// has recOKBtn, to tell it from the earlier connecting dialog.
			plane.link.close();
			AppDriver.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& ShadowDialog.getLatestDialog().findViewById(R.id.recOKBtn) != null);
			Dialog reconnection = ShadowDialog.getLatestDialog();
			assertFalse("the link is closed", DataThread.isClientRun);

			reconnection.findViewById(R.id.recOKBtn).performClick();
			plane.accept();
			AppDriver.until(() -> !reconnection.isShowing());
			assertTrue(DataThread.isClientRun);

			// Closing the server too leaves nothing to reconnect to, so the second OK is expected
			// to fail, keep the dialog and show the wait message.
			plane.close();
			AppDriver.until(reconnection::isShowing);
			reconnection.findViewById(R.id.recOKBtn).performClick();
			AppDriver.finish(DataThread.instance);
			assertTrue(reconnection.isShowing());
			TextView message = reconnection.findViewById(R.id.reconnectionMsg);
			assertEquals(control.getString(R.string.reconnection_wait_msg), message.getText().toString());

			reconnection.findViewById(R.id.recCancelBtn).performClick();
			assertFalse(reconnection.isShowing());
			assertTrue(control.isFinishing());
		}
	}
}
