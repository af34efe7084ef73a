/*
 * Runs the TCP client link. makeDataThread creates the one shared instance. run reads the address
 * and port from preferences and connects. It reports the outcome as message 1, 2 or 3 to the start
 * screen's handler, or to the control screen's handler when reconnecting. Then it writes the
 * shared targetData frame to the socket about every 100 ms until isClientRun goes false. The input
 * stream is published through the static in field for ReceiveThread to read. offLink clears the
 * singletons and closes the streams and socket, which ends the send loop.
 */
package com.branevia.wiflicontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class DataThread extends Thread{
	public static DataThread instance;
	private Context context;
	private Socket tcpSocket;
	private BufferedOutputStream out;
	
	/**
	 * This is the 9-byte frame sent on each tick. The constructor sets byte 0 to 0xaa and byte 8
	 * to 0xbb, and run writes the plane ID into byte 1. Bytes 2 to 7 are not set in this class.
	 */
	public static byte[] targetData;
	public String connectionIP;
	public static BufferedInputStream in;
	/**
	 * Shared across threads: the send loop here, DetectConnection and ReceiveThread all loop while
	 * it is true, so clearing it stops all three.
	 */
	public static boolean isClientRun;
	public boolean useConnection;
	private boolean reConnection;
	private int sendInterval = 100;
	private long lastSendTime;
	/**
	 * These codes must match the cases in PlaneControlActivity's handler, where 1 means
	 * reconnected and 2 means failed. Code 3 is only ever sent to the start screen.
	 */
	private final int CONNECTION_SUCCUSS = 1;
	private final int CONNECTION_FAIL = 2;
	private final int CONNECTION_DEMO = 3;
	
	private DataThread(Context context) {
		this.context = context;
		DataThread.instance = this;
		debugLevel = 0;
		targetData = new byte[9];
		targetData[0] = (byte) 0xaa;
		targetData[8] = (byte) 0xbb;
	}
	
	/**
	 * Returns true only when it made a new instance. If one already exists, its flags are left
	 * unchanged and false is returned. The caller must start the thread itself.
	 */
	public static boolean makeDataThread(Context context, boolean connection, boolean isReconnection) {
		boolean result = false;
		if (DataThread.instance == null) {
			DataThread.instance = new DataThread(context);
			DataThread.instance.useConnection = connection;
			DataThread.instance.reConnection = isReconnection;
			result = true;
		}
		return result;
	}

	@Override
	public void run() {
		SharedPreferences settingPreferences = this.context.getSharedPreferences(StartActivity.SETTING, Context.MODE_PRIVATE);
		this.connectionIP = settingPreferences.getString(StartActivity.IP, "192.168.11.123");
		int connectionPort = settingPreferences.getInt(StartActivity.PORT, 2000);
		
		if(this.useConnection) {
			isClientRun = this.connectTCPClient(this.connectionIP, connectionPort);
		} else { // demo 
			StartActivity.startHandler.sendEmptyMessage(CONNECTION_DEMO);
		}
		
		if(isClientRun){
			if (this.reConnection) {
				PlaneControlActivity.controlHandler.sendEmptyMessage(CONNECTION_SUCCUSS);
			} else {
				StartActivity.startHandler.sendEmptyMessage(CONNECTION_SUCCUSS);
			}
			
			// send planeID 
			WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);  
			WifiInfo wi=wm.getConnectionInfo();
			int intIPAddress= wi.getIpAddress();
			// getIpAddress holds the device's address with the first field in the lowest byte. The
			// last field becomes the plane ID. A field above 127, such as 200, is stored in the
			// signed byte as -56 but keeps the same bit pattern.
			String[] strIPs = intToIp(intIPAddress).split("\\.");
			int planeID = Integer.valueOf(strIPs[3]);
			targetData[1] = (byte)planeID;
			
			while(isClientRun) {
				try {
					// Sleeping 5 ms between checks gives the loop a step of about 5 ms, while the
					// check below allows a write only after more than 100 ms. Because lastSendTime
					// starts at 0, the first frame goes out on the first pass.
					DataThread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				long curTime = SystemClock.elapsedRealtime();
				
				if (curTime - lastSendTime > sendInterval) {
					lastSendTime = curTime;
					
					if(out != null) {
						try {
							out.write(targetData);
							out.flush();
						} catch (Exception e) {
							// A failed write is reported as message 0. The control screen's
							// handler then calls offLink, which clears isClientRun and ends this
							// loop. Until that happens, writes are retried on each interval.
							PlaneControlActivity.controlHandler.sendEmptyMessage(0);
						}
					} else {
						// out is null only after the streams have been closed, so this stops the
						// loop.
						this.offLink();
					}
				}
			}
		} else if (this.useConnection) {
			if (this.reConnection) {
				PlaneControlActivity.controlHandler.sendEmptyMessage(CONNECTION_FAIL);
			} else {
				StartActivity.startHandler.sendEmptyMessage(CONNECTION_FAIL);
			}
		}
	}
	
	/**
	 * connect to tcpServer
	 * @param ip	: server IP address
	 * @param server_port : server port
	 * @return true: successful
	 * 			false: fail
	 */
	private boolean connectTCPClient(String ip, int server_port) {
		// If a socket already exists, this returns false without connecting. The Socket
		// constructor blocks until it connects or throws, and any exception, such as an unknown
		// host or a refused connection, yields false.
		if (this.tcpSocket == null) {
			try {
				InetAddress serverAddr = InetAddress.getByName(ip);
				tcpSocket = new Socket(serverAddr, server_port);
				this.out = new BufferedOutputStream(tcpSocket.getOutputStream());
				in = new BufferedInputStream(tcpSocket.getInputStream());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Clearing both instances lets makeDetectConnection and makeDataThread create fresh threads on
	 * the next reconnect. If close throws, that field keeps its old value.
	 */
	public void offLink() {
		if(DetectConnection.instance != null) {
			DetectConnection.instance = null;
		}
		DataThread.instance = null;
		isClientRun = false;
		
		if (out != null) {
			try {
				out.close();
				out = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (in != null) {
			try {
				in.close();
				in = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(this.tcpSocket != null) {
			try {
				this.tcpSocket.close();
				this.tcpSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private String intToIp(int i) {
	       // The lowest byte becomes the first field. For example, an int whose bytes from high to
	       // low are 0x04, 0x03, 0x02, 0x01 yields the fields 1, 2, 3, 4 in that order.
	       return (i & 0xFF ) + "." +      
	     ((i >> 8 ) & 0xFF) + "." +      
	     ((i >> 16 ) & 0xFF) + "." +      
	      (i >> 24 & 0xFF) ;
	     }

	public Socket getTcpSocket() {
		return tcpSocket;
	}

	public boolean isRun() {
		return isClientRun;
	}
	
	int debugLevel = 0;
	final int LEVEL_NONE = 0;
	final int LEVEL_LOW = 1;
	final int LEVEL_HIGHT = 5;
}
