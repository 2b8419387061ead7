/*
 * Keeps modes from -1 to 3 unchanged and turns any other value into 0; for example, 7 becomes 0.
 */
package com.evnelor.mochat.core;

public class ModeValidator
{
	public static int clampMode(int mode)
	{
		if(mode < -1 ||
			mode > 3)
			mode = 0;
		return mode;
	}
}
