/*
 * Acts as a watchdog while the link runs: it checks whether the server address answers isReachable
 * within 3.5 s, and when it does not, it posts message 0 to the control screen's handler.
 * makeDetectConnection returns a new thread only when no instance exists, and null otherwise.
 */
package com.branevia.wiflicontrol;

import android.os.Handler;

import java.net.InetAddress;

public class DetectConnection extends Thread{
	public static DetectConnection instance;

	private DetectConnection() {
	}
	
	public static DetectConnection makeDetectConnection() {
		if(instance == null) {
			instance = new DetectConnection();
			return instance;
		}
		return null;
	}
	
	@Override
	public void run() {
		InetAddress pingtargetAddress = null;
		try {
			pingtargetAddress = InetAddress.getByName(DataThread.instance.connectionIP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		boolean isPing = false;
		while(DataThread.isClientRun) {
			try {
				isPing = pingtargetAddress.isReachable(3500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This is checked again because the probe can take up to 3.5 s. A link closed during
			// that time then neither reports a failure nor sleeps again.
			if (DataThread.isClientRun) {
				if(!isPing) {
					Handler handler = PlaneControlActivity.controlHandler;
					if(handler != null) {
						handler.sendEmptyMessage(0);
					}
				}
				
				try {
					Thread.sleep(2500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
