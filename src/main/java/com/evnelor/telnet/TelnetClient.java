/*
 * Opens a telnet connection as a ClientConnection: open connects a socket, wraps it in a
 * SocketStream and a TelnetNegotiator, and registers a StatusOption handler. Reads pass through
 * the negotiator, which strips telnet commands and queues replies to them; writes go through its
 * output stream, which doubles IAC bytes. disconnect calls the base, then closes the socket and
 * the stream.
 */
package com.evnelor.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.evnelor.log.Logger;

public class TelnetClient extends ClientConnection {

	TelnetNegotiator negotiator;
	StatusOption statusOption;

	@Override
	public OutputStream getOutputStream() {
		return negotiator.getOutputStream();
	}

	@Override
	public InputStream getInputStream() {
		// Always null; input is read through read().
		return null;
	}

	SocketConnection connection;
	SocketStream peer;

	@Override
	public void open(String host, int port) {
		super.open(host, port);
		// A failed connect throws from SocketConnection, so open ends there.
		connection = new SocketConnection(host, port);
		peer = connection.getPeer();
		this.negotiator = new TelnetNegotiator(peer);
		this.statusOption = new StatusOption();
		this.negotiator.addHandler(statusOption);
	}

	@Override
	public int read(byte[] buffer, int start, int count) throws IOException {
		int read = 0;

		try {
			// Returns only data bytes; any failure is logged and rethrown as IOException.
			read = negotiator.processInput(buffer, start, count);

		} catch (Exception e) {
			Logger.error(toString(), e.getMessage(), e);
			throw new IOException(e);

		}

		return read;
	}

	@Override
	public void disconnect() {
		super.disconnect();

		if (connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (IOException e) {
				Logger.error(toString(), e.getMessage(), e);
			}
		}

		if (this.peer != null) {
			this.peer.close();
			this.peer = null;
		}
	}

}
