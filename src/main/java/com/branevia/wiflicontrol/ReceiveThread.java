package com.branevia.wiflicontrol;

public class ReceiveThread extends Thread{
	public static boolean isRecevie;
	public static byte[] receiveData;
	public ReceiveThread() {
		// Static state is reset per thread, so after a reconnection the first frame again sets HP
		// and power.
		isRecevie = false;
		receiveData = new byte[9]; 
		// Indices 2 to 4 default to 100 until real data arrives.
		receiveData[2] = 100;  // hp 
		receiveData[3] = 100;
		receiveData[4] = 100;
	}
	
	public void run() {
		boolean isFirstReceive = true;
		while(DataThread.isClientRun) {  
			if(DataThread.in != null) {
				try {					
					// A short read is continued until the frame is whole; the end of the stream
					// ends the thread.
					int count = 0;
					while (count < receiveData.length) {
						int length = DataThread.in.read(receiveData, count, receiveData.length - count);
						if (length < 0) return;
						count += length;
					}
					isRecevie = true;
					// initialize values from the first received data 
					if(isFirstReceive && ControlLayer.instance != null) {
						ControlLayer.instance.setCurrentHP(receiveData[2]);
						ControlLayer.instance.initPowerValue();
						isFirstReceive = false;
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
