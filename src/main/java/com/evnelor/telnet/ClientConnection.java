package com.evnelor.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A terminal connection to a BBS: telnet or SSH. Text goes out in MS950.
 */
public abstract class ClientConnection {

    public static final String CHARSET = "MS950";

    protected String host;
    protected int port;
    protected boolean connected;

    public static ClientConnection create(boolean secure) {
        return secure ? new SshTerminal() : new TelnetClient();
    }

    /**
     * Remembers the address. Subclasses connect after calling this; a failure to connect is not
     * a checked exception here (the callers catch none).
     */
    public void open(String host, int port) {
        this.host = host;
        this.port = port;
        connected = true;
    }

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    /**
     * Returns the number of bytes read, 0 at the end of the stream.
     */
    public int read(byte[] buffer, int start, int count) throws IOException {
        int read = getInputStream().read(buffer, start, count);
        return read < 0 ? 0 : read;
    }

    public void write(String text) throws IOException {
        getOutputStream().write(text.getBytes(CHARSET));
    }

    public void flush() throws IOException {
        getOutputStream().flush();
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
