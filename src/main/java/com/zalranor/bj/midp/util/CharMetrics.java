package com.zalranor.bj.midp.util;

import javax.microedition.lcdui.Font;

public final class CharMetrics {

    // The width of the character in the given font.
    public static int width(char c, Font font) {
        return font.charWidth(c);
    }

    // Latin letters and digits form words that wrap() keeps on one line.
    public static boolean isWide(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }
}
