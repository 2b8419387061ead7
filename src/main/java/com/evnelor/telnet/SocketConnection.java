package com.evnelor.telnet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import com.evnelor.log.Logger;

public class SocketConnection {

	Socket socket = null;

	/*
	 * Default connect timeout to 20 seconds
	 */
	final int connectTimeout = 20000;
	final int bufferSize = 2048;
	
	public SocketConnection(String host, int port) {
		connect(host, port);
	}

	public String connect(String host, int port) {

		try {
			socket = SocketFactory.getDefault().createSocket();
			InetSocketAddress socketAddr = new InetSocketAddress(host, port);
			// Waits at most 20000 ms. A failure is logged and thrown to the caller.
			socket.connect(socketAddr, connectTimeout);
		} catch (IOException e) {
			Logger.error(this.toString(), e.getMessage(), e);
			throw new UncheckedIOException(e);
		}

		// Always an empty string.
		return "";
	}

	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}

	/**
	 * Each call wraps the same socket in a new SocketStream.
	 */
	public SocketStream getPeer() {
		return new SocketStream(socket);
	}
}
