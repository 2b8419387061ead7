/*
 * Holds one wait for ExpectEngine: the pattern and its cached compiled form, callback, timeout and
 * stopwatch, and the result as match flag, matcher and screen position, which stays -1 until a
 * match.
 */
package com.evnelor.telnet;

import com.evnelor.log.Stopwatch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpectRequest {
	public String pattern;
	public Matcher matcher;
	public Pattern compiled;
    final ExpectEngine owner;

	public MessageListener callback;
	public int timeoutMillis;
	public Stopwatch timer;
	private boolean matched;
	
	public boolean waitForEvent;

	public int matchPosition;
	public boolean finished;
	
	public boolean getMatched()
	{
		return this.matched;
	}
	/**
	 * Setting true also stops the timer, so its elapsed time freezes at the match.
	 */
	public void setMatched(boolean value)
	{
		this.matched = value;
		if(this.matched)
		{
			if(timer!=null)
			{
			timer.stop();
			}
		}
	}

    public ExpectRequest(ExpectEngine owner)
    {
    	this.owner=owner;
    	this.waitForEvent = false;
    	this.matchPosition = -1;
    	this.finished = false;
    }
	

}
