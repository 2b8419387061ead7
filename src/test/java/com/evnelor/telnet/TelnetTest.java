package com.evnelor.telnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evnelor.mochat.AppTest;
import com.evnelor.ptt.client.PageTitle;
import com.evnelor.ptt.client.PttClient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.UncheckedIOException;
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
                IAC, WILL, 99, 'b', IAC, IAC, IAC, SB, 24, 1, IAC, SE, 'c', IAC, SB, 5, 0, WILL, 1, 7, IAC, SE,
                IAC, WILL, 1, IAC, DONT, 0, IAC, WONT, 7, IAC, DONT, 1, 'd'));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        while (data.size() < 5) {
            int read = client.read(buffer, 0, buffer.length);
            assertTrue("closed early", read > 0);
            data.write(buffer, 0, read);
        }
        assertArrayEquals(bytes('a', 'b', IAC, 'c', 'd'), data.toByteArray());

        // Echo and go-ahead suppression accepted from the server, binary offered back, terminal
        // type and unknown options refused, a repeated offer not answered again, and a switch-off
        // of what was on confirmed (a DONT for something never on gets nothing). A status report
        // with an odd byte is read past.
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
        client.write("pttuser 密碼\r\n");
        client.getOutputStream().write(bytes(1, IAC, 2));
        client.flush();
        byte[] sent = new byte[18];
        new DataInputStream(peer.getInputStream()).readFully(sent);
        assertArrayEquals(bytes('p', 't', 't', 'u', 's', 'e', 'r', ' ', 0xB1, 0x4B, 0xBD, 0x58, '\r', '\n',
                1, IAC, IAC, 2), sent);
    }

    @Test
    public void opensTheGivenPortAndReportsARefusal() throws Exception {
        // SSH goes to the port asked for: the connection arrives there (and fails, as no SSH answers)
        ServerSocket ssh = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() -> {
            try (Socket s = ssh.accept()) {
            } catch (java.io.IOException e) {
            }
        });
        accepting.start();
        try {
            ClientConnection.create(true).open(InetAddress.getLoopbackAddress().getHostAddress(), ssh.getLocalPort());
            fail("opened");
        } catch (UncheckedIOException expected) {
        }
        accepting.join(5000);
        assertFalse("no connection on the port", accepting.isAlive());
        ssh.close();

        // a telnet port where nothing listens fails the open
        int port = ssh.getLocalPort();
        try {
            ClientConnection.create(false).open(InetAddress.getLoopbackAddress().getHostAddress(), port);
            fail("opened");
        } catch (UncheckedIOException expected) {
        }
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

    /** The screen's rows after these feeds, read once at the end. */
    static String[] rows(TerminalBuffer screen, String... feeds) throws Exception {
        for (String feed : feeds) {
            byte[] b = feed.getBytes("MS950");
            screen.feed(b, 0, b.length);
        }
        return screen.getText().split("\n", -1);
    }

    @Test
    public void screenKeepsRowsThroughScrollsJumpsAndUnknownEscapes() throws Exception {
        // two feeds before a read: both rows show
        String[] rows = rows(new TerminalBuffer(true), "\033[HA", "\033[5;1HB");
        assertEquals("A", rows[0].trim());
        assertEquals("B", rows[4].trim());

        // 30 lines scroll the screen: the cursor stays on the last row, and the next scroll brings
        // a blank row
        TerminalBuffer screen = new TerminalBuffer(true);
        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            lines.append(i).append("\r\n");
        }
        assertEquals("30", rows(screen, lines.toString())[22].trim());
        rows = rows(screen, "X");
        assertEquals("X", rows[23].trim());
        assertEquals("29", rows[21].trim());
        rows = rows(screen, "\r\n");
        assertEquals("X", rows[22].trim());
        assertEquals("", rows[23].trim());

        // a jump far below the screen, and a wide character in the last cell
        assertEquals("Z", rows(new TerminalBuffer(true), "\033[60;1HZ")[23].trim());
        assertTrue(rows(new TerminalBuffer(true), "\033[24;80H中")[23].endsWith("中"));

        // an unknown escape with no ESC in the next 15 bytes ends the feed
        TerminalBuffer unknown = new TerminalBuffer(true);
        Thread feeding = new Thread(() -> {
            byte[] b = "\033[?25labcdefghijklmnopqrstu".getBytes();
            unknown.feed(b, 0, b.length);
        });
        feeding.start();
        feeding.join(5000);
        assertFalse("feed never ends", feeding.isAlive());
        assertEquals("klmnopqrstu", unknown.getText().split("\n")[0].trim());

        // escape text is decoded byte for byte
        assertEquals("\u00b1[m", ByteConverter.getInstance().decode(bytes(0xB1, '[', 'm'), 0, 3));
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
        PttClient ptt = PttClient.getInstance();
        assertSame(ptt, PttClient.getInstance());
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
        AppTest.waitFor("first wait", () -> engine.getRequestCount() == 1);
        // a second, short wait ends first
        assertFalse(engine.expectAndWait("請按任意鍵繼續", 0).getMatched());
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
