/*
 * Tests bytes against the Big5 lead and trail ranges and turns one lead-trail pair into a char
 * through the JDK's MS950 decoder.
 */
package com.evnelor.telnet;

import java.nio.charset.Charset;

/**
 * Big5 (MS950) double-byte characters.
 */
public class Big5ToUnicode {
    private static final Charset MS950 = Charset.forName("x-windows-950");

    public static boolean isLeadByte(int b) {
        return b >= 0x81 && b <= 0xfe;
    }

    public static boolean isTrailByte(int b) {
        return (b >= 0x40 && b <= 0x7e) || (b >= 0xa1 && b <= 0xfe);
    }

    public static char toUnicode(byte lead, byte trail) {
        // A pair the decoder cannot map comes back as the replacement character, not as an
        // exception.
        return new String(new byte[]{lead, trail}, MS950).charAt(0);
    }
}
