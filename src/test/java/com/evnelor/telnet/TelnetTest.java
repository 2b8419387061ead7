package com.evnelor.telnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evnelor.ptt.client.PageTitle;
import com.evnelor.ptt.client.PttClient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the PTT check rests on: telnet negotiation and escaping, MS950 screens, expected prompts. */
@RunWith(RobolectricTestRunner.class)
public class TelnetTest {
    static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
    static final String PROMPT = "guest.+new(?>[^:]+):(?>\\s)";

    ServerSocket server;
    Socket peer;
    TelnetClient client;

    /** A telnet client connected to a server socket in this JVM; peer is the server's end. */
    @Before
    public void connect() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client = (TelnetClient) ClientConnection.create(false);
        client.open(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
        peer = server.accept();
        peer.setSoTimeout(5000);
    }

    @After
    public void close() throws Exception {
        client.disconnect();
        peer.close();
        server.close();
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void answersNegotiationAndKeepsOnlyData() throws Exception {
        peer.getOutputStream().write(bytes('a', IAC, WILL, 1, IAC, WILL, 3, IAC, DO, 0, IAC, DO, 24,
                IAC, WILL, 99, 'b', IAC, IAC, IAC, SB, 24, 1, IAC, SE, 'c',
                IAC, WILL, 1, IAC, DONT, 0, IAC, WONT, 7, IAC, DONT, 1, 'd'));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        while (data.size() < 5) {
            int read = client.read2(buffer, 0, buffer.length);
            assertTrue("closed early", read > 0);
            data.write(buffer, 0, read);
        }
        assertArrayEquals(bytes('a', 'b', IAC, 'c', 'd'), data.toByteArray());

        // Echo and go-ahead suppression accepted from the server, binary offered back, terminal
        // type and unknown options refused, a repeated offer not answered again, and a switch-off
        // of what was on confirmed (a DONT for something never on gets nothing).
        byte[] answers = new byte[18];
        new DataInputStream(peer.getInputStream()).readFully(answers);
        assertArrayEquals(bytes(IAC, DO, 1, IAC, DO, 3, IAC, WILL, 0, IAC, WONT, 24, IAC, DONT, 99,
                IAC, WONT, 0), answers);
        peer.setSoTimeout(300);
        try {
            assertEquals("nothing more", -1, peer.getInputStream().read());
        } catch (java.net.SocketTimeoutException expected) {
        }
    }

    @Test
    public void sendsMs950AndDoublesIac() throws Exception {
        client.write2("pttuser 密碼\r\n");
        client.getOutputStream().write(bytes(1, IAC, 2));
        client.flush2();
        byte[] sent = new byte[18];
        new DataInputStream(peer.getInputStream()).readFully(sent);
        assertArrayEquals(bytes('p', 't', 't', 'u', 's', 'e', 'r', ' ', 0xB1, 0x4B, 0xBD, 0x58, '\r', '\n',
                1, IAC, IAC, 2), sent);
    }

    @Test
    public void decodesBig5ScreenAcrossReads() throws Exception {
        TerminalBuffer screen = new TerminalBuffer(true);
        byte[] title = "【主功能表】".getBytes("MS950");
        byte[] first = ("\033[H\033[2J\033[1;37;44m").getBytes("MS950");
        // A read may end inside a double-byte character or an escape.
        for (byte[] read : new byte[][] { concat(first, Arrays.copyOf(title, 5)),
                concat(Arrays.copyOfRange(title, 5, title.length), "\033[m\033[2;".getBytes("MS950")),
                "3Hok 離開，再見".getBytes("MS950") }) {
            screen.feed(read, 0, read.length);
            screen.getText();   // as the receive loop does after each read
        }
        String[] rows = screen.getText().split("\n", -1);
        assertEquals("【主功能表】", rows[0].trim());
        assertEquals("  ok 離開，再見", rows[1].replaceAll(" +$", ""));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    @Test
    public void expectsPromptsOnScreenUpdates() throws Exception {
        PttClient ptt = new PttClient();
        final ExpectEngine engine = new ExpectEngine(ptt);
        String login = "【 BBS 】\n請輸入代號，或以 guest 參觀，或以 new 註冊: \n";
        engine.setBuffer("請輸入您的密碼: ");
        assertFalse(engine.expectAndWait(PROMPT, 0).getMatched());
        engine.setBuffer(login);
        assertTrue(engine.expectAndWait(PROMPT, 0).getMatched());
        // The match is used up: the same screen does not answer the prompt twice.
        assertFalse(engine.expectAndWait(PROMPT, 0).getMatched());

        // A listener hears the screen that brings its text; one removed hears nothing.
        final List<String> heard = new ArrayList<String>();
        engine.expectAsync("密碼不對或無此帳號|密碼不對喔！", r -> heard.add(r.matcher.group()));
        engine.expectAsync("請重新輸入。", r -> heard.add("retry"));
        engine.removeRequest("請重新輸入。");
        ptt.screenListener.accept(ptt, new PageTitle(ptt, "密碼不對或無此帳號！請檢查大小寫\n請重新輸入。"));
        assertEquals("[密碼不對或無此帳號]", heard.toString());

        // A wait ends unmatched when the connection closes (cancelAll), not at its timeout.
        final ExpectRequest[] result = new ExpectRequest[1];
        Thread waiter = new Thread(() -> result[0] = engine.expectAndWait("密碼正確！", 20000));
        waiter.start();
        long end = System.currentTimeMillis() + 5000;
        while (waiter.isAlive() && System.currentTimeMillis() < end) {
            engine.cancelAll();
            waiter.join(50);
        }
        assertFalse(waiter.isAlive());
        assertFalse(result[0].getMatched());
        assertNull(result[0].matcher);
    }
}
