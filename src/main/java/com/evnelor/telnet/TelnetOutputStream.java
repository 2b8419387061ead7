/*
 * Adapts TelnetNegotiator.write to OutputStream, so bytes written here reach the peer with IAC
 * doubled; a single byte is sent as a one-byte array.
 */
package com.evnelor.telnet;

import java.io.IOException;
import java.io.OutputStream;

public class TelnetOutputStream extends OutputStream {

	public TelnetOutputStream(TelnetNegotiator telnetNegotiator) {
		this.negotiator = telnetNegotiator;
	}
	TelnetNegotiator negotiator;
	
	@Override
	public void write(int oneByte) throws IOException {
		this.negotiator.write(new byte[]{(byte)oneByte},0,1);
	}
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		this.negotiator.write(buffer, offset, count);
	}

}
