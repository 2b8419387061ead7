/*
 * Wraps one Socket so that reads never throw. read maps a missing, unconnected or closed socket, a
 * read failure and the end of the stream all to 0, while write still throws IOException and close
 * logs its failure instead of throwing.
 */
package com.evnelor.telnet;

import com.evnelor.log.Logger;

import java.io.IOException;
import java.net.Socket;

/**
 * Reads and writes one socket. A socket that is not connected, closed or failing reads as the
 * end of the stream (0).
 */
public class SocketStream {

    final Socket socket;

    public SocketStream(Socket socket) {
        this.socket = socket;
    }

    public int read(byte[] buffer, int start, int count) {
        if (socket == null || !socket.isConnected() || socket.isClosed())
            return 0;
        try {
            int read = socket.getInputStream().read(buffer, start, count);
            return read < 0 ? 0 : read;
        } catch (IOException e) {
            // A read fails when close is called from another thread, which is expected, so only
            // failures on a socket still open are logged.
            if (!socket.isClosed())
                Logger.error(toString(), e.getMessage(), e);
            return 0;
        }
    }

    public void write(byte[] buffer, int start, int count) throws IOException {
        if (socket == null)
            throw new IOException("Not connected");
        socket.getOutputStream().write(buffer, start, count);
    }

    public void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            Logger.error(toString(), e.getMessage(), e);
        }
    }
}
