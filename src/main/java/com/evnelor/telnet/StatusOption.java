package com.evnelor.telnet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.evnelor.log.MiscUtils;

public class StatusOption extends TelnetOption {

	@Override
	protected void onStart() {
		// addHandler calls attach before onStart, so getNegotiator is already set here.
		super.onStart();
		// 5 is the STATUS option
		getNegotiator().setLocalEnabled((byte) 5, true);
	}

	@Override
	protected void onSubnegotiation(byte[] subnegotiationBuffer) {
		// A buffer shorter than the option byte plus the IS byte is ignored without any log entry.
		if (subnegotiationBuffer.length >= 2) {
			byte subCommand = subnegotiationBuffer[0];
			byte statusByte = subnegotiationBuffer[1];
			if (subCommand == 5) { // STATUS option
				if (statusByte == 0) { // statusByte is the IS byte
					// At least 2 bytes:
					// - 0 	option byte (STATUS)
					// - 1	IS byte
					// - 2N	pairs of two bytes, each a command and an option:
					//  o WILL pairs are the remote side's options
					//  o DO pairs are the local side's options

					List<Byte> myStates = new ArrayList<Byte>();
					List<Byte> yourStates = new ArrayList<Byte>();
					int pos = 2;
					// Only whole pairs are read. An odd trailing byte ends the loop with one byte
					// left, which is logged below.
					while (subnegotiationBuffer.length - pos >= 2) {
						byte commandByte = subnegotiationBuffer[pos + 0];
						byte optionByte = subnegotiationBuffer[pos + 1];
						if (commandByte == TelnetProtocol.WILL) {
							myStates.add(optionByte);
						} else if (commandByte == TelnetProtocol.DO) {
							yourStates.add(optionByte);
						} else {
							log("Unexpected Status first pair byte: " + commandByte + "; second is: " + optionByte);
						}
						pos += 2;
					}
					if (subnegotiationBuffer.length - pos != 0)
						log("Unpaired byte at the end of the Status report.");
					logFormat("Received Status: my/remote: [ {0} ]; yours/local: [ {1} ].",
							TelnetProtocol.joinWithComma(myStates),
							TelnetProtocol.joinWithComma(yourStates));
					// Byte sorts as a signed value, so option 0x80 (-128) comes before 0x01.
					Collections.sort(myStates);
					Collections.sort(yourStates);
					this.onStatusReceived(MiscUtils.toByteArray(myStates),
							MiscUtils.toByteArray(yourStates));
				} else {
					log("Discarding unparsable Status report.");
				}
			}
		}
	}

	/**
	 * Does nothing by default. Both arrays hold option codes that arrived in the report, sorted.
	 */
	protected void onStatusReceived(byte[] remoteEnabled, byte[] localEnabled) {
	}

}
