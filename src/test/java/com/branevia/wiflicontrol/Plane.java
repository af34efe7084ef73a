package com.branevia.wiflicontrol;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** The helicopter's part: a TCP server on 127.0.0.1 that reads the app's frames and sends its own. */
final class Plane implements Closeable {
	final ServerSocket server;
	Socket link;

	Plane(int port) throws IOException {
		server = new ServerSocket();
		// Lets a test bind a port that a probe socket has just released.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		server.setSoTimeout(10000);
	}

	int port() {
		return server.getLocalPort();
	}

	/** Waits for the app to link. */
	Socket accept() throws IOException {
		link = server.accept();
		return link;
	}

	/** The last frame the app sends once the main looper has run on for a send interval. */
	byte[] latestFrame() throws Exception {
		InputStream in = link.getInputStream();
		// Old bytes are dropped, so the frames read follow the test's last action.
		in.skip(in.available());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		long end = System.currentTimeMillis() + 5000;
		// Reads until at least one frame and a multiple of 9 bytes are held, running the looper
		// 110 ms a round so the app's sending goes on.
		while ((got.size() < 9 || got.size() % 9 != 0) && System.currentTimeMillis() < end) {
			AppDriver.idle(110);
			Thread.sleep(20);
			while (in.available() > 0) {
				got.write(in.read());
			}
		}
		byte[] all = got.toByteArray();
		return Arrays.copyOfRange(all, all.length - 9, all.length);
	}

	/** A frame from the plane: byte 2 its HP, byte 4 its battery. */
	void send(int hp, int battery) throws IOException {
		link.getOutputStream().write(new byte[] { (byte) 0xaa, 0, (byte) hp, 100, (byte) battery, 0, 0, 0, (byte) 0xbb });
		link.getOutputStream().flush();
	}

	@Override
	public void close() throws IOException {
		if (link != null) link.close();
		server.close();
	}
}
