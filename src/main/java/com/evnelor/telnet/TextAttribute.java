/*
 * Holds the current colours and styles of terminal text. applyFrom folds one parsed SGR escape
 * into it, and clone gives the copy that a cell keeps.
 */
package com.evnelor.telnet;

/**
 * Colours (0-7, ANSI order) and styles of terminal text.
 */
public class TextAttribute implements Cloneable {
    public static final TextAttribute DEFAULT = new TextAttribute();

    public int foreground = 7;
    public int background = 0;
    public boolean bold;
    public boolean underline;
    public boolean blink;
    public boolean reverse;

    /**
     * Applies the SGR codes in order, as a terminal does.
     */
    public void applyFrom(AnsiAttributes sgr) {
        for (int code : sgr.codes) {
            // Reset restores DEFAULT's colours, 7 on 0, and clears every style. For example, codes
            // {0, 1, 33, 44} give bold with foreground 3 and background 4. A code with no branch,
            // such as 22 or 39, is ignored.
            if (code == 0) {
                foreground = DEFAULT.foreground;
                background = DEFAULT.background;
                bold = underline = blink = reverse = false;
            } else if (code == 1)
                bold = true;
            else if (code == 4)
                underline = true;
            else if (code == 5)
                blink = true;
            else if (code == 7)
                reverse = true;
            else if (code >= 30 && code <= 37)
                foreground = code - 30;
            else if (code >= 40 && code <= 47)
                background = code - 40;
        }
    }

    @Override
    public Object clone() {
        try {
            // A shallow copy is enough, because every field is a primitive.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
