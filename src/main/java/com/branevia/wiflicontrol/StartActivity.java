/*
 * Launch screen that lays out the demo and connect buttons, offers a settings dialog for the
 * plane's address, and starts the connection. A touch-up on either button builds and starts the
 * shared DataThread, but only while none exists, and connect also shows a spinner the user cannot
 * dismiss. Results come back as messages to the static startHandler. Message 1 closes the spinner,
 * starts the receive and detect threads and opens PlaneControlActivity. Message 3 opens that
 * activity without touching the spinner. Message 2 clears the DataThread and DetectConnection
 * statics so a new attempt can start.
 */
package com.branevia.wiflicontrol;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;

public class StartActivity  extends  Activity{
	
	final int MENU_CLIENT = Menu.FIRST;
	
	final int MENU_SETTING = Menu.FIRST + 1;

	/**
	 * Shown in the dialog when no IP has been saved under IP; defaultProt plays the same role for
	 * PORT.
	 */
	private String defaultIP = "192.168.11.123";
	
	private int defaultProt = 2000;
	
	private ProgressDialog waitProgressDialog;
	
	/**
	 * Static so code outside this activity can post connection results; it is created on the main
	 * thread in onCreate, so handleMessage runs there and may close the dialog and start
	 * activities.
	 */
	public static Handler startHandler;
	
	public static final String OPENGRAPHIC = "graphic";
	
	public static final String OPENAUDIO = "audio";
	
	public static final String OPENDEBUG= "debug";
	
	public static final String SETTING = "settingData";
	
	public static final String IP = "ip";
	
	public static final String PORT ="port";

	/** Create Method
	* @see android.app.Activity#onCreate(android.os.Bundle)
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Both window calls must come before setContentView, because requesting a window feature
		// after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.connection);
		
		//让demo和链接按钮在一行
		int screenWidth;
		int screenHeight;
		int tempX;
		int tempY;
		int tempHeight;
		int tempWidth;
		float scaleX;
		float scaleY;
		
		screenWidth=getWindowManager().getDefaultDisplay().getWidth();
		screenHeight=getWindowManager().getDefaultDisplay().getHeight();
		//以960x640为基准的缩放比例
		scaleX = screenWidth / 960.0f;
		scaleY = screenHeight / 640.0f;
	
		//demo按钮的大小、位置放置
		tempWidth  = (int)(150 * scaleY);
		tempHeight = (int)(65 * scaleY);
		tempX      = (int)(813 * scaleX - tempWidth);
		tempY      = (int)(480 * scaleY);
		ImageButton tempBtn = findViewById(R.id.demoButton);	
		AbsoluteLayout.LayoutParams localParams = 
			new AbsoluteLayout.LayoutParams(tempWidth, tempHeight, tempX, tempY);
		tempBtn.setLayoutParams(localParams);
		tempBtn.setOnTouchListener(imageClick);
		
		//链接按钮的大小、位置放置
		tempX      = (int)(160 * scaleX);		
		tempBtn = findViewById(R.id.connectionButton);
		localParams = new AbsoluteLayout.LayoutParams(tempWidth, tempHeight, tempX, tempY);
		tempBtn.setLayoutParams(localParams);
		tempBtn.setOnTouchListener(imageClick);
		
		//滚动查看内容显示
		tempWidth  = (int)(800 * scaleX);
		tempHeight = (int)(220 * scaleY);
		tempX      = (int)(80 * scaleX);
		tempY      = (int)(260 * scaleY);
		View tempView = findViewById(R.id.scrollText);
		localParams = new AbsoluteLayout.LayoutParams(tempWidth, tempHeight, tempX, tempY);
		tempView.setLayoutParams(localParams);

		/**处理连接结果的消息*/
		startHandler = new Handler(){
			
			/**handleMessage
			* @see android.os.Handler#handleMessage(android.os.Message)
			*/
			
			@Override
			public void handleMessage(Message msg) {
					switch (msg.what) {						
					//连接成功
					case 1:
						// The spinner shown by the connect button is closed first.
						// makeDetectConnection may return null, and then only the receive thread
						// runs.
						waitProgressDialog.cancel();
						ReceiveThread receive = new ReceiveThread();
						receive.start();
						DetectConnection detectConnection = DetectConnection.makeDetectConnection();
						if (detectConnection != null) {
							detectConnection.start();
						}
						Intent intent = new Intent();
						intent.setClass(StartActivity.this,
								PlaneControlActivity.class);
						startActivity(intent);
						break;
					case 3:
						Intent intent1 = new Intent();
						intent1.setClass(StartActivity.this,
								PlaneControlActivity.class);
						startActivity(intent1);						
						new ReceiveThread();
						break;
					// Clearing DataThread.instance is what lets onViewTouchUp accept the next tap,
					// since it builds a thread only while that field is null.
					case 2:
						if(DetectConnection.instance!=null)
						{
							DetectConnection.instance=null;
						}
						DataThread.instance.interrupt();
						DataThread.isClientRun = false;
						DataThread.instance = null;
						DetectConnection.instance = null;
						waitProgressDialog.cancel();
						 break;		
				}
			}
		};
		// Not cancelable, so it stays up until handler message 1 or 2 closes it.
		waitProgressDialog = new ProgressDialog(StartActivity.this);
		waitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitProgressDialog.setMessage("connecting...");
		waitProgressDialog.setProgress(0);
		waitProgressDialog.setIndeterminate(false);
		waitProgressDialog.setCancelable(false);
	}
	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the Settings item is added, and its id MENU_CLIENT routes to showClientSetting.
		menu.add(0, MENU_CLIENT, 0, "Settings");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_CLIENT) {
			showClientSetting();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The tcp_client dialog: the plane's IP and port, saved where DataThread reads them. An empty field keeps the saved value. */
	private void showClientSetting() {
		final SharedPreferences setting = getSharedPreferences(SETTING, MODE_PRIVATE);
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.tcp_client);
		final EditText ipText = dialog.findViewById(R.id.clientIP);
		final EditText portText = dialog.findViewById(R.id.clientPORT);
		// The fields start with the saved values, or with the defaults when nothing is saved.
		ipText.setText(setting.getString(IP, defaultIP));
		portText.setText(String.valueOf(setting.getInt(PORT, defaultProt)));
		dialog.findViewById(R.id.client_button_yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String ip = ipText.getText().toString().trim();
				String port = portText.getText().toString().trim();
				SharedPreferences.Editor editor = setting.edit();
				if (ip.length() > 0) editor.putString(IP, ip);
				if (port.length() > 0) editor.putInt(PORT, Integer.parseInt(port));
				// commit saves synchronously, before the dialog closes.
				editor.commit();
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.client_button_no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**imageClick
	*/
	
	private View.OnTouchListener imageClick = new View.OnTouchListener(){

		/**onTouch
		* @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
		*/
		
		public boolean onTouch(View v, MotionEvent event) {
			// Only the release acts. Returning false leaves the event unconsumed, so the button's
			// own pressed-state handling still runs.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				break;
			case MotionEvent.ACTION_UP:				
				StartActivity.this.onViewTouchUp(v, event);	
				break;
			}
			return false;
		}
	};

	/**onViewTouchUp
	*/
	private void onViewTouchUp(View view, MotionEvent event){
		Log.e("debug1", "DataThread.instance  || " + DataThread.instance);	
		// Ignores taps while a DataThread exists. The connect path shows the spinner before
		// building its thread, so progress appears at once.
		if(DataThread.instance==null)
		{
			switch (view.getId()) {		
				case R.id.demoButton:
					// Demo and connect differ only in the second argument (false here, true below)
					// and in that only connect shows the spinner.
					DataThread.makeDataThread(this,false,false);
					Log.e("debug1", "demoConnect");	
					break;
				case R.id.connectionButton:
					waitProgressDialog.show();
					DataThread.makeDataThread(this,true,false);
					Log.e("debug1", "Connect");	
					break;				
		}		
			// Starts the thread that the make call stored in DataThread.instance, whichever button
			// was tapped.
			DataThread.instance.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Killing the process also ends any connection threads still running, so none outlive this
		// screen.
		android.os.Process.killProcess(android.os.Process.myPid());		
	}

	

}
