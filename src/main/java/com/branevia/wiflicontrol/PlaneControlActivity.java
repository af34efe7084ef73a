/*
 * Hosts the flight control screen. onCreate shows a full-screen cocos2d GL view running a scene
 * that holds ControlLayer. It also installs controlHandler, the main-thread handler through which
 * DataThread and DetectConnection report link events. Message 0 (link lost) closes the link and
 * shows ReconnectionDialog. Message 1 (reconnected) starts ReceiveThread and a watchdog and hides
 * the dialog. Message 2 (reconnect failed) closes the link and restores the waiting text. The
 * dialog's OK button starts a DataThread in reconnect mode, whose outcome comes back as 1 or 2,
 * and Cancel stops the link and destroys the control layer.
 */
package com.branevia.wiflicontrol;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branevia.wiflicontrol.music.RokonAudio;

import java.io.IOException;
import java.net.Socket;

import org.cocos2d.layers.CCScene;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.opengl.CCGLSurfaceView;

public class PlaneControlActivity extends Activity{
	private CCGLSurfaceView mGLSurfaceView;
	public static PlaneControlActivity instance;
	/**
	 * Static so that worker threads can post to it without holding this activity. It is assigned
	 * in onCreate and set to null in onDestroy.
	 */
	public static Handler controlHandler;
	private ReconnectionDialog reconnectionDialog;
	private ControlLayer controlLayer;
	private int disWidth;
	private int disHeight;
	private float scaleX;
	private float scaleY;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mGLSurfaceView = new CCGLSurfaceView(this);
        setContentView(mGLSurfaceView);
        PlaneControlActivity.instance = this;
        
        this.disWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        this.disHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        // Layout positions are designed for a 960 by 640 screen and scaled to the real display.
        // For example, a 1920 by 1080 display gives scaleX 2.0 and scaleY 1.6875, so the dialog's
        // 569-unit width becomes 1138 px.
        scaleX = this.disWidth / 960f;
        scaleY = this.disHeight / 640f;

		CCDirector.sharedDirector().attachInView(mGLSurfaceView);
        CCDirector.sharedDirector().setLandscape(false);
        CCDirector.sharedDirector().setDisplayFPS(false);
        CCScene scene = CCScene.node();
        this.controlLayer = new ControlLayer(this);
        scene.addChild(this.controlLayer);
        CCDirector.sharedDirector().runWithScene(scene);
        
        // initial handler 
        controlHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		switch (msg.what) {
					case 0: // ping false 
						// The dialog is created on the first lost link and reused after that.
						if(reconnectionDialog == null) {
							reconnectionDialog = new ReconnectionDialog(PlaneControlActivity.this);
						}
						if(reconnectionDialog != null && reconnectionDialog.isShowing());
						else {
							// Closing the link first clears isClientRun, which stops the send
							// loop, the watchdog and the receive loop, so they stop reporting
							// while the dialog is up.
							if(DataThread.instance != null) DataThread.instance.offLink();
							reconnectionDialog.show();
						}
						break;
					case 1: // reconnection successful 
						// receive thread 
						ReceiveThread receive = new ReceiveThread();
				        receive.start();
				        // detect connection 
						DetectConnection detectConnection = DetectConnection.makeDetectConnection();
						if(detectConnection != null) detectConnection.start();
						if(reconnectionDialog != null) {
							// Resets the grey waiting text that replaced the red connecting text
							// set by OK, so the dialog looks right the next time it opens.
							reconnectionDialog.recMsgView.setTextColor(0xFF3C3C3C);
							reconnectionDialog.recMsgView.setText(R.string.reconnection_wait_msg);
							reconnectionDialog.dismiss();
						}
						// Restarts the layer's receive timestamp from the moment of reconnection.
						if(ControlLayer.instance != null) ControlLayer.instance.lastReceiveDataTime = SystemClock.elapsedRealtime();
						break;
					case 2: // reconnection fail 
						if (reconnectionDialog != null) {
							// offLink drops the failed DataThread instance, so the next OK press
							// can create a new one.
							if(DataThread.instance != null) {
								DataThread.instance.offLink();
							}
							reconnectionDialog.recMsgView.setTextColor(0xFF3C3C3C);
							reconnectionDialog.recMsgView.setText(R.string.reconnection_wait_msg);
						}
						break;
					default:
						break;
				}
        	};
        };
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CCDirector.sharedDirector().end();
		if(ControlLayer.planeEngineSound != null) ControlLayer.planeEngineSound.stop();
		if(RokonAudio.singleton != null) RokonAudio.singleton.destroy();
		controlHandler = null;
		ControlLayer.instance = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		CCDirector.sharedDirector().onPause();
		if(ControlLayer.planeEngineSound != null && ControlLayer.planeEngineSound.isPlaying()) {
			ControlLayer.planeEngineSound.pause();
		}
		
		// The link is closed on every pause, and onResume does not reconnect. The dialog is shown
		// only when a failure is reported through message 0.
		if(DataThread.instance != null) {
			DataThread.instance.offLink();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CCDirector.sharedDirector().onResume();
		// The engine sound resumes only when the game is in the play state and the sound is not
		// already playing.
		if(ControlLayer.gameState == ControlLayer.STATE_PLAY && ControlLayer.planeEngineSound != null && !ControlLayer.planeEngineSound.isPlaying()) ControlLayer.planeEngineSound.play();
	} 
	
	private class ReconnectionDialog extends Dialog implements android.view.View.OnClickListener{
		private TextView recMsgView;
		private View connectionProgressBar;
		
		protected ReconnectionDialog(Context context, int theme) {
			super(context, theme);
		}
		
		public ReconnectionDialog(Context context) {
			this(context, android.R.style.Theme_InputMethod);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			WindowManager.LayoutParams lp = getWindow().getAttributes();         
			// Assigning flags replaces every existing window flag with dim-behind alone. The
			// background is then dimmed to 0.3.
			lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lp.dimAmount=0.3f;
			getWindow().setAttributes(lp);
	
			this.setContentView(R.layout.reconnection_dialog);
			AbsoluteLayout reconnectionDialogLayout =  this.findViewById(R.id.reconnectionDialogLayout);
			FrameLayout.LayoutParams reconnectionDialogParams = new FrameLayout.LayoutParams((int)(569 * scaleX), (int)(341 * scaleY));
			reconnectionDialogLayout.setLayoutParams(reconnectionDialogParams);
			
			View recTipView = this.findViewById(R.id.reconnetionTip);
			AbsoluteLayout.LayoutParams recTipParams = new AbsoluteLayout.LayoutParams((int)(441 * scaleX), (int)(54 * scaleY), (int)(63 * scaleX), (int)(40 * scaleY));
			recTipView.setLayoutParams(recTipParams);
			
			this.recMsgView = this.findViewById(R.id.reconnectionMsg);
			AbsoluteLayout.LayoutParams recMsgParams = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT,(int)(183 * scaleX), (int)(139 * scaleY));
			this.recMsgView.setLayoutParams(recMsgParams);
			
			this.connectionProgressBar = this.findViewById(R.id.connection_progress);
			// Unlike the other views, the progress bar keeps a fixed 80 by 80 px size, and only
			// its position is scaled.
			AbsoluteLayout.LayoutParams progressParams = new AbsoluteLayout.LayoutParams(80, 80, (int)(274 * scaleX), (int)(207 * scaleY));
			this.connectionProgressBar.setLayoutParams(progressParams);
			
			View recOKBtnView = this.findViewById(R.id.recOKBtn);
			AbsoluteLayout.LayoutParams recOKBtndParams = new AbsoluteLayout.LayoutParams((int)(136 * scaleX), (int)(60 * scaleY), (int)(105 * scaleX), (int)(235 * scaleY));
			recOKBtnView.setLayoutParams(recOKBtndParams);
			recOKBtnView.setOnClickListener(this);
			
			View recCancelView = this.findViewById(R.id.recCancelBtn);
			AbsoluteLayout.LayoutParams recCancelParams = new AbsoluteLayout.LayoutParams((int)(136 * scaleX), (int)(60 * scaleY), (int)(337 * scaleX), (int)(235 * scaleY));
			recCancelView.setLayoutParams(recCancelParams);
			recCancelView.setOnClickListener(this);
			// Not cancelable, so the dialog can be closed only through the OK and Cancel buttons.
			this.setCancelable(false);
			
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.recOKBtn:
					this.recMsgView.setTextColor(0xFF9A3939);
					this.recMsgView.setText(R.string.reconnection_connection_msg);
					// makeDataThread returns false when a DataThread still exists. In that case,
					// that thread's socket is closed if one is open, instead of starting a second
					// thread.
					boolean result = DataThread.makeDataThread(PlaneControlActivity.this, true, true);
					if (result) {
						DataThread.instance.start();
					} else {
						Socket socket = DataThread.instance.getTcpSocket();
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				case R.id.recCancelBtn:
					if (DataThread.instance != null) {
						// Interrupting the thread, disabling the connection and clearing
						// isClientRun end the connection attempt and every loop that waits on the
						// link, before the control layer is destroyed.
						DataThread.instance.interrupt();
						DataThread.instance.useConnection = false;
						DataThread.isClientRun = false;
					}
					this.dismiss();
					controlLayer.destroy();
					break;
				default:
					break;
			}
		}
	}
}
