package com.evnelor.telnet;

/**
 * The parameters of one SGR escape (ESC[...m). An empty entry counts as 0 (reset).
 */
public class AnsiAttributes {
    public static final AnsiAttributes DEFAULT = new AnsiAttributes(new String[]{"0"});

    final int[] codes;

    public AnsiAttributes(String[] sgr) {
        codes = new int[sgr.length];
        for (int i = 0; i < sgr.length; i++) {
            codes[i] = sgr[i].length() == 0 ? 0 : Integer.parseInt(sgr[i]);
        }
    }
}
