package com.obmenia.mhtpad;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A loopback relay between the app and the POS stand-in. It passes what the server sends on in
 * pieces of at most 101 bytes, a little apart, as a network delivers a long frame: an odd size, so
 * a piece may end inside a two-byte character.
 */
public class Relay {
	private final ServerSocket listen = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

	public Relay(int serverPort) throws IOException {
		Thread accept = new Thread(() -> {
			while (!listen.isClosed()) {
				try {
					Socket app = listen.accept();
					try {
						Socket server = new Socket(InetAddress.getLoopbackAddress(), serverPort);
						pass(app, server, 65536);
						pass(server, app, 101);
					} catch (IOException e) {
						// no server: the app sees its link closed
						app.close();
					}
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return listen.getLocalPort();
	}

	/** Copies from one socket to the other until either side closes, then closes both. */
	private static void pass(Socket from, Socket to, int piece) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[piece];
			try (Socket in = from; Socket out = to) {
				InputStream input = in.getInputStream();
				OutputStream output = out.getOutputStream();
				int n;
				while ((n = input.read(buf)) != -1) {
					output.write(buf, 0, n);
					output.flush();
					Thread.sleep(3);
				}
			} catch (IOException | InterruptedException e) {
				// one side closed
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
