/*
 * Matches regular expressions against the latest PttClient screen text. setChannel installs a
 * BufferListener, so each screen update replaces the buffer and retries every pending request.
 * expectAsyncWithTimeout answers through a callback on a match or a timeout; expectAndWait blocks
 * on a shared latch until a match, a timeout or cancelAll. Requests are keyed by pattern, so a new
 * request replaces an older one for the same pattern. A match cuts the matched text and everything
 * before it from the buffer.
 */
package com.evnelor.telnet;

import android.util.Log;

import com.evnelor.log.Holder;
import com.evnelor.log.ResettableLatch;
import com.evnelor.log.Stopwatch;
import com.evnelor.ptt.client.PageTitle;
import com.evnelor.ptt.client.PttClient;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 1. DO NOT CALL Expect call in Event, they will halt!
 * 2. We do not start a thread in any form!
 * 
 */
public class ExpectEngine {

	/** Matches ANSI color (SGR) escape sequences. */
	public static String ansiColorRegex = "\\x1B\\[(?>(?>(?>\\d+;)*\\d+)?)m";
	/** Matches whitespace followed by backspaces. */
	public static String spaceBackspaceRegex = "(?>\\s+)(?>\\x08+)";

	private PttClient channel;
	private int bufferBase;
	public boolean debug = false;

	public void setChannel(PttClient ch) {
		this.channel = ch;
		this.channel.screenListener = new BufferListener(this);
	}

	public ExpectEngine(PttClient channel) {
		setChannel(channel);
	}

	private StringBuilder buffer = new StringBuilder();
	private ResettableLatch waitEvent = new ResettableLatch(false);
	private String waitingFor = null;
	private ConcurrentHashMap<String, ExpectRequest> requests = new ConcurrentHashMap<String, ExpectRequest>();
	private Object lock = new Object();

	public ExpectRequest[] getRequests() {
		return requests.values().toArray(new ExpectRequest[0]);
	}

	public int getRequestCount() {
		return requests.size();
	}

	public void setBuffer(String text) {
		buffer.setLength(0);
		buffer.append(text);
		bufferBase = 0;
	}

	public int bufferLimit = 4096;

	/**
	 * Holding this monitor keeps the replacement from interleaving with tryMatch, which is
	 * synchronized on the same object; bufferBase restarts at 0 for each new screen.
	 */
	void onBufferUpdated(Object source, PageTitle screen) {
		synchronized (this) {
			buffer.setLength(0);
			buffer.append(screen.getText());

			bufferBase = 0;
		}
		logDebug("Buffer updated: " + buffer.toString());
		if (requests.size() > 0) {
			synchronized (lock) {
				for (ExpectRequest req : requests.values()) {
					if (req != null) {
						this.currentRequest = req;
						this.matching = true;
						tryMatch(req);
						this.matching = false;
					}
				}
			}
		}

	}

	boolean closed;

	/**
	 * Wakes any blocked expectAndWait, then calls each registered callback once and empties the
	 * map; an exception from a callback ends the loop before the clear.
	 */
	public void cancelAll() {
		closed = true;
		waitEvent.signal();
		try {
			for (ExpectRequest req : requests.values()) {
				if (req.callback != null) {
					req.callback.onMessage(req);
				}
			}

			requests.clear();
		} catch (Exception e) {
			// ignored
		}
	}

	boolean matching;
	ExpectRequest currentRequest;

	synchronized private boolean tryMatch(ExpectRequest req) {
		if (req.pattern == null) {
			return false;
		}

		// ConcurrentHashMap.contains checks values, so this asks whether this exact request is
		// still registered, not just its pattern.
		if (!requests.contains(req)) {
			return false;
		}

		if (req.compiled == null) {
			// MULTILINE lets ^ and $ match at each line of the screen; the compiled pattern is
			// cached on the request.
			int flags = Pattern.MULTILINE;
			req.compiled = Pattern.compile(req.pattern, flags);
		}

		String strContent = buffer.toString();
		Holder<Matcher> matcherHolder = new Holder<Matcher>();
		int matchPosition = matchPattern(req.compiled, strContent, matcherHolder);
		Matcher matched = matcherHolder.value;

		req.matchPosition = -1;
		if (matchPosition != -1) {
			logDebug("Match pattern: " + req.pattern);

			// Position since the last screen update: with bufferBase 7 and a match at 3 in the cut
			// buffer, this is 10.
			req.matchPosition = bufferBase + matchPosition;

			// Later tries search only text after the match: buffer "abcdef" with "cd" matched
			// leaves "ef".
			if (matched.end() < buffer.length()) {
				buffer.delete(0, matched.end());
			} else {
				buffer.setLength(0);
			}
			logDebug("Current buffer: " + buffer.toString());

			req.setMatched(true);
			req.matcher = matched;
			requests.remove(req.pattern);

			// Async requests set waitForEvent, so only a blocking expectAndWait request releases
			// the shared latch.
			if (!req.waitForEvent) {
				logDebug("Release wait event: " + req.pattern);
				waitEvent.signal();
			}

			if (req.callback != null) {
				req.callback.onMessage(req);
			}

			// For example, with base 0 and match "ab" at 5, the base becomes 0 + 5 + 2 = 7.
			bufferBase = bufferBase + matchPosition + matched.group().length();
		} else {
			logDebug("Match pattern failed: " + req.pattern);

			req.setMatched(false);
			// expectAndWait requests have no timer, so they never time out here; their limit is
			// the latch wait.
			if (req.timer != null) {
				// The timeout is checked only when a match attempt fails. The request is removed
				// before its callback fires.
				if (req.timer.getElapsedMillis() >= req.timeoutMillis) {
					req.timer.stop();
					requests.remove(req.pattern, req);
					if (req.callback != null) {
						req.callback.onMessage(req);
					}
				}
			}
		}

		return req.getMatched();
	}

	public void removeRequest(String value) {
		synchronized (lock) {
			requests.remove(value);
		}
	}

	public void expectAsync(String pattern, MessageListener callback) {
		expectAsyncWithTimeout(pattern, callback, 15000);
	}
	
	public void expectAsyncWithTimeout(String pattern, MessageListener callback, int timeout) {
		closed = false;
		ExpectRequest req = new ExpectRequest(this);
		req.pattern = pattern;
		req.callback = callback;
		req.waitForEvent = true;
		req.timeoutMillis=timeout;
		req.timer = Stopwatch.startNew();
		requests.put(req.pattern, req);
		tryMatch(req);
	}

	/**
	 * Expect a pattern, will block until match a pattern or timeout
	 */
	public ExpectRequest expectAndWait(String pattern,int timeout) {
		closed = false;
		ExpectRequest req = new ExpectRequest(this );
		req.pattern = pattern;
		synchronized (lock) {
			// Reset before registering and trying, under lock, so a signal from an earlier match
			// cannot release this wait and no screen update can match in between.
			waitEvent.reset();
			requests.put(req.pattern, req);
			if (tryMatch(req)) {
				requests.remove(req.pattern);
				req.setMatched(true);
				return req;
			}
		}

		if (!closed) {
			waitingFor = pattern;

			req.setMatched(waitEvent.await(timeout));

			// waitingFor differs only if another expectAndWait replaced it meanwhile, so this wait
			// counts as cancelled.
			if (!pattern.equals(waitingFor)) {
				req.setMatched(false);// cancelled
			}

			waitingFor = null;
		}

		if (closed) {
			req.setMatched(false);
		}
		synchronized (lock) {
			requests.remove(req.pattern);
		}

		return req;
	}

	/**
	 * Returns the first match start or -1, leaving the Matcher, or null, in the holder.
	 */
	private int matchPattern(Pattern regex, String content, Holder<Matcher> h) {
		int position = -1;

		Matcher m = regex.matcher(content);
		if (m.find()) {
			position = m.start();
			h.value = m;
		} else {
			h.value = null;
		}

		return position;

	}

	private void logDebug(String message) {
		if (debug) {
			Log.d(toString(), message);
		}
	}
}
