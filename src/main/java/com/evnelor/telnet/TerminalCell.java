package com.evnelor.telnet;

/**
 * One cell of the terminal screen: a character and its attribute.
 */
public class TerminalCell {
    public char character = ' ';
    public TextAttribute attribute = TextAttribute.DEFAULT;

    public void setAttribute(TextAttribute value) {
        // The terminal keeps changing its current attribute, so the cell keeps a copy.
        attribute = (TextAttribute) value.clone();
    }
}
