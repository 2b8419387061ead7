package com.evnelor.telnet;

import android.os.AsyncTask;

/**
 * The app's name for {@link AsyncTask}.
 */
public abstract class BackgroundTask<P, G, R> extends AsyncTask<P, G, R> {
}
