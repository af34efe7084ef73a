package com.branevia.wiflicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.cocos2d.nodes.CCSprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp")
public class StartActivityTest {

	/**
	 * Casts to AbsoluteLayout parameters, so it throws ClassCastException when the view sits in
	 * any other layout. Width, height, x and y must all match exactly.
	 */
	private static void assertPlaced(View view, int width, int height, int x, int y) {
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		assertEquals(width, p.width);
		assertEquals(height, p.height);
		assertEquals(x, p.x);
		assertEquals(y, p.y);
	}

	@Test
	public void launcherShowsAboutTextAndButtonsPlacedFromTheDesign() throws Exception {
		StartActivity start = AppDriver.launch();

		assertNotNull(start.findViewById(R.id.connectionLayout));
		TextView about = start.findViewById(R.id.aboutInfo);
		assertTrue(about.getParent() instanceof ScrollView);
		assertEquals(start.getString(R.string.about), about.getText().toString());
		// 960x640 is the design size itself, so the buttons stand where it puts them.
		assertPlaced(start.findViewById(R.id.demoButton), 150, 65, 663, 480);
		assertPlaced(start.findViewById(R.id.connectionButton), 150, 65, 160, 480);
		assertPlaced(start.findViewById(R.id.scrollText), 800, 220, 80, 260);
	}

	@Test
	public void demoOpensTheControlScreenWithTheSmallImagesAndRunsFrames() throws Exception {
		PlaneControlActivity control = AppDriver.openDemo();
		ControlLayer layer = ControlLayer.instance;
		assertNotNull(layer);
		assertFalse("demo keeps no link", DataThread.isClientRun);
		assertNotNull("the demo is not handled as a failed connection", DataThread.instance);

		CCSprite hudLeft = AppDriver.field(layer, "hud_left");
		assertEquals(768f, hudLeft.getTexture().getHeight(), 0f);

		CCSprite rotorCircle = AppDriver.field(layer, "heli_rotor_circle");
		assertTrue(rotorCircle.getVisible());
		AppDriver.idle(500);
		assertFalse("a frame hides the rotor circle while the rotors stand", rotorCircle.getVisible());
		assertFalse(control.isFinishing());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void aScreen800HighTakesTheLargeImages() throws Exception {
		AppDriver.openDemo();
		CCSprite hudLeft = AppDriver.field(ControlLayer.instance, "hud_left");
		// 1536 is double the 768 of the small set checked above.
		assertEquals(1536f, hudLeft.getTexture().getHeight(), 0f);
		// Lets frames run with the large images, so an exception thrown in a scheduled selector
		// surfaces here.
		AppDriver.idle(100);
	}
}
