/*
 * Parses a telnet byte stream in place and escapes outgoing data. processInput reads from the
 * SocketStream, runs each byte through a five-state machine, moves data bytes to the front of the
 * caller's range and returns their count. Negotiation commands go to handleNegotiation, whose
 * replies sendCommand queues in optionBuffer for processInput to send once per call;
 * sub-negotiations and other commands go to overridable discard hooks. Parser state lives in
 * fields, so a sequence split across two reads continues on the next call.
 */
package com.evnelor.telnet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.evnelor.log.MiscUtils;

import junit.framework.Assert;

/**
 * Provides Telnet-Protocol support include:
 * <ul>
 * <li>double IAC escaping for writes</li>
 * <li>command/negotiation and sub-negotiation discarding for reads</li>
 * <li>empty DO/DONT/WILL/WONT answering(i.e. refusing)</li>
 * </ul>
 * For real functionality, the <code>handleNegotiation</code> method should be
 * overridden.
 *
 */
public class TelnetProtocol {
	/**
	 * These are signed Java bytes, IAC being -1, so input bytes are compared with these constants
	 * rather than int literals.
	 */
	static final byte SE = (byte) 0xF0;
	static final byte SB = (byte) 0xFA;
	static final byte WILL = (byte) 0xFB;
	static final byte WONT = (byte) 0xFC;
	static final byte DO = (byte) 0xFD;
	static final byte DONT = (byte) 0xFE;
	static final byte IAC = (byte) 0xFF;

	/**
	 * Starts at 0, which is cmdStart.
	 */
	byte state;
	static final byte cmdStart = 0;
	static final byte cmdIac = 1;
	static final byte cmdOption = 2;
	static final byte cmdSubNeg = 3;
	static final byte cmdSubNegIac = 4;

	/**
	 * The pending negotiation command, waiting for its option byte.
	 */
	byte command;

	List<Byte> subnegotiationBuffer;
	boolean ready = true;

	final SocketStream peer;

	/**
	 * With no IAC in the range the bytes go out unchanged; otherwise every IAC is doubled, so 41
	 * FF 42 is sent as 41 FF FF 42.
	 */
	public void write(byte[] buffer, int start, int length) throws IOException {
		int iacIndex = indexOfByte(buffer, IAC, start,length);
		if(-1==iacIndex) 
		{
			peer.write(buffer, start, length);
			return;
		}
		else {
			byte[] doubled = escapeIac(buffer, start, length);
			peer.write(doubled, 0, doubled.length);
		
		}
	}

	private static byte[] escapeIac(byte[] buffer, int start, int length) {

		int iacIndex = indexOfByte(buffer, IAC, start,length);

		if (-1==iacIndex) {
			// A subrange is copied so the result holds exactly the requested bytes.
			if(start!=0 || length!=buffer.length) {
				byte[] copy = new byte[length];
				System.arraycopy(buffer, start, copy, 0, length);
				return copy;
			}

            // return any unescaped byte array
			return buffer;
		}
		else 
		{
			List<Byte> list = new ArrayList<Byte>(length+100);
			int extra = 0;
			for (int i = 0; i < length; i++) {
				byte b = buffer[start+i];
				if (b == IAC) {
					list.add(IAC);
					extra++;
				}
				list.add(b);
			}
			byte[] result = MiscUtils.toByteArray(list);
			if (result.length != (length + extra)) {
				Assert.assertEquals(result.length, length + extra);
			}
			return result;
		}
	}

	/**
	 * Returns the absolute index in buffer, not the offset from start; value is compared after the
	 * byte widens to int, so callers pass a byte constant such as IAC.
	 */
	static int indexOfByte(byte[] buffer, int value, int start, int length) {
		int result = -1;

		for (int i = 0; i < length; i++) {
			if (buffer[i+start] == value) {
				result = i+start;
				break;
			}
		}

		return result;
	}

	protected void sendBytes(byte[] buffer, int start, int length) throws IOException {
		logBytes("Sending answers: ", buffer, start, length);
		this.peer.write(buffer,start,length);
	}

	byte[] optionBuffer;
	int optionLength;
	boolean readFailed;

	public int processInput(byte[] input, int start, int maxLength) {
		try {
			if (readFailed) {
				throw new Exception("A previous read failed due to NotImplementedException.");
			}
			// Replies queued during this call start from an empty queue.
			optionLength = 0;

			int read = this.peer.read(input, start, maxLength);

			int copied = 0;
			int i = 0;
			// When read is -1 at end of stream the loop is skipped and -1 is returned.
			while (i < read) {
				byte b = input[i+start];

				boolean passThrough;
				if (state == cmdStart) {
					if (b == IAC) {
						passThrough = false;
						state = cmdIac;
					} else {
						// Pass-Through- a normal byte into the input buffer
						passThrough = true;
					}
				} else if (state == cmdIac) {
					if (isNegotiationCommand(b)) {
						// Negotiation command: wait for its option byte
						passThrough = false;
						state = cmdOption;
						command = b;
					} else if (b == IAC) {
						// Escaped IAC needs passing through
						state = cmdStart;
						passThrough = true;
					} else if (b == SB) {
						// Sub-negotiation: collect bytes until IAC SE
						state = cmdSubNeg;
						subnegotiationBuffer = new ArrayList<Byte>();
						passThrough = false;
					} else {
						// Any other byte after IAC is a lone two-byte command and is discarded.
						state = cmdStart;
						receiveCommand(b);
						passThrough = false;
					}
				} else if (state == cmdOption) {
					passThrough = false;
					state = cmdStart;
					handleCommand(command, b);
				} else if (state == cmdSubNeg) {
					passThrough = false;
					if (b == IAC) {
						state = cmdSubNegIac;
					} else {
						subnegotiationBuffer.add(b);
					}
				} else {
					// cmdSubNegIac is the only state left: an IAC has been seen inside a
					// sub-negotiation.
					Assert.assertEquals("Illegal state! (" + state + ")", state,
							cmdSubNegIac);
					if (b == SE) {
						// Dispatch this CommandSequence
						passThrough = false;
						state = cmdStart;
						receiveSubnegotiation(MiscUtils.toByteArray(subnegotiationBuffer));
						subnegotiationBuffer = null;
					} else if (b == IAC) {
						// double-IAC
						passThrough = false;
						state = cmdSubNeg;
						// A doubled IAC inside a sub-negotiation is stored once, as data.
						subnegotiationBuffer.add(b);
					} else {
						// failRead sets readFailed, so every later processInput throws at once.
						throw failRead("IAC in SubNegotiation content but not for SE nor 255 (is 0x"
								+ String.format("%02X", b) + ".");
					}
				}

				// Move pass-through bytes over the consumed command bytes
				if (passThrough) {
					// copied counts the command bytes consumed so far, and each data byte moves
					// left by that count: 41 FF FB 01 42 becomes 41 42 and the result is 5 - 3 =
					// 2.
					if (copied != 0) {
						input[i+start - copied] = input[i+start];
					}
				} else {
					copied++;
				}
				i++;
			}

			// Send queued Responses before maybe reading again:
			if (optionLength != 0) {
				// Replies go out before any further read, so they are not held while this call
				// waits on the socket again.
				sendBytes(this.optionBuffer,0,optionLength);
			}

			int result = read - copied;
			if (result == 0 && read != 0) {
				// All bytes were commands: read again so that the caller gets data.
				return this.processInput(input, start, maxLength);
			}
			return result;
		} catch (Throwable thrown) {
			// Rethrows checked exceptions from the socket read unchanged without declaring them.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Rethrows the given throwable, also a checked one, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	@SuppressWarnings("serial")
	protected Exception failRead(String message) {
		readFailed = true;
		return new UnsupportedOperationException(message);
	}

	/**
	 * Responds to the peer with 'DONT/DO' or 'WONT/WILL' commands, dependent on
	 * the commands.
	 */
	protected void handleCommand(byte command, byte option) {
		logFormat("Received command: IAC '%1$02X' '%3$02X' (FF-%2$02X-%4$02X})", command,
				command, option, option);
		this.handleNegotiation(command, option);
	}

	/**
	 * Default refusals: DO gets WONT, WILL gets DONT, and DONT or WONT get no reply.
	 */
	protected void handleNegotiation(byte command, byte option) {
		switch (command) {
		case DO:
			sendCommand(WONT, option);
			break;

		case DONT:
			break;

		case WILL:
			sendCommand(DONT, option);
			break;

		default:
			Assert.assertEquals("More than four command types?!?", command, WONT);
		}
	}

	protected void sendCommand(byte reply, byte option) {
		// Replies are only queued here; processInput sends them after the current batch.
		ensureCapacity(3);
		this.optionBuffer[optionLength+0] = IAC;
		this.optionBuffer[optionLength+1] = reply;
		this.optionBuffer[optionLength+2] = option;
		logFormat("Responding '%1$02X' '%2$02X' (0x%3$02X)", reply, option, option);
		optionLength += 3;
	}

	private void ensureCapacity(int addingLength) {
		// The 1024-byte buffer is created on first use, and the check rejects reaching its length,
		// so one call queues at most 341 replies, or 1023 bytes.
		if (this.optionBuffer == null) {
			this.optionBuffer = new byte[1024];
		}
		if ((optionLength + addingLength) >= this.optionBuffer.length) {
			throw new UnsupportedOperationException("Too Big Options send.");
		}
	}


	private void receiveCommand(byte command) {
		logFormat("Received Command: 0x%1$02X = %1$02X", command);
		this.discardCommand(command);
	}

	protected void discardCommand(byte command) {
		logFormat("Discarding Command: 0x%1$02X = %1$02X", command);
	}

	private void receiveSubnegotiation(byte[] subnegotiationBuffer) {
		logBytes("Received SubNegotiation: ", subnegotiationBuffer, 0, subnegotiationBuffer.length);
		this.discardSubnegotiation(subnegotiationBuffer);
	}

	protected void discardSubnegotiation(byte[] subnegotiationBuffer) {

		logBytes("Discarding SubNegotiation" + (subnegotiationBuffer.length >= 1 ? " (" + String.valueOf(subnegotiationBuffer[0]) + ")" : null) + ": ", subnegotiationBuffer, 0, subnegotiationBuffer.length)
		;
	}

	protected static boolean isNegotiationCommand(byte value) {
		return value == WILL || value == WONT || value == DO || value == DONT;
	}

	/**
	 * These logging hooks do nothing here; subclasses may override them.
	 */
	protected void log(String message) {
	}

	protected void logFormat(String format, Object... args) {
	}

	protected void logBytes(String prefix, byte[] buffer, int start, int length) {
	}

	public TelnetProtocol(SocketStream peer) {
		if (peer == null) {
			throw new IllegalArgumentException("peer");
		}
		this.peer = peer;
	}

	static <T> String joinWithComma(List<T> list) {
		StringBuilder builder = new StringBuilder();
		String seperator = ", ";
		for (T obj : list) {
			builder.append(obj);
			builder.append(seperator);
		}
		// Drops the trailing separator: [1, 2] gives "1, 2, " and then "1, 2", and an empty list
		// gives an empty string.
		if (builder.length() > seperator.length()) {
			builder.setLength(builder.length() - seperator.length());
		}
		return builder.toString();
	}
}
