/*
 * Adds per-option state to TelnetProtocol's parser, in four 256-entry tables indexed by the option
 * byte masked to 0..255. handleNegotiation picks each reply to DO, DONT, WILL or WONT from these
 * tables, queues it with sendCommand and, when a state changes, tells every registered
 * TelnetOption. Sub-negotiations are offered to the handlers in the order they were added.
 */
package com.evnelor.telnet;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * Telnet protocol which keeps per-option negotiation state and passes
 * negotiations and sub-negotiations to its option handlers.
 *
 */
public class TelnetNegotiator extends TelnetProtocol {

	protected final int optionCount = 255+1;

	protected boolean[] remoteEnabled = new boolean[optionCount];
	protected boolean[] localEnabled = new boolean[optionCount];

	protected boolean[] localAllowed = new boolean[optionCount];
	protected boolean[] remoteAllowed = new boolean[optionCount];

	List<TelnetOption> handlers = new ArrayList<TelnetOption>();

	public TelnetNegotiator(SocketStream peer) {
		super(peer);
		this.setDefaultOptions();
	}

	/**
	 * With these defaults a peer's WILL for option 0, 1 or 3 is answered DO, and its DO for option
	 * 0 is answered WILL; other requests are refused.
	 */
	protected void setDefaultOptions() {
		setLocalEnabled((byte) 1, true); // ECHO
		setLocalEnabled((byte) 3, true); // SUPPRESS-GO-AHEAD
			
		setRemoteAllowed((byte) 0, true); // TRANSMIT-BINARY
		setLocalEnabled((byte) 0, true); // TRANSMIT-BINARY
	}

	public boolean getLocalEnabled(byte option) {
		return localEnabled[option & 0xFF];
	}
	
	public void setLocalEnabled(byte option, boolean value) {
		localEnabled[option & 0xFF] = value;
	}

	public boolean getRemoteEnabled(byte option) {
		return remoteEnabled[option & 0xFF];
	}
	
	
	protected void setRemoteEnabled(byte option,boolean value)
	{
		remoteEnabled[option & 0xFF] = value;
	}

	public boolean getRemoteAllowed(byte option) {
		return remoteAllowed[option & 0xFF];
	}
	
	public void setRemoteAllowed(byte option, boolean value) {
		this.remoteAllowed[option & 0xFF] =value;
	}
	
	public boolean getLocalAllowed(byte option) {
		return localAllowed[option & 0xFF];
	}
	
	protected void setLocalAllowed(byte option, boolean value) {
		this.localAllowed[option & 0xFF] =value;	
	}

	@Override
	protected void handleNegotiation(byte command, byte option) {
		Assert.assertTrue("Our base passed an invalid Negotiation Command: " + command, TelnetProtocol.isNegotiationCommand(command));

		boolean negotiationAbility;
		boolean negotiatedState;
		byte confirmEnable;
		byte confirmDisable;
		boolean local;
		
		// DO/DONT read ability from remoteAllowed and state from localAllowed; WILL/WONT read
		// ability from localEnabled and state from remoteEnabled.
		if (command != WILL && command != WONT)
		{
			// DO/DONT: the peer asks us to enable or disable an option
			negotiationAbility = getRemoteAllowed(option);
			negotiatedState = getLocalAllowed(option);
			local = true;
			confirmEnable = WILL;
			confirmDisable = WONT;
		}
		else
		{
			// WILL/WONT: the peer announces enabling or disabling an option
			negotiationAbility = getLocalEnabled(option);
			negotiatedState = getRemoteEnabled(option);
			local = false;
			confirmEnable = DO;
			confirmDisable = DONT;
		}
		
		boolean nextState;
		
		// A state may be on only while its ability is on; clearing an ability after enabling fails
		// this assertion on the next command for that option.
		Assert.assertTrue( "State=Enabled but Abilty=False!!", !negotiatedState || negotiationAbility);
		
		switch (command) {
		case WILL:
		case DO:	
			nextState = negotiationAbility;
			this.onNegotiation(local, option, nextState, negotiatedState,command);
			// Example: WILL 1 with the defaults has ability true and state false, so DO 1 is
			// queued and the state turns on; a repeated WILL 1 sends nothing, and WILL 24 gets
			// DONT 24 with no change.
			if (nextState && !negotiatedState && negotiationAbility) {
				this.sendCommand(confirmEnable, option);
			} else if (!negotiationAbility) {
				Assert.assertTrue("OFF!", !nextState);
				this.sendCommand(confirmDisable,option);
			}
			break;

		default:
			// WONT/DONT: confirm disabling if currently enabled
			if (negotiatedState) {
				this.sendCommand(confirmDisable,option);
			}
			nextState = false;
			break;
		}
		
		// Handlers hear only real changes, before the table is updated.
		if (nextState != negotiatedState) {
			this.dispatchNegotiation(local,option,nextState,negotiatedState,command);
			if (local) {
				setLocalAllowed(option, nextState);
			} else {
				setRemoteEnabled(option, nextState);
			}
		}

	}

	protected void onNegotiation(
			boolean local, byte option, boolean newState, boolean oldState, byte command) {
	}

	protected void dispatchNegotiation(boolean local, byte option, boolean newState, boolean oldState, byte command) {
		for (TelnetOption handler : handlers) {
			handler.notifyNegotiation(local, option, newState, oldState, command);
		}
	}

	public void addHandler(TelnetOption handler) {
		// attach comes before onStart because onStart may use getNegotiator, as StatusOption does.
		handler.attach(this);
		handler.onStart();
		handlers.add(handler);
	}

	@Override
	protected void discardSubnegotiation(
			byte[] subnegotiationBuffer) {

		// Offer the sub-negotiation to each handler until one takes it
		boolean handled = false;
		for (TelnetOption handler : handlers) {
			handled = handler.offerSubnegotiation(subnegotiationBuffer);
			// The first handler that reports handled ends the search; later ones are not offered
			// the bytes.
			if (handled) {
				break;
			}
		}
		if (!handled) {
			logBytes("Discarding SubNegotiation" + (subnegotiationBuffer.length >= 1 ? " (" + String.valueOf(subnegotiationBuffer[0])
					+ ")" : "") + ": ", subnegotiationBuffer, 0,subnegotiationBuffer.length);
		}

	}
	
	
	public TelnetOutputStream getOutputStream()
	{
		// Each call returns a new stream that writes through this negotiator.
		return new TelnetOutputStream(this);
	}
}
