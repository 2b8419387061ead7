package com.evnelor.telnet;

/**
 * Provides basic support for processing received commands into actions and vice
 * versa.
 * 
 */
abstract public class TelnetOption {
	protected TelnetOption() {
	}

	protected void onStart() {
	}

	TelnetNegotiator negotiator;

	/**
	 * A handler sets this in onSubnegotiation to claim the buffer. StatusOption leaves it false,
	 * so later handlers are offered the buffer as well.
	 */
	boolean handled;

	/**
	 * addHandler calls this before onStart, so getNegotiator is non-null from onStart onward.
	 */
	void attach(TelnetNegotiator telnetProtocol) {
		this.negotiator = telnetProtocol;
	}

	protected TelnetNegotiator getNegotiator() {
		return this.negotiator;
	}

	/**
	 * Returning true stops the negotiator from offering the buffer to the remaining handlers.
	 */
	boolean offerSubnegotiation(byte[] subnegotiationBuffer) {

		handled = false;
		this.onSubnegotiation(subnegotiationBuffer);

		return this.handled;
	}

	protected void onSubnegotiation(byte[] subnegotiationBuffer) {
	}

	/**
	 * 
	 * @param local
	 *            Whether this option-negotiation is for a
	 *            us-supported-Option(self)
	 * @param option
	 *            the Option-Code of the received Command
	 * @param newState
	 *            the new state of the given Option-Code
	 * @param oldState
	 *            the previous state of the given Option-Code
	 * @param commandByte
	 *            the byte which caused the current state for that option-code.
	 */
	void notifyNegotiation(boolean local, byte option, boolean newState, boolean oldState, byte commandByte) {
		this.onNegotiation(local, option, newState, oldState, commandByte);
	}

	protected void onNegotiation(boolean local, byte option, boolean newState, boolean oldState, byte commandByte) {
	}

	/**
	 * Needs attach to have run first, since negotiator is null until then.
	 */
	protected void log(String message) {
		this.negotiator.log(message);
	}

	protected void logFormat(String format, Object... args) {
		this.negotiator.logFormat(format, args);
	}
}
