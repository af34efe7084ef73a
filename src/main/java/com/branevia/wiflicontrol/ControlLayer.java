/*
 * Draws a cocos2d control screen for a flying model: a power slider, a d-pad rocker, trim buttons,
 * a rocker or tilt mode switch, battery and Wi-Fi indicators, and a copter sprite that turns over
 * a scrolling honeycomb grid. Touches and accelerometer or orientation readings become values in
 * slots 2 to 5 of the shared DataThread.targetData array. Negative values are stored as magnitude
 * plus 128. A scheduled gameLoop runs every frame. It repeats held trim presses, reads
 * ReceiveThread.receiveData for HP and battery, updates the Wi-Fi icon and animates the scene.
 * State is shared through the static fields instance, gameState and planeEngineSound, and touchID
 * maps each control slot to the pointer that holds it.
 */
package com.branevia.wiflicontrol;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.branevia.wiflicontrol.music.RokonAudio;
import com.branevia.wiflicontrol.music.RokonMusic;
import com.branevia.wiflicontrol.music.SoundFile;

import org.cocos2d.layers.CCLayer;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.opengl.CCTexture2D;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;

/**
 * Each new layer stores itself in the static instance and sets the static gameState, so only one
 * live layer is expected at a time.
 */
public class ControlLayer extends CCLayer {

	// touch event ID
	private static final int TOUCH_POWER = 0;
	/**
	 * These constants index touchID. Each slot holds the pointer id that owns that control, or -1
	 * while it is free.
	 */
	private static final int TOUCH_ROCKER = 1;
	private static final int TOUCH_ADD_TUNING = 3;
	private static final int TOUCH_MINUS_TUNING = 4;
	private static final int TOUCH_CONTROL_ROCKER = 5;
	private static final int TOUCH_CONTROL_SENSOR = 6;

	// sprite positions in the basic graphics
	private static final float BATTERY_SPRITE_CENTER_X = 399.0f;
	/**
	 * These centres are in reference artwork units, where the HUD panel is 1536 high. They are
	 * multiplied by globalGraphicsScale so they land correctly inside hud_right's local space for
	 * the texture set that was loaded.
	 */
	private static final float BATTERY_SPRITE_CENTER_Y = 1050.0f;
	private static final float WIFI_SIGNAL_SPRITE_CENTER_X = 387.0f;
	private static final float WIFI_SIGNAL_SPRITE_CENTER_Y = 1320.0f;
	/**
	 * Measured in seconds. animateRotors counts it down by dt.
	 */
	private static final float TAIL_ROTOR_ANIMATION_TIME = 0.5f;

	// Sprite
	private CCSprite rockerCCSprite, gameOver;
	/**
	 * Set in prepareHUD to the loaded panel texture height divided by 1536. For example, a
	 * 768-high texture gives 0.5, so a reference point at 1050 becomes 525 in local units.
	 */
	private float globalGraphicsScale = 1f;


	/**
	 * Assigned in the constructor and cleared in destroy.
	 */
	public static ControlLayer instance;
	private CCSprite hud_left, hud_center, hud_right,
			progressHandle, heli_corpus, heli_rotor_upper, heli_rotor_lower,
			heli_rotor_circle, heli_rotor_blur, heli_rotor_tail,
			heli_rotor_tail_circle;
	private CCSprite betteryCCSprite, wifiSingalCCSprite;
	private CCSprite sensorSwitchButton, rockerSwitchButton, rockerBackground;
	private CCSprite fineTuningbg;
	private CCTexture2D sensorBtn_normalTexture, rockerBtn_normalTexture;
	private CCTexture2D sensorBtn_selectedTexture, rockerBtn_selectedTexture;
	private WifiManager wifiManager;
	private WifiInfo wifiInfo;


	/**
	 * Only written in tilt mode, where they hold already encoded values (0..31, or 128 plus
	 * magnitude) before they are cast into targetData slots 5 and 4.
	 */
	private float forwardandback, rightAndLeft;

	// variables
	private int controller;
	// controller==0 : Using a rocker to control.
	// controller==1 : Using a accelerometer to control.
	private float controlProp;
	/**
	 * Half the unscaled width of rockerBackground, which is the farthest the bullet may travel
	 * from its base point. It is in the same local space as the touch points that
	 * processMultiTouch converts.
	 */
	private float radii;
	private CGSize size;

	// graphics like fine tuning background and button
	private CCSprite trim_connector, trim_plus, trim_minus, trim_plus_highlight,
			trim_minus_highlight, backgroundShadow;
	/**
	 * rockerBackgroundBasePoint is the d-pad's position inside hud_right, and
	 * rockerButtonBasePoint is the bullet's rest position inside rockerBackground. The bullet's
	 * offset from its rest position drives the control values, the arrow highlight and the tail
	 * rotor.
	 */
	private CGPoint rockerBackgroundBasePoint, rockerButtonBasePoint;

	/**
	 * Ends of the power slider in hud_left's local space. touchedPower maps a y between them onto
	 * a height of 0..127.
	 */
	private CGPoint progressPointBottom, progressPointTop;

	/**
	 * Holds an elapsedRealtime millisecond value. gameLoop compares against it so a held trim
	 * button steps once every 80 ms.
	 */
	private float lasttouchTuningTime;

	// sensor
	private float x, y, z, YY, ZZ, XX;

	// sensor parameter
	private final int SOUND_FIRE = 0;
	private final int SOUND_EXPLOSION = 1;
	/**
	 * 159 equals 31 plus 128, so these two values are full deflection of 31 in each direction
	 * under this class's sign encoding.
	 */
	private final float CONTROL_MAX = 31;
	private final float CONTROL_MIN = 159;
	private final int CONTROL_ROCKER = 0;
	private final int CONTROL_SENSOR = 1;

	// HP parameter
	private int batteryLevel = 100;
	/**
	 * Trim value, clamped to -31..31 by the plus and minus handlers.
	 */
	private int settingValue;
	/**
	 * Power from the slider, 0..127. Any value from 0 to 8 is treated as idle: the rocker is
	 * pinned and slots 2, 4 and 5 are forced to zero.
	 */
	private int height = 0;
	/**
	 * Slider offset times 127, not divided by the slider length. animateRotors divides it by 32.
	 */
	private int rotorsSpeed = 0;

	// state parameter
	public static final int STATE_STOP = 0;
	/**
	 * gameState moves between STOP and PLAY in touchedPower, to GAMEOVER in gameOver(), and back
	 * to STOP in initPowerValue. PAUSE and RESUME are only declared here.
	 */
	public static final int STATE_PAUSE = 1;
	public static final int STATE_RESUME = 2;
	public static final int STATE_PLAY = 3;
	public static final int STATE_GAMEOVER = 4;

	// ID pool
	private int touchID[];

	// 是否是android3.0
	private static boolean isOSVersion3 = false;

	/**
	 * Starts at -1 so the first battery byte received that is not -1 sets the battery texture.
	 */
	private byte lastBettery = -1;

	/**
	 * Wi-Fi level on a 0..99 scale, from calculateSignalLevel with 100 levels.
	 */
	private int wiFiLevel;
	/**
	 * Movement strength of 0..4, derived in processGrap from the decoded stick magnitude divided
	 * by 6.2.
	 */
	private int currentLevel;

	// graphics path
	private String mGfxDir;

	/**
	 * This layer draws the scene, also the players infos
	 */

	public ControlLayer(Context context) {

		// The layer is published before it is built, and the static gameState is reset so a
		// previous round's state does not carry over.
		instance = this;
		// Android 3.x (API 11 - 13)
		isOSVersion3 = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		Log.d("WiFli", "OS3: " + isOSVersion3);
		gameState = STATE_STOP;

		// Seven slots cover indexes up to TOUCH_CONTROL_SENSOR. -1 marks a slot as free, because
		// pointer ids are never negative.
		touchID = new int[7];
		for (int i = 0; i < touchID.length; i++) {
			touchID[i] = -1;
		}

		// 初始化变量
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE); // 获取WiFi服务
		wifiInfo = wifiManager.getConnectionInfo(); // 获取当前连接信息

		// sound

		// Setting the master volume
		RokonAudio rokAudio = new RokonAudio();
		// Master volume is set before the sound files are created from this audio object.
		rokAudio.setMasterVolume(3.0f);

		// Indexed by SOUND_FIRE and SOUND_EXPLOSION. setCurrentHP plays the explosion.
		sounds = new SoundFile[2];
		sounds[SOUND_FIRE] = rokAudio.createSoundFile(R.raw.fire);
		sounds[SOUND_EXPLOSION] = rokAudio.createSoundFile(R.raw.explosion);

		// Setting the engine sound file for the music class
		music_bg = "music/plane_engine1.mp3";

		// Creating a new RokonMusic object

		planeEngineSound = new RokonMusic();
		// Looping engine music. touchedPower starts and pauses it, and gameOver stops it and drops
		// the reference.
		planeEngineSound.setMusic(music_bg, true);

		// winSize must be available here, so the director must already be set up when the layer is
		// constructed.
		size = CCDirector.sharedDirector().winSize();

		// Both axes use the width ratio against a 960 reference so the aspect ratio is kept. For
		// example, a 1280-wide screen gives 1.333.
		scaleX = size.width / 960f;
		scaleY = scaleX;


		// Picks the texture folder. GetImage prefixes every path with mGfxDir, so this must run
		// before the first GetImage call.
		if (size.height < 800)
			mGfxDir = "480";
		else
			mGfxDir = "800";

		Log.d("GFX", "graphics in directory: " + mGfxDir);

		// Stretched on each axis to fill the screen. It has to exist before prepareHUD, which adds
		// it as a child.
		backgroundShadow = CCSprite.sprite(GetImage("bg_shadow"));
		backgroundShadow.setScaleX(size.width
				/ backgroundShadow.getTexture().getWidth());
		backgroundShadow.setScaleY(size.height
				/ backgroundShadow.getTexture().getHeight());

		backgroundShadow.setPosition(CGPoint.make(size.width / 2f,
				size.height / 2f));

		// prepareHUD creates the rocker, switch and trim sprites that controlByRocker and the
		// touch handlers use, so it must run before them.
		prepareHUD();

		this.setIsTouchEnabled(true);

		// preparing the fine tuning background
		fineTuningbg = CCSprite.sprite(GetImage("fine_tuning_background"));

		// setting the CCSprite position
		fineTuningbg.setPosition(CGPoint.make(size.width * 0.5f,
				size.height * 0.88f));

		// setting the scale of the CCSprite
		fineTuningbg.setScaleX(scaleY);
		fineTuningbg.setScaleY(scaleY);

		// shown by gameOver(), hidden again by newStart()
		gameOver = CCSprite.sprite(GetImage("game_over"));
		// Centred and hidden. z order 2 puts it above the HUD panels, which are at z 1.
		gameOver.setPosition(CGPoint.make(size.width / 2f, size.height / 2f));
		gameOver.setVisible(false);
		addChild(gameOver, 2);

		// controller still holds its default 0 here, so the layer always starts in rocker mode.
		if (controller == CONTROL_ROCKER)
			controlByRocker();
		else if (controller == CONTROL_SENSOR)
			controlBySensor();

		// Only stores the readings while tilt mode is active. The accelerometer listener then
		// reads YY or ZZ from here.
		sensorListener_orientation = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (controller == CONTROL_SENSOR) {
					YY = event.values[1];
					ZZ = event.values[2];
					XX = event.values[0];
					Log.v("debug", "yy || " + YY);

				}

			}
		};

		// accelerometer sensor listener
		sensorListener_accelerometer = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// Each accelerometer reading in tilt mode writes targetData slots 4 and 5 through
				// processData, then turns the copter through processGrap.
				if (controller == CONTROL_SENSOR) {
					x = event.values[0];
					y = event.values[1];
					z = event.values[2];
					processData(x, y, z);
					Log.v("debug", "sx || " + x);
					Log.v("debug", "sy || " + y);
					Log.v("debug", "sz || " + z);
					processGrap();
				}

			}
		};

		// registering for the listeners
		SensorManager sensorManager = (SensorManager) CCDirector
				.sharedDirector().getActivity()
				.getSystemService(Context.SENSOR_SERVICE);
		// Both listeners use SENSOR_DELAY_GAME and stay registered until destroy unregisters them,
		// even while rocker mode is active.
		sensorManager.registerListener(sensorListener_orientation,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(sensorListener_accelerometer,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);

		this.setIsTouchEnabled(true);
		this.setIsKeyEnabled(true);

		lastReceiveDataTime = SystemClock.elapsedRealtime();

		// schedule calls a method by this name with a float argument each frame, so gameLoop must
		// keep its name and signature. destroy unschedules using the same string.
		gameLoopSelector = "gameLoop";

		// looping
		this.schedule(gameLoopSelector);
	}

	/**
	 * Builds every HUD sprite. mHudScale and globalGraphicsScale come from the left panel's
	 * texture first, because every later position depends on them.
	 */
	private void prepareHUD() {
		// left right and center panels
		hud_left = CCSprite.sprite(GetImage("bg_main_a"));
		hud_center = CCSprite.sprite(GetImage("bg_main_b"));
		hud_right = CCSprite.sprite(GetImage("bg_main_c"));
		// mHudScale fits the panels to the screen height. For example, a 768-high texture on a
		// 720-high screen gives 0.9375.
		mHudScale = size.height / hud_left.getTexture().getHeight();
		globalGraphicsScale = hud_left.getTexture().getHeight() / 1536f;

		hex_grid = CCSprite.sprite(GetImage("honeycomb"));
		
		hex_grid.setScale(mHudScale);

		// Steps -3..7 on each axis, giving 121 pairs. The nested ifs skip only the pair (0,0), so
		// 120 helper tiles hang off the parent tile.
		for (int hex_x = -3; hex_x < 8; hex_x++)
			for (int hex_y = -3; hex_y < 8; hex_y++) {
				if (hex_x == hex_y)
					if (hex_y == 0)
						continue;

				CCSprite hex_helper = CCSprite.sprite(GetImage("honeycomb"));			
				
				
				// The helpers are children of hex_grid, which already carries mHudScale, so only
				// globalGraphicsScale is applied here. For example, hex_x = 1 with a scale of 0.5
				// gives x = 0.5 * -574 * 0.5 = -143.5.
				hex_helper.setPosition(
						(hex_x - 0.5f) * -574 * globalGraphicsScale,
						(hex_y - 0.5f) * -331 * globalGraphicsScale);

				hex_grid.addChild(hex_helper);
			}

		hex_grid.setPosition((size.width / 2f), (size.height / 2f));
		addChild(hex_grid, 0);


		// Added after the grid at the same default z, so it is drawn above the grid.
		addChild(backgroundShadow);

		// Scales must be set before the positions below, because getWidthHalf includes scaleX when
		// it places the side panels flush with the screen edges.
		hud_left.setScale(mHudScale);
		hud_center.setScale(mHudScale);
		hud_right.setScale(mHudScale);

		hud_left.setPosition(CGPoint.make(getWidthHalf(hud_left),
				size.height / 2f));
		hud_center.setPosition(CGPoint.make(size.width / 2f, size.height / 2f
				- 3 * mHudScale));
		hud_right.setPosition(CGPoint.make(size.width
				- getWidthHalf(hud_right), size.height / 2f));

		addChild(hud_left, 1);
		addChild(hud_center, 1);
		addChild(hud_right, 1);

		// adding batteries and wifi signal

		wifi_singal_texture = new CCTexture2D[5];

		// Five signal textures. gameLoop chooses one of them by wiFiLevel.
		wifi_singal_texture[0] = CCTextureCache.sharedTextureCache().addImage(
				GetImage("wifli0"));
		wifi_singal_texture[1] = CCTextureCache.sharedTextureCache().addImage(
				GetImage("wifli1"));
		wifi_singal_texture[2] = CCTextureCache.sharedTextureCache().addImage(
				GetImage("wifli2"));
		wifi_singal_texture[3] = CCTextureCache.sharedTextureCache().addImage(
				GetImage("wifli3"));
		wifi_singal_texture[4] = CCTextureCache.sharedTextureCache().addImage(
				GetImage("wifli4"));

		// A child of hud_right, so it is positioned in that panel's unscaled local units and only
		// globalGraphicsScale applies.
		wifiSingalCCSprite = CCSprite.sprite(wifi_singal_texture[0]);
		wifiSingalCCSprite.setPosition(WIFI_SIGNAL_SPRITE_CENTER_X * globalGraphicsScale,
				WIFI_SIGNAL_SPRITE_CENTER_Y * globalGraphicsScale);
		
		
		hud_right.addChild(wifiSingalCCSprite);

		// battery

		betteryTexture = new CCTexture2D[5];
		betteryTexture[0] = CCTextureCache.sharedTextureCache().addImage(
				GetImage("battery0"));
		betteryTexture[1] = CCTextureCache.sharedTextureCache().addImage(
				GetImage("battery1"));
		betteryTexture[2] = CCTextureCache.sharedTextureCache().addImage(
				GetImage("battery2"));
		betteryTexture[3] = CCTextureCache.sharedTextureCache().addImage(
				GetImage("battery3"));
		betteryTexture[4] = CCTextureCache.sharedTextureCache().addImage(
				GetImage("battery4"));

		// Shows the full-battery texture at z 2 until proceeRecevieData receives a battery value.
		betteryCCSprite = CCSprite.sprite(betteryTexture[4]);
		betteryCCSprite.setPosition(BATTERY_SPRITE_CENTER_X * globalGraphicsScale,
				BATTERY_SPRITE_CENTER_Y * globalGraphicsScale);
		hud_right.addChild(betteryCCSprite, 2);

		// trim

		trim_minus = CCSprite.sprite(GetImage("trim_minus"));
		trim_plus = CCSprite.sprite(GetImage("trim_plus"));

		trim_minus_highlight = CCSprite
				.sprite(GetImage("trim_minus_highlight"));
		trim_plus_highlight = CCSprite.sprite(GetImage("trim_plus_highlight"));

		// The connector and both highlights are added to the layer itself, not to hud_center. They
		// therefore need mHudScale and a screen offset, unlike trim_plus and trim_minus.
		trim_connector = CCSprite.sprite(GetImage("trim_connector"));
		trim_connector.setScale(mHudScale);

		trim_plus_highlight.setScale(mHudScale);
		trim_minus_highlight.setScale(mHudScale);

		trim_minus_highlight.setVisible(false);
		trim_plus_highlight.setVisible(false);

		trim_minus.setPosition(152f * globalGraphicsScale,
				1280f * globalGraphicsScale);
		trim_plus.setPosition(357f * globalGraphicsScale,
				1280f * globalGraphicsScale);

		// hud center rectangle position
		CGPoint p = hud_center.getPosition();
		// Moves p from hud_center's centre to its bottom-left corner in layer space, the origin
		// used to place the sprites that sit over that panel.
		p.x -= (hud_center.getContentSize().width * hud_center.getScaleX()) / 2;
		p.y -= (hud_center.getContentSize().height * hud_center.getScaleY()) / 2;

		trim_connector.setPosition(CGPoint.make(p.x
				+ 254f * globalGraphicsScale * mHudScale, p.y
				+ 1280f * globalGraphicsScale * mHudScale));

		// Maps the trim button's local position into layer space: local times mHudScale plus the
		// panel corner. For example, a local x of 357g becomes 357g * mHudScale + p.x, so the
		// highlight covers the button.
		trim_plus_highlight
				.setPosition(CGPoint.make(trim_plus.getPosition().x
						* mHudScale + p.x, trim_plus.getPosition().y
						* mHudScale + p.y));
		trim_minus_highlight.setPosition(CGPoint.make(trim_minus.getPosition().x
						* mHudScale + p.x, trim_minus.getPosition().y
						* mHudScale + p.y));

		addChild(trim_connector);
		addChild(trim_minus_highlight, 0);
		addChild(trim_plus_highlight, 0);

		hud_center.addChild(trim_minus);
		hud_center.addChild(trim_plus);



		// preparing the switch button for the sensor and rocker switch
		sensorBtn_normalTexture = CCTextureCache.sharedTextureCache()
				.addImage(GetImage("switch_accelerometer_inactive"));
		sensorBtn_selectedTexture = CCTextureCache.sharedTextureCache()
				.addImage(GetImage("switch_accelerometer_active"));

		// alignXTo with RIGHT puts this button's right edge at the given x. The rocker button
		// below is aligned LEFT at the same x, so the two buttons sit side by side and meet there.
		sensorSwitchButton = CCSprite.sprite(sensorBtn_normalTexture);
		sensorSwitchButton.setPosition(0,
				158f * hud_center.getContentSize().height / 1500f);

		alignXTo(sensorSwitchButton, AlignSideX.RIGHT,
				264f * hud_center.getContentSize().height / 1500f);
		hud_center.addChild(sensorSwitchButton);
		// rocker switch button
		rockerBtn_normalTexture = CCTextureCache.sharedTextureCache()
				.addImage(GetImage("switch_hand_inactive"));
		rockerBtn_selectedTexture = CCTextureCache.sharedTextureCache()
				.addImage(GetImage("switch_hand_active"));

		rockerSwitchButton = CCSprite.sprite(rockerBtn_normalTexture);
		rockerSwitchButton.setPosition(0, sensorSwitchButton.getPosition().y);

		alignXTo(rockerSwitchButton, ControlLayer.AlignSideX.LEFT,
				264f * hud_center.getContentSize().height / 1500f);

		hud_center.addChild(rockerSwitchButton);

		// The slider runs vertically at x 328 in reference units, from 275 up to 1253.
		progressPointBottom = CGPoint.make(328f * globalGraphicsScale,
				275f * globalGraphicsScale);
		progressPointTop = CGPoint.make(328f * globalGraphicsScale,
				1253f * globalGraphicsScale);

		// The handle is a child of hud_left, so scaleX and scaleY apply on top of the panel's
		// mHudScale.
		progressHandle = CCSprite.sprite(GetImage("slider_bullet"));
		progressHandle.setPosition(progressPointBottom);
		progressHandle.setScaleX(scaleX);
		progressHandle.setScaleY(scaleY);

		hud_left.addChild(progressHandle);

		// copter centre
		heli_corpus = CCSprite.sprite(GetImage("heli_corpus"));
		heli_corpus.setScale(mHudScale);

		heli_corpus.setPosition(CGPoint.make(size.width / 2f, size.height / 2f));

		heli_rotor_upper = CCSprite.sprite(GetImage("heli_rotor_upper"));
		heli_rotor_upper.setPosition(CGPoint.make(68f * globalGraphicsScale,
				437f * globalGraphicsScale));

		heli_rotor_lower = CCSprite.sprite(GetImage("heli_rotor_lower"));
		heli_rotor_lower.setPosition(heli_rotor_upper.getPosition());

		heli_rotor_circle = CCSprite.sprite(GetImage("heli_rotor_circle"));
		heli_rotor_circle.setPosition(heli_rotor_upper.getPosition());

		heli_rotor_blur = CCSprite.sprite(GetImage("heli_rotor_blur"));
		heli_rotor_blur.setPosition(heli_rotor_upper.getPosition());

		heli_rotor_tail = CCSprite.sprite(GetImage("heli_rotor_tail"));
		heli_rotor_tail.setPosition(CGPoint.make(68f * globalGraphicsScale,
				9f * globalGraphicsScale));

		heli_rotor_tail_circle = CCSprite
				.sprite(GetImage("heli_rotor_tail_circle"));
		heli_rotor_tail_circle.setPosition(heli_rotor_tail.getPosition());

		addChild(heli_corpus);

		// Siblings at the same z are drawn in the order they are added, so the tail rotor ends up
		// on top and the upper rotor at the bottom.
		heli_corpus.addChild(heli_rotor_upper);
		heli_corpus.addChild(heli_rotor_blur);
		heli_corpus.addChild(heli_rotor_lower);
		heli_corpus.addChild(heli_rotor_circle);
		heli_corpus.addChild(heli_rotor_tail_circle);
		heli_corpus.addChild(heli_rotor_tail);

		last_heli_hud_rotation = heli_corpus.getRotation();

		// d-pad direction highlights

		dpad_up_highlighted = CCSprite.sprite(GetImage("dpad_up_highlighted"));
		dpad_down_highlighted = CCSprite
				.sprite(GetImage("dpad_down_highlighted"));
		dpad_left_highlighted = CCSprite
				.sprite(GetImage("dpad_left_highlighted"));
		dpad_right_highlighted = CCSprite
				.sprite(GetImage("dpad_right_highlighted"));

		dpad_up_highlighted.setPosition(362f * globalGraphicsScale,
				581f * globalGraphicsScale);
		dpad_down_highlighted.setPosition(362f * globalGraphicsScale,
				153f * globalGraphicsScale);
		dpad_left_highlighted.setPosition(146f * globalGraphicsScale,
				366f * globalGraphicsScale);
		dpad_right_highlighted.setPosition(575f * globalGraphicsScale,
				366f * globalGraphicsScale);

		// rockerBackground is still null on the first call, so this block builds the d-pad and its
		// bullet.
		if (rockerBackground == null) {
			rockerBackgroundBasePoint = CGPoint.make(357f * globalGraphicsScale,
					475f * globalGraphicsScale);
			rockerButtonBasePoint = CGPoint.make(360f * globalGraphicsScale,
					360f * globalGraphicsScale);

			rockerBackground = CCSprite.sprite(GetImage("dpad"));
			rockerBackground.setPosition(rockerBackgroundBasePoint);

			rockerCCSprite = CCSprite.sprite(GetImage("dpad_bullet"));
			rockerCCSprite.setPosition(rockerButtonBasePoint);
			hud_right.addChild(rockerBackground);

			rockerBackground.addChild(dpad_up_highlighted);
			rockerBackground.addChild(dpad_down_highlighted);
			rockerBackground.addChild(dpad_left_highlighted);
			rockerBackground.addChild(dpad_right_highlighted);

			rockerBackground.addChild(rockerCCSprite);
		}

		CCTexture2D line_texture = CCTextureCache.sharedTextureCache()
				.addImage(GetImage("line_t"));
		CCTexture2D line_texture_last = CCTextureCache.sharedTextureCache()
				.addImage(GetImage("line_last"));

		CCSprite line_left_upper = CCSprite.sprite(line_texture);
		// Upper lines are flipped and anchored at their top-left, lower lines at their
		// bottom-left, so each pair mirrors around the HUD's vertical middle.
		line_left_upper.setAnchorPoint(0f, 1f);
		line_left_upper.setScale(mHudScale);
		line_left_upper.setFlipY(true);

		CCSprite line_left_lower = CCSprite.sprite(line_texture);
		line_left_lower.setAnchorPoint(0f, 0f);
		line_left_lower.setScale(mHudScale);

		CCSprite line_right_upper = CCSprite.sprite(line_texture);
		line_right_upper.setAnchorPoint(0f, 1f);
		line_right_upper.setScale(mHudScale);
		line_right_upper.setFlipY(true);

		CCSprite line_right_lower = CCSprite.sprite(line_texture);
		line_right_lower.setAnchorPoint(0f, 0f);
		line_right_lower.setScale(mHudScale);

		// Added directly to the layer, so both globalGraphicsScale and mHudScale apply.
		line_left_upper.setPosition(764f * globalGraphicsScale * mHudScale,
				1324f * globalGraphicsScale * mHudScale);
		line_left_lower.setPosition(764f * globalGraphicsScale * mHudScale,
				197f * globalGraphicsScale * mHudScale);
		// The right-hand lines start at hud_center's right edge in layer space.
		line_right_upper.setPosition(getXofSide(hud_center,
				ControlLayer.AlignSideX.RIGHT), 1324f * globalGraphicsScale
				* mHudScale);
		line_right_lower.setPosition(getXofSide(hud_center,
				ControlLayer.AlignSideX.RIGHT), 197f * globalGraphicsScale
				* mHudScale);

		addChild(line_left_upper);
		addChild(line_left_lower);

		addChild(line_right_upper);
		addChild(line_right_lower);

		// Horizontal gaps between the panels' facing edges. makeLine chains line segments until
		// each gap is covered.
		float dist_left = distX(hud_left, hud_center,
				ControlLayer.AlignSideX.RIGHT,
				ControlLayer.AlignSideX.LEFT);

		float dist_right = distX(hud_center, hud_right,
				ControlLayer.AlignSideX.RIGHT,
				ControlLayer.AlignSideX.LEFT);

		makeLine(line_left_upper, dist_left, line_texture_last, true);
		makeLine(line_right_upper, dist_right, line_texture_last, true);

		makeLine(line_left_lower, dist_left, line_texture_last, false);
		makeLine(line_right_lower, dist_right, line_texture_last, false);
	}


	/**
	 * Assumes the sprite's position is its centre, which is the default anchor in cocos2d. It
	 * returns the left or right edge in the parent's space, using the sprite's own scale but not
	 * its parent's.
	 */
	float getXofSide(CCSprite sprite, AlignSideX side) {
		float posX = sprite.getPosition().x;
		float halfWidth = getWidthHalf(sprite);

		return side == AlignSideX.LEFT ? posX - halfWidth : posX + halfWidth;
	}

	float getWidthHalf(CCSprite s) {
		return (s.getContentSize().width * s.getScaleX()) * 0.5f;
	}

	/**
	 * Moves the sprite only along x: LEFT puts its left edge at posX and RIGHT puts its right edge
	 * at posX. y is kept unchanged.
	 */
	private void alignXTo(CCSprite sprite, ControlLayer.AlignSideX align,
			float posX) {
		if (align == ControlLayer.AlignSideX.LEFT)
			sprite.setPosition(getWidthHalf(sprite) + posX, sprite.getPosition().y);
		else
			sprite.setPosition(posX - getWidthHalf(sprite), sprite.getPosition().y);
	}

	private float distX(CCSprite first, CCSprite second,
			ControlLayer.AlignSideX firstAlign,
			ControlLayer.AlignSideX secondAlign) {
		return Math.abs(getXofSide(first, firstAlign)
				- getXofSide(second, secondAlign));
	}

	// chains copies of the base sprite until the given length is covered
	void makeLine(CCSprite base, float len, CCTexture2D last, boolean flip) {
		// Worked example: len 100 and w 30 leave rest 70. Two full copies bring rest down to 10,
		// then one last piece scaled 10/30 ends the loop. If len ≤ w, no pieces are added.
		float w = (base.getContentSize().width * base.getScaleX());
		float rest = len - w;

		CCSprite addTo = base;
		while (rest > 0) {
			CCSprite part;
			if (rest > w) {
				part = CCSprite.sprite(base.getTexture());
			} else {
				part = CCSprite.sprite(last);
				part.setScaleX(rest / w);
			}

			part.setFlipY(flip);

			part.setAnchorPoint(flip ? CGPoint.make(0f, 1f) : CGPoint
					.make(0f, 0f));
			addTo.addChild(part);

			// Each piece is a child of the previous one, placed at its unscaled right edge. The
			// chain therefore inherits the base sprite's scale, which is why rest/w is a correct
			// fraction for the last piece.
			part.setPosition(addTo.getContentSize().width,
					flip ? addTo.getContentSize().height : 0);

			rest -= w;
			addTo = part;
		}
	}

	/**
	 * For example, "dpad" becomes "800/dpad.png" on screens at least 800 high.
	 */
	private String GetImage(String img) {
		// 尺寸
		return mGfxDir + "/" + img + ".png";
	}

	private void controlByRocker() {
		rockerSwitchButton.setTexture(rockerBtn_selectedTexture);
		controller = CONTROL_ROCKER;
		rockerCCSprite.setVisible(true);
		rockerBackground.setVisible(true);
		radii = getWidthHalf(rockerBackground);
		// controlProp maps a bullet offset to control units, so an offset of radii gives 31. It is
		// truncated to three decimals. For example, radii 120 gives 0.25833, which becomes 258 and
		// then 0.258.
		controlProp = CONTROL_MAX / radii;
		int x = (int) (controlProp * 1000);
		controlProp = (float) x / 1000;

		// Clears slots 4 and 5 so no movement carries over from the previous mode.
		resetData();
	}

	private void unControlByRocker() {
		// Recentres the bullet, frees its touch slot and zeroes movement before the d-pad is
		// hidden.
		releaseRockerTouch();
		stopMove();
		rockerSwitchButton.setTexture(rockerBtn_normalTexture);
		if (rockerBackground != null)
			rockerBackground.setVisible(false);
		if (rockerCCSprite != null)
			rockerCCSprite.setVisible(false);
	}

	private void controlBySensor() {
		// Frees the rocker slot so a finger still down on the d-pad no longer moves the bullet
		// through processMultiTouch.
		touchID[TOUCH_ROCKER] = -1;
		sensorSwitchButton.setTexture(sensorBtn_selectedTexture);
		controller = CONTROL_SENSOR;

		resetData();
	}

	private void unControlBySensor() {
		stopMove();
		sensorSwitchButton.setTexture(sensorBtn_normalTexture);
	}

	
	/**
	 * isOSVersion3 is fixed in the constructor, so the same variant handles every reading.
	 */
	private void processData(float x, float y, float z) {
		if (isOSVersion3 == true) {
			processData3(x, y, z);
		} else {
			processData2(x, y, z);
		}

	}


	private void processData2(float x, float y, float z) {

		// Forward and back comes from the tilt angle asin(x / sqrt(x² + z²)), in degrees. For
		// example, x = 0 gives 0°, so getDataValue2(90) returns (90-65) * 1.24 = 31.
		float hypotenuseZ = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(z, 2));
		float hypotenuse_temp = x / hypotenuseZ;

		// 57.29577951308232 is degrees per radian.
		forwardandback_angle = (float) (Math.asin(hypotenuse_temp) * 57.29577951308232);

		forwardandback = getDataValue2(90 - forwardandback_angle);

		// processing accelerometer

		if (YY > -5 && YY < 5) {
			// Readings strictly between -5 and 5 are a dead zone.
			rightAndLeft = 0;
			Log.v("debug", "lr  -5,5 || " + YY);

		}
		else if (YY >= -30 && YY <= 30) {
			// Removes the dead-zone width, then scales. For example, YY = 15 gives -(10 * 1.24) =
			// -12.4, cast to -12, stored as 140. YY = -15 gives 12. At -30 this reaches 31, and at
			// 30 it gives 159.
			int dValue = YY < 0 ? -5 : 5;
			rightAndLeft = (int) -((YY - dValue) * 1.24f);

			if (rightAndLeft < 0)
				rightAndLeft = Math.abs(rightAndLeft) + 128;
			Log.v("debug", "lr  -30,30 || " + YY);

		}
		else if (YY < -30 && YY > -90) {
			// Readings of 90 or more, or -90 or less, match no branch, so rightAndLeft keeps its
			// previous value.
			rightAndLeft = CONTROL_MAX;
			Log.v("debug", "lr  -30,-90  ||  " + YY);
		}
		else if (YY > 30 && YY < 90) {
			rightAndLeft = CONTROL_MIN;
			Log.v("debug", "lr  30,90  ||  " + YY);
		}

		// While power is idle, no forward or sideways command is written.
		if (height >= 0 && height <= 8) {
			DataThread.targetData[5] = 0;
			DataThread.targetData[4] = 0;
		} else {
			// The byte cast turns encoded values above 127 into negative bytes. For example, 140
			// becomes -116, which processGrap decodes back to -12.
			DataThread.targetData[5] = (byte) forwardandback;
			DataThread.targetData[4] = (byte) rightAndLeft;
		}
	}

	private void processData3(float x, float y, float z) { // 前后移动
		// The numerator here is y while the denominator uses x and z, so the ratio can go beyond
		// ±1. It is clamped to ±0.971 so that asin stays defined. For example, y = 10, x = 0, z =
		// 5 gives 2, which is clamped to 0.971.
		float hypotenuseZ = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(z, 2));
		float hypotenuse_temp = y / hypotenuseZ;
		if (hypotenuse_temp > 1) {
			hypotenuse_temp = 0.971f;
		}

		if (hypotenuse_temp < -1) {
			hypotenuse_temp = -0.971f;
		}

		forwardandback_angle = (float) (Math.asin(hypotenuse_temp) * 57.29577951308232);
		Log.v("debug1", "fbAngle ---- " + forwardandback_angle);

		forwardandback = getDataValue3(90 - forwardandback_angle);
		Log.v("debug1", "fb ---- " + forwardandback);
		if (ZZ > -5 && ZZ < 5) {
			rightAndLeft = 0;
			Log.v("debug", "lr  -5,5 || " + ZZ);

		}
		else if (ZZ >= -16.5 && ZZ <= 18.5) {
			int dValue = ZZ < 0 ? -5 : 5;
			rightAndLeft = (int) -((ZZ - dValue) * 1.46f);

			if (rightAndLeft < 0)
				rightAndLeft = Math.abs(rightAndLeft) + 128;
			Log.v("debug", "lrV      -16.5,18.5 ||  " + ZZ);
			Log.v("debug", "lrValue   -16.5,18.5 ||  " + rightAndLeft);

		} 
		else if (ZZ < -22.5 && ZZ > -90) {
			rightAndLeft = CONTROL_MAX;
			Log.v("debug", "lr东   -22.5,-90  ||  " + ZZ);
		}
		else if (ZZ > 18.5 && ZZ < 90) {
			rightAndLeft = CONTROL_MIN;
			Log.v("debug", "lr西    18.5,90||  " + ZZ);
			Log.v("debug", "lr西Value  18.5,90 ||  " + rightAndLeft);
			
		}

		if (height >= 0 && height <= 8) {
			DataThread.targetData[5] = 0;
			DataThread.targetData[4] = 0;
		} else {
			DataThread.targetData[5] = (byte) forwardandback;
			DataThread.targetData[4] = (byte) rightAndLeft;
		}

	}


	/**
	 * Maps an angle to an encoded value. Angles of 55 up to 65 give 0 (exactly 55 matches no
	 * branch and returns 55). Below 30 gives 159, and 30..55 gives 128 plus (55-angle) * 1.24, so
	 * 30 gives 159. Above 90 gives 31, and 65..90 gives (angle-65) * 1.24, so 80 gives 18.
	 */
	private int getDataValue2(float angle) {
	
		if (angle > 55 && angle < 65) {
			angle = 0;
		} else if (angle < 30) {
			angle = CONTROL_MIN;
		} else if (angle < 55) {
			angle = 128 + (55 - angle) * 1.24f;
		} else if (angle > 90) {
			angle = CONTROL_MAX;
		} else if (angle >= 65) {
			angle = (angle - 65) * 1.24f;
		}
		return (int) angle;
	}	

	/**
	 * Same bands as getDataValue2, except the dead zone starts at 45. Angles of 30..45 map to 128
	 * plus (45-angle) * 1.24, so 30 gives 146 and exactly 45 returns 45.
	 */
	private int getDataValue3(float angle) {
	
		if (angle > 45 && angle < 65) {
			angle = 0;
		} else if (angle < 30) {
			angle = CONTROL_MIN;
		} else if (angle < 45) {
			angle = 128 + (45 - angle) * 1.24f;
		} else if (angle > 90) {
			angle = CONTROL_MAX;
		} else if (angle >= 65) {
			angle = (angle - 65) * 1.24f;
		}
		return (int) angle;
	}

	/**
	 * Reads back the bytes the last handler wrote, decodes them to signed values and turns the
	 * copter to match. It then sets currentLevel from the magnitude. It only acts in the PLAY
	 * state.
	 */
	private void processGrap() {
		if (gameState == STATE_PLAY) {
			int lr = DataThread.targetData[4];
			int fb = DataThread.targetData[5];

			if (lr < 0) {
				// Undoes the encoding. A byte of -116 (stored 140) becomes -(-116 + 128) = -12.
				lr = -(lr + 128);
			}
			if (fb < 0) {
				fb = -(fb + 128);
			}

			if (lr == 0 && fb == 0) {
				if (isCloundsMove)
					stopMove();
			} else {

				if (isPlaneMoved == false) {
					isPlaneMoved = true;
				}

				float distance = (float) (Math.sqrt(Math.pow(lr, 2)
						+ Math.pow(fb, 2)));
				// asin of the sideways share gives -90..90 degrees, and a backward component maps
				// it to 90..270. For example, lr = 10, fb = 0 gives 90. lr = 0, fb = -10 gives
				// 180. lr = -10, fb = 0 gives -90.
				float planeAngle = (float) (Math.asin(lr / distance) * 57.29577951308232);

				if (fb < 0)
					planeAngle = 180 - planeAngle;

				Log.d("WiFli", "planeAngle: " + planeAngle);

				heli_corpus.setRotation(planeAngle);

				long currentTime = SystemClock.elapsedRealtime();

				// Sets isCloundsMove at most once every 200 ms. Grid scrolling itself depends on
				// isPlaneMoved.
				if ((currentTime - lastDoAnimation) > 200) {
					isCloundsMove = true;
					lastDoAnimation = currentTime;
				}

			}

			// Magnitude divided by 6.2, capped at 4. For example, full deflection of 31 gives 5,
			// which becomes 4. A magnitude of 12.4 gives 2.
			int level = (int) (Math.sqrt(Math.pow(lr, 2) + Math.pow(fb, 2)) / 6.2f);

			if (level > 4)
				level = 4;

			if (currentLevel != level) {
				currentLevel = level;
			}
		}
	}

	/**
	 * Called once per frame through the selector. Steps run in order: trim auto-repeat, received
	 * data, Wi-Fi icon, engine sound correction, the game-over switch, then animation.
	 */
	public void gameLoop(float dt) {

		float currentTime = SystemClock.elapsedRealtime();

		// A held plus button takes priority over a held minus button. The timestamp advances even
		// when neither is held.
		if ((currentTime - lasttouchTuningTime) > 80) {
			if (touchID[TOUCH_ADD_TUNING] != -1) {
				touchedAddButton();
			} else if (touchID[TOUCH_MINUS_TUNING] != -1) {
				touchedMinusButton();
			}
			lasttouchTuningTime = currentTime;
		}

		// 信息接收处理
		if (ReceiveThread.receiveData != null && ReceiveThread.isRecevie) {
			proceeRecevieData();
		}

		// 获取对应的信号强度
		wifiInfo = wifiManager.getConnectionInfo();
		// For example, a level of 50 falls in 37..63 and selects texture 2. Levels 90..99 select
		// texture 4.
		wiFiLevel = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);

		if (wiFiLevel < 10) {
			wifiSingalCCSprite.setTexture(wifi_singal_texture[0]);
		} else if (wiFiLevel < 37) {
			wifiSingalCCSprite.setTexture(wifi_singal_texture[1]);
		} else if (wiFiLevel < 64) {
			wifiSingalCCSprite.setTexture(wifi_singal_texture[2]);
		} else if (wiFiLevel < 90) {
			wifiSingalCCSprite.setTexture(wifi_singal_texture[3]);
		} else {
			wifiSingalCCSprite.setTexture(wifi_singal_texture[4]);
		}

		if (planeEngineSound != null && planeEngineSound.isPlaying()) {
			planeEngineSound.correctMusic();
		}

		// gameOver() sets STATE_GAMEOVER before the check below, so animation stops in this same
		// frame.
		if (isGameOver) {
			gameOver();
		}

		// 游戏
		if (gameState != STATE_GAMEOVER) {
			cloundsMove(dt);
			animateRotors(dt);
			showDPadHighlight();
		}// end of if (gameState != STATE_GAMEOVER)
	}

	private void dpadArrowsHide() {
		dpad_up_highlighted.setVisible(false);
		dpad_down_highlighted.setVisible(false);
		dpad_left_highlighted.setVisible(false);
		dpad_right_highlighted.setVisible(false);
	}

	private void showDPadHighlight() {
		// do arrows highlighting

		dpadArrowsHide();

		// Nonzero only while the bullet is off its rest position. releaseRockerTouch restores that
		// exact point, so the exact float comparison holds at rest.
		CGPoint dp = CGPoint.ccpSub(rockerButtonBasePoint,
				rockerCCSprite.getPosition());

		if (dp.x != 0.0f || dp.y != 0.0f) {
			// was moved, find the direction
			float corpus_rot = heli_corpus.getRotation();

			// The arrow is chosen from the corpus rotation set by processGrap, not from the
			// bullet's offset. For example, 90 highlights right, 180 highlights down, and -90
			// falls through to left.
			if (corpus_rot >= -35f && corpus_rot < 50f)
				dpad_up_highlighted.setVisible(true);
			else if (corpus_rot >= 132f && corpus_rot < 217f)
				dpad_down_highlighted.setVisible(true);
			else if (corpus_rot >= 50f && corpus_rot < 132f)
				dpad_right_highlighted.setVisible(true);
			else
				dpad_left_highlighted.setVisible(true);
		}// end of if (dp.x != 0 || dp.y != 0)
	}

	private void animateRotors(float dt) {
		// For example, rotorsSpeed 3200 at dt 0.016 gives 100 * 0.016 * 3 = 4.8 degrees this
		// frame. The upper rotor turns one way, the lower one the other way, and the blur turns at
		// half rate.
		float rd = (rotorsSpeed / 32.0f) * dt * 3.0f;

		heli_rotor_upper.setRotation(heli_rotor_upper.getRotation() + rd);
		heli_rotor_lower.setRotation(heli_rotor_lower.getRotation() - rd);
		heli_rotor_blur.setRotation(heli_rotor_blur.getRotation() - rd * 0.5f);

		if (rotorsSpeed == 0) {
			heli_rotor_circle.setVisible(false);
			heli_rotor_blur.setVisible(false);
		} else {
			heli_rotor_circle.setVisible(true);
			heli_rotor_blur.setVisible(true);
		}

		// The 0.5 s timer is restarted on every frame the condition holds. The tail rotor keeps
		// turning while the condition is true and its circle disappears about 0.5 s after it ends.
		if (shouldAnimateTailRotor()) {
			// Start animation
			tail_rotor_animation_time_left = TAIL_ROTOR_ANIMATION_TIME;
			heli_rotor_tail_circle.setVisible(true);

			last_heli_hud_rotation = heli_corpus.getRotation();
		}

		// rotate tail rotor if animation is in progress
		if (tail_rotor_animation_time_left > 0.0f) {
			tail_rotor_animation_time_left -= dt;

			if (tail_rotor_animation_time_left > 0.0f) {
				heli_rotor_tail.setRotation(heli_rotor_tail.getRotation() + rd);
			} else {
				heli_rotor_tail_circle.setVisible(false);
			}
		}

	}

	/**
	 * True only when the bullet is displaced, height is above 0 and the rotation lies strictly
	 * inside the up or down bands. In tilt mode the bullet stays at its rest point, so this
	 * returns false.
	 */
	private boolean shouldAnimateTailRotor() {
		boolean retval = false;

		CGPoint dp = CGPoint.ccpSub(rockerButtonBasePoint,
				rockerCCSprite.getPosition());

		if (dp.x != 0.0f || dp.y != 0.0f) {
			// was moved, find the direction
			float corpus_rot = heli_corpus.getRotation();

			if (height > 0)
				if ((corpus_rot > -35f && corpus_rot < 50f)
						|| (corpus_rot > 132f && corpus_rot < 217f))
					retval = true;

		}// end of if (rockerMoved)

		return retval;
	}

	/**
	 * Handles the latest received bytes: byte 2 is HP and byte 4 is battery level.
	 */
	private void proceeRecevieData() {

		ReceiveThread.isRecevie = false;

		// A full HP of 100 after game over starts a new round first, so the setCurrentHP call that
		// follows sees STATE_STOP and 100, and changes nothing.
		if (ReceiveThread.receiveData[2] == 100 && gameState == STATE_GAMEOVER)
			newStart();

		// Byte 2 is the plane's HP.
		setCurrentHP(ReceiveThread.receiveData[2]);

		if (gameState != STATE_GAMEOVER
				&& ReceiveThread.receiveData[4] != lastBettery) {
			int betteryValue = ReceiveThread.receiveData[4];

			batteryLevel = betteryValue;

			int bettery;

			// For example, 95 selects texture 4, 45 selects 2, and 10 or less selects 0.
			if (betteryValue > 90) {
				bettery = 4;
			} else if (betteryValue > 60) {
				bettery = 3;
			} else if (betteryValue > 30) {
				bettery = 2;
			} else if (betteryValue > 10) {
				bettery = 1;
			} else {
				bettery = 0;
			}

			Log.d("ControlLayer", "batteryValue: " + betteryValue
					+ ", texture: " + bettery);

			betteryCCSprite.setTexture(betteryTexture[bettery]);
			lastBettery = ReceiveThread.receiveData[4];
		}
	}

	/**
	 * Scrolls the grid against the heading at 90 * mHudScale units per second. At rotation 0 the
	 * grid moves down, and at 90 it moves left. Once it drifts more than one tile size from the
	 * centre, it jumps back by half a tile so the screen stays covered.
	 */
	private void cloundsMove(float dt) {
		if (isPlaneMoved) {
			CGPoint p = hex_grid.getPosition();
			float angle = heli_corpus.getRotation();

			float dx = -90 * mHudScale * dt
					* (float) Math.sin(angle * Math.PI / 180);
			float dy = -90 * mHudScale * dt
					* (float) Math.cos(angle * Math.PI / 180);

			float x = p.x + dx;
			float y = p.y + dy;

			float gw = hex_grid.getTexture().getWidth() * mHudScale;
			float gh = hex_grid.getTexture().getHeight() * mHudScale;

			if ((dx < 0) && x < size.width / 2f - gw)
				x += gw * 0.5f;
			if ((dx > 0) && x > size.width / 2f + gw)
				x -= gw * 0.5f;
			if ((dy < 0) && y < size.height / 2f - gh)
				y += gh * 0.5f;
			if ((dy > 0) && y > size.height / 2f + gh)
				y -= gh * 0.5f;

			hex_grid.setPosition(x, y);
		} // end of if (isPlaneMoved)
	}

	public boolean ccTouchesMoved(MotionEvent event) {
		float y = event.getY();
		Log.i("debug1", "PointY:" + y + "| " + Math.abs(y - lastTouchY));
		// Logs only; a jump of more than 100 pixels between move events is not filtered out.
		if (Math.abs(y - lastTouchY) > 100)
			Log.e("debug1", "Error!Error! Point : " + y);
		lastTouchY = y;
		// Each pointer is passed on with its own id, so a finger on the slider and one on the
		// d-pad are handled in the same event.
		for (int i = 0; i < event.getPointerCount(); i++) {
			int id = event.getPointerId(i);
			CGPoint point = CCDirector.sharedDirector().convertToGL(
					CGPoint.make(event.getX(i), event.getY(i)));
			processMultiTouch(point, id);
		}
		return false;
	}

	private void processMultiTouch(CGPoint touchPoint, int pointID) {

		// A pointer that owns the power slot moves the slider and nothing else.
		if (touchID[TOUCH_POWER] >= 0 && pointID == touchID[TOUCH_POWER]) {
			touchID[TOUCH_POWER] = pointID;

			touchedPower(touchPoint);

			return;
		}

		if (touchID[TOUCH_ROCKER] >= 0 && pointID == touchID[TOUCH_ROCKER]) {
			Log.d("SCALE", "Rocker X=" + touchPoint.x + " | Y="
					+ touchPoint.y);

			// Converted into rockerBackground's local space, which is the space of
			// rockerButtonBasePoint and radii.
			CGPoint p = rockerBackground.convertToNodeSpace(touchPoint);

			float distanceX = p.x - rockerButtonBasePoint.x;
			float distanceY = p.y - rockerButtonBasePoint.y;

			double modulus = Math.sqrt(Math.pow(distanceX, 2)
					+ Math.pow(distanceY, 2));

			float moveToDistanceX, moveToDistanceY;

			float controlValueX, controlValueY;

			if (height >= 0 && height <= 8) {
				moveToDistanceX = rockerButtonBasePoint.x;
				moveToDistanceY = rockerButtonBasePoint.y;
			} else {
				// A touch outside the circle is pulled onto its rim. For example, with radii 100,
				// an offset of (200, 0) moves the bullet to base + (100, 0). A touch farther than
				// 0.43 of the screen width snaps the bullet back to rest.
				if (modulus > radii) {
					if (modulus <= size.width * 0.43) {
						Log.d("modulus", "modulus  | " + modulus);
						Log.d("modulus", "3  | ");

						moveToDistanceX = (float) (rockerButtonBasePoint.x + distanceX
								/ modulus * radii);
						moveToDistanceY = (float) (rockerButtonBasePoint.y + distanceY
								/ modulus * radii);

					} else {
						moveToDistanceX = rockerButtonBasePoint.x;
						moveToDistanceY = rockerButtonBasePoint.y;
					}
				} else {
					moveToDistanceX = p.x;
					moveToDistanceY = p.y;
				}
			}
			rockerCCSprite.setPosition(moveToDistanceX, moveToDistanceY);

			if (gameState == STATE_PLAY) {

				// An offset of radii gives about 31, and negatives are stored as magnitude plus
				// 128. For example, an offset of -50 with controlProp 0.31 gives -15.5, stored as
				// 143.5, which rounds to 144.
				controlValueX = (moveToDistanceX - rockerButtonBasePoint.x)
						* controlProp;
				controlValueY = (moveToDistanceY - rockerButtonBasePoint.y)
						* controlProp;

				if (controlValueX < 0) {
					controlValueX = Math.abs(controlValueX) + 128;
				}
				if (controlValueY < 0) {
					controlValueY = Math.abs(controlValueY) + 128;
				}

				// Inside a third of the radius both axes are zero. Outside it, a raw touch y near
				// the centre line writes only slot 4, and a raw touch x near it writes only slot
				// 5. In both cases the other slot keeps its previous value.
				if (modulus > radii / 3) {

					if (p.y <= rockerButtonBasePoint.y + 0.2357
							* radii
							&& p.y >= rockerButtonBasePoint.y - 0.2357
									* radii) {
						DataThread.targetData[4] = (byte) Math
								.round(controlValueX);
						Log.v("debug1",
								"targetData[4] || "
										+ DataThread.targetData[4]
										+ "targetData[5] || "
										+ DataThread.targetData[5]);
						Log.v("debug", "dx");
					} else if (p.x <= rockerButtonBasePoint.x + 0.2357
							* radii
							&& p.x >= rockerButtonBasePoint.x - 0.2357
									* radii) {
						DataThread.targetData[5] = (byte) Math
								.round(controlValueY);
						Log.v("debug1",
								"targetData[4] || "
										+ DataThread.targetData[4]
										+ "targetData[5] || "
										+ DataThread.targetData[5]);

						Log.v("debug", "nb");
					} else {
						DataThread.targetData[4] = (byte) Math
								.round(controlValueX);
						DataThread.targetData[5] = (byte) Math
								.round(controlValueY);
						Log.v("debug", "else");
					}

				} else if (modulus <= radii / 3) {
					DataThread.targetData[4] = 0;
					DataThread.targetData[5] = 0;

					Log.v("debug", "<1/3r");
				}
				if (height >= 0 && height <= 8) {
					DataThread.targetData[4] = 0;
					DataThread.targetData[5] = 0;
				}

			} else {

				DataThread.targetData[4] = 0;
				DataThread.targetData[5] = 0;
			}

			processGrap();
			return;
		}

		// A pointer that already owns any slot, for example a trim button, is not routed again. An
		// unowned pointer that slides onto a control takes that control.
		boolean isTouched = false;
		for (int i = 0; i < touchID.length; i++) {
			if (pointID == touchID[i]) {
				isTouched = true;
			}
		}

		if (isTouched == false) {
			executeControlTouch(touchPoint, pointID);
		}
	}

	/**
	 * In play, the first pointer is registered under id 0 rather than getPointerId(0). Once the
	 * game is over, any touch tears the layer down and finishes the activity.
	 */
	public boolean ccTouchesBegan(MotionEvent event) {
		Log.v("debug","TouchX:"+event.getX()+"|TouchY:"+event.getY());
		if (gameState != STATE_GAMEOVER) {
			CGPoint point = CCDirector.sharedDirector().convertToGL(
					CGPoint.make(event.getX(0), event.getY(0)));
			executeControlTouch(point, 0);
		} else {
			destroy();
		}
		return false;
	}

	public boolean ccTouchesPointBegin(MotionEvent event) {
		int action = event.getAction();
		// The pointer index sits in the action bits above 8 (ACTION_POINTER_INDEX_SHIFT). It is
		// the index for getX and getY; touchID stores the pointer's id.
		int pointerIndex = action >> 8;
		int pointerId = event.getPointerId(pointerIndex);
		if (gameState != STATE_GAMEOVER) {
			CGPoint point = CCDirector.sharedDirector().convertToGL(
					CGPoint.make(event.getX(pointerIndex), event.getY(pointerIndex)));

			executeControlTouch(point, pointerId);
		} // end of if (gameState != STATE_GAMEOVER)
		return super.ccTouchesPointBegin(event);
	}

	public boolean ccTouchesPointerEnded(MotionEvent event) {
		int action = event.getAction();
		// Uses the same action >> 8 pointer index as ccTouchesPointBegin. Every slot owned by this
		// id is released.
		int pointerId = event.getPointerId(action >> 8);

		if (pointerId == touchID[TOUCH_ROCKER]) {
			releaseRockerTouch();
		}

		if (pointerId == touchID[TOUCH_POWER]) {
			releasePowerTouch();
		}

		if (pointerId == touchID[TOUCH_ADD_TUNING]) {
			releaseAddTouch();
		}

		if (pointerId == touchID[TOUCH_MINUS_TUNING]) {
			releaseMinueTouch();
		}

		if (pointerId == touchID[TOUCH_CONTROL_ROCKER]) {
			releaseControlRockerTouch();
		}

		if (pointerId == touchID[TOUCH_CONTROL_SENSOR]) {
			releaseControlSensorTouch();
		}
		return false;
	}

	public boolean ccTouchesEnded(MotionEvent event) {
		// When the last pointer lifts, every owned slot is released. After game over nothing is
		// needed here, because gameOver() already cleared touchID.
		if (gameState != STATE_GAMEOVER) {
			if (touchID[TOUCH_ROCKER] >= 0)
				releaseRockerTouch();
			if (touchID[TOUCH_POWER] >= 0)
				releasePowerTouch();
			if (touchID[TOUCH_ADD_TUNING] >= 0)
				releaseAddTouch();
			if (touchID[TOUCH_MINUS_TUNING] >= 0)
				releaseMinueTouch();
			if (touchID[TOUCH_CONTROL_ROCKER] >= 0)
				releaseControlRockerTouch();
			if (touchID[TOUCH_CONTROL_SENSOR] >= 0)
				releaseControlSensorTouch();
		}// end of if (gameState != STATE_GAMEOVER)

		return false;
	}

	private void releaseAddTouch() {
		trim_plus_highlight.setVisible(false);
		touchID[TOUCH_ADD_TUNING] = -1;
	}

	private void releaseMinueTouch() {
		trim_minus_highlight.setVisible(false);
		touchID[TOUCH_MINUS_TUNING] = -1;
	}

	private void releaseControlRockerTouch() {
		touchID[TOUCH_CONTROL_ROCKER] = -1;
	}

	private void releaseControlSensorTouch() {
		touchID[TOUCH_CONTROL_SENSOR] = -1;
	}

	private void releaseRockerTouch() {
		Log.d("SCALE", "rockerrelease");
		touchID[TOUCH_ROCKER] = -1;
		// Returning to the exact rest point is what showDPadHighlight and shouldAnimateTailRotor
		// treat as not moved.
		rockerCCSprite.setPosition(rockerButtonBasePoint);
		resetData();

		if (gameState == STATE_PLAY) {
			stopMove();
		}

	}

	private void releasePowerTouch() {
		touchID[TOUCH_POWER] = -1;
	}

	/**
	 * Tests the controls in a fixed order and the first hit wins. The whole left panel counts as
	 * the power area, and the d-pad only counts in rocker mode. Each bounding box is in its
	 * parent's space, so the touch is converted into that parent's space first.
	 */
	private void executeControlTouch(CGPoint touchPoint, int pointID) {

		// power slider
		if (CGRect.containsPoint(hud_left.getBoundingBox(),
				convertToNodeSpace(touchPoint))) {
			touchID[TOUCH_POWER] = pointID;
			touchedPower(touchPoint);
		} else if (controller == CONTROL_ROCKER
				&& CGRect.containsPoint(rockerBackground.getBoundingBox(),
						hud_right.convertToNodeSpace(touchPoint))) {
			touchID[TOUCH_ROCKER] = pointID;

			rockerBackground.setVisible(true);
			CGPoint p = rockerBackground.convertToNodeSpace(touchPoint);
			rockerCCSprite.setPosition(CGPoint.make(p.x, p.y));
		} else if (CGRect
				.containsPoint(
						trim_plus.getBoundingBox(),
						hud_center.convertToNodeSpace(touchPoint))) {
			touchID[TOUCH_ADD_TUNING] = pointID;
			touchedAddButton();
			// Timestamped so the first auto-repeat in gameLoop comes at least 80 ms after this
			// first step.
			lasttouchTuningTime = SystemClock.elapsedRealtime();
			trim_plus_highlight.setVisible(true);

		}// //减按钮
		else if (CGRect.containsPoint(trim_minus.getBoundingBox(),
				hud_center.convertToNodeSpace(touchPoint))) {
			touchID[TOUCH_MINUS_TUNING] = pointID;
			touchedMinusButton();
			lasttouchTuningTime = SystemClock.elapsedRealtime();
			trim_minus_highlight.setVisible(true);

		} // 利用重力感应模式
		else if (CGRect.containsPoint(
				sensorSwitchButton.getBoundingBox(),
				hud_center.convertToNodeSpace(touchPoint))) {
			touchID[TOUCH_CONTROL_SENSOR] = pointID;
			// Leaving one mode always runs before entering the other. Pressing the button of the
			// mode already active still resets movement.
			unControlByRocker();
			controlBySensor();

		} // 摇杆拨钮
		else if (CGRect.containsPoint(
				rockerSwitchButton.getBoundingBox(),
				hud_center.convertToNodeSpace(touchPoint))) {
			touchID[TOUCH_CONTROL_ROCKER] = pointID;
			unControlBySensor();
			controlByRocker();

		}
	}

	private void touchedAddButton() {
		// Trim is capped at 31 and sent with the same sign encoding. For example, stepping up from
		// -2 gives -1, which is stored as 129.
		settingValue++;
		if (settingValue > 31) {
			settingValue = 31;
		}
		int value = settingValue;
		if (settingValue < 0) {
			value = Math.abs(value) + 128;
		}
		DataThread.targetData[3] = (byte) value; // 上行
				
		
	}

	private void touchedMinusButton() {
		// Floored at -31, which encodes as 159.
		settingValue--;
		if (settingValue < -31) {
			settingValue = -31;
		}

		int value = settingValue;
		if (settingValue < 0) {
			value = Math.abs(value) + 128;
		}
		DataThread.targetData[3] = (byte) value; // 上行

	
	}

	private void touchedPower(CGPoint point) {
		// The touch is clamped to the slider's ends in hud_left space. For example, with the
		// bottom at 137.5 and the top at 626.5 (a scale of 0.5), y = 382 gives round(244.5 * 127 /
		// 489) = 64.
		CGPoint point1 = hud_left.convertToNodeSpace(CGPoint.make(point.x,
				point.y));

		if (point1.y > progressPointTop.y)
			point1.y = progressPointTop.y;

		if (point1.y < progressPointBottom.y)
			point1.y = progressPointBottom.y;

		progressHandle.setPosition(CGPoint.make(progressPointTop.x, point1.y));

		float maxHeight = progressPointTop.y - progressPointBottom.y;
		height = Math.round(((point1.y - progressPointBottom.y) * 127) / maxHeight);
		rotorsSpeed = Math
				.round(((point1.y - progressPointBottom.y) * 127));
		Log.d("WiFli", "height=" + height);

		// Volume grows with height and is capped at RokonMusic.MAX_VOLUME.
		float volume = height * 0.196f; // 1F/127*25F;
		if (volume > RokonMusic.MAX_VOLUME) {
			volume = RokonMusic.MAX_VOLUME;
		}

		planeEngineSound.setVolume(volume);

		// Dropping to 8 or below stops movement and sets STOP. Rising above 8 only starts the
		// engine sound when coming from STOP.
		if (height <= 8) {
			if (gameState == STATE_PLAY) {
				planeEngineSound.pause();
			}
			stopMove();
			gameState = STATE_STOP;
		} else if (gameState == STATE_STOP) {
			planeEngineSound.play(music_bg, true);
			gameState = STATE_PLAY;
		}
		// Slot 2 is piecewise in height. For example, 20 gives 26, 31 gives 41, 32 gives 43, 64
		// gives 57 and 100 gives 100. Values cast past 127 would wrap negative, but height never
		// exceeds 127.
		if (height >= 0 && height <= 8) {
			DataThread.targetData[2] = 0; // v
			Log.v("debug", "v(0--8)" + DataThread.targetData[2]);

		} else if (height > 8 && height <= 31.75) {

			DataThread.targetData[2] = (byte) (height * 1.3228);// 8-31.75
			Log.v("debug", "v(8--31.75)" + DataThread.targetData[2]);

		} else if (height > 31.75 && height < 51.4) {

			DataThread.targetData[2] = (byte) (0.1579 * height + 37.9472);// 31.75--51.4
			Log.v("debug", "v(31.75--51.4)" + DataThread.targetData[2]);

		} else if (height >= 51.4 && height < 95.25) {

			DataThread.targetData[2] = (byte) (0.8953 * height);// 51.4--95.25
			Log.v("debug", "v(51.4--95.25)" + DataThread.targetData[2]);

		} else {

			DataThread.targetData[2] = (byte) height;// 95.25--127
			Log.v("debug", "v(95.25--127)" + DataThread.targetData[2]);

		}
	}

	private void resetData() {
		// Guarded because targetData may not be allocated yet when the layer is first built.
		if (DataThread.targetData != null) {
			DataThread.targetData[4] = 0;
			DataThread.targetData[5] = 0;
		}
	}

	private void stopMove() {
		// Levels the copter, so the grid stops scrolling until processGrap sets isPlaneMoved
		// again.
		isCloundsMove = false;

		heli_corpus.setRotation(0f);
		currentLevel = 0;
		isPlaneMoved = false;
	}

	@Override
	public void onExit() {
		Log.e("debug1", "-------onExit");
		destroy();
		super.onExit();
	}

	/**
	 * Tears the session down: it drops the link, unregisters both sensors, stops the frame loop,
	 * clears the static instances and finishes PlaneControlActivity. It runs from onExit and from
	 * a touch after game over, and PlaneControlActivity.instance must be non-null.
	 */
	public void destroy() {

		// 关闭socket连接
		if (DataThread.instance != null)
			DataThread.instance.offLink();
		// 注销服务
		SensorManager sensorManager = (SensorManager) CCDirector
				.sharedDirector().getActivity()
				.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(sensorListener_orientation);
		sensorManager.unregisterListener(sensorListener_accelerometer);

		unschedule(gameLoopSelector);

		// 停止
		ReceiveThread.isRecevie = false;

		DetectConnection.instance = null;
		DataThread.instance = null;

		PlaneControlActivity.instance.finish();

		instance = null;


	}

	private void gameOver() {

		gameState = STATE_GAMEOVER;
		gameOver.setVisible(true);

		// Frees every control slot so no finger stays bound through the game-over screen.
		for (int i = 0; i < touchID.length; i++) {
			touchID[i] = -1;
		}

		if (planeEngineSound != null) {
			planeEngineSound.stop();
			// The static engine sound is dropped here. newStart creates a new one before
			// initPowerValue uses it.
			planeEngineSound = null;
		}	}


	private void newStart() {
		gameOver.setVisible(false);
		isGameOver = false;

		// Created before initPowerValue, which calls setVolume on planeEngineSound.
		planeEngineSound = new RokonMusic();
		planeEngineSound.setMusic(music_bg, true);
		planeEngineSound.setVolume(0.0f);

		initPowerValue();
	}

	public void initPowerValue() {

		// Zeroes power, trim and movement and puts the handle back at the bottom. From newStart
		// gameState is still GAMEOVER, so the pause is skipped and the state ends as STOP.
		DataThread.targetData[2] = 0; // 0-60
		progressHandle.setPosition(progressPointBottom);
		planeEngineSound.setVolume(0.0f);

		settingValue = 0;
		DataThread.targetData[3] = 0;
		resetData();

		if (gameState == STATE_PLAY) {
			planeEngineSound.pause();
		}
		stopMove();
		gameState = STATE_STOP;
	}

	/** At HP 0 the round is lost: gameLoop then runs gameOver(). */
	public void setCurrentHP(int currentHP) {
		// The guard makes the explosion play only once per round, even if HP 0 keeps arriving.
		if (currentHP == 0 && !isGameOver && gameState != STATE_GAMEOVER) {
			isGameOver = true;
			sounds[SOUND_EXPLOSION].play();
		}
	}

	private enum AlignSideX {
		LEFT, RIGHT
	}

	/**
	 * Both set from the screen width over 960 in the constructor.
	 */
	private float scaleX, scaleY;
	private float mHudScale;
	private String gameLoopSelector;

	private CCSprite hex_grid;
	/**
	 * Only used to log large jumps between move events.
	 */
	private float lastTouchY = -1f;

	private CCSprite dpad_left_highlighted;
	private CCSprite dpad_right_highlighted;
	private CCSprite dpad_up_highlighted;
	private CCSprite dpad_down_highlighted;
	private CCTexture2D[] betteryTexture;
	private CCTexture2D[] wifi_singal_texture;
	public long lastReceiveDataTime;
	/**
	 * Remaining tail rotor spin in seconds. At 0 or below the tail circle is hidden.
	 */
	private float tail_rotor_animation_time_left;
	private float last_heli_hud_rotation;
	private long lastDoAnimation;

	// sound
	static public RokonMusic planeEngineSound;
	private SoundFile[] sounds;
	private String music_bg;

	private SensorEventListener sensorListener_orientation;
	private SensorEventListener sensorListener_accelerometer;

	/**
	 * Static, so other classes can read the state without a reference to the layer.
	 */
	public static int gameState;
	private boolean isGameOver;
	private boolean isPlaneMoved;
	/**
	 * Set at most every 200 ms by processGrap and cleared by stopMove. cloundsMove depends on
	 * isPlaneMoved, not on this flag.
	 */
	private boolean isCloundsMove;

	private float forwardandback_angle;

}
