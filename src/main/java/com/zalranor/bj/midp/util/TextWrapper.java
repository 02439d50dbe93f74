/*
 * Breaks a StringBuffer into at most maxLines lines no wider than a pixel width, then draws a
 * range of those lines in one Font and color. wrap must run before draw. It fills lineStarts and
 * lineWidths, sets lineCount, and edits the shared text in place by deleting each two-character
 * backslash-n sequence. draw then takes each line as the substring between consecutive lineStarts
 * entries.
 */
package com.zalranor.bj.midp.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextWrapper {

    protected StringBuffer text;
    protected int[] lineWidths;
    /**
     * Has one more slot than maxLines, so the end of line k can be read as lineStarts[k + 1].
     */
    protected int[] lineStarts;
    protected int maxLines;
    /**
     * Holds the index of the last line, not a count; getLineCount adds one.
     */
    protected int lineCount;
    protected Font font;
    protected int color;

    public TextWrapper(int maxLines, StringBuffer text, Font font, int color) {
        this.maxLines = maxLines;
        lineStarts = new int[maxLines + 1];
        lineWidths = new int[maxLines + 1];
        this.text = text;
        this.font = font;
        this.color = color;
    }

    public final int getLineCount() {
        return lineCount + 1;
    }

    public final void wrap(int maxWidth) {
        int lineWidth = 0;
        boolean lastCharIsWide = false;
        int btrlen = 0, btrbt = 0;
        int linecnt = 0;
        int i = 0;
        lineStarts[0] = 0;
        while (i < text.length() && linecnt < maxLines) {
            int charWidth = CharMetrics.width(text.charAt(i), font);
            if (CharMetrics.isWide(text.charAt(i))) {
                // Remember where the current run began so the line can break there
                if (lastCharIsWide == false) {
                    btrlen = i;
                    btrbt = lineWidth;
                }
                lastCharIsWide = true;
            } else {
                lastCharIsWide = false;
            }
            lineWidth += charWidth;
            // A literal "\n" in the text forces a line break and is removed
            if (String.valueOf(text.charAt(i)).equals("\\") && i + 1 < text.length() && (String.valueOf(text.charAt(i + 1)).equals("n"))) {
                lineWidths[linecnt] = lineWidth - charWidth;
                lineWidth = 0;
                linecnt++;
                lineStarts[linecnt] = i;
                text.deleteCharAt(i);
                text.deleteCharAt(i);
                // Both characters are gone, so stepping back makes the i++ below land on the
                // character that followed them, which is also where the new line starts.
                i--;
            } else if (lineWidth > maxWidth) {
                // A run that began at the line start cannot move down: break it here
                if (lastCharIsWide == true && btrlen > lineStarts[linecnt]) {
                    // Rewinds to the start of the wide run; the loop's i++ resumes after it, and
                    // the run's first character is already counted in the new line's width.
                    i = btrlen;
                    lineWidths[linecnt] = btrbt;
                    lineWidth = CharMetrics.width(text.charAt(i), font);
                } else {
                    lineWidths[linecnt] = lineWidth - charWidth;
                    lineWidth = charWidth;
                }
                linecnt++;
                lineStarts[linecnt] = i;
            }
            i++;
        }
        if (linecnt == maxLines) {
            // The text is cut after maxLines lines; the last break ends it
            lineCount = maxLines - 1;
            return;
        }
        lineWidths[linecnt] = lineWidth;
        lineCount = linecnt;
        // The loop ended on text length here, so this closes the last line.
        lineStarts[linecnt + 1] = i;
    }

    private void drawCenteredLine(Graphics g, int x, int y, String st) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(st, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    private void drawLeftLine(Graphics g, int x, int y, String st) {
        g.setFont(font);
        g.setColor(color);
        // MIDP treats anchor 0 as TOP|LEFT, so this draws the same way as drawCenteredLine; the
        // centering comes from the caller's x.
        g.drawString(st, x + 1, y + 1, 0);
    }

    public final void draw(Graphics g, int x, int y, int areaWidth, int startLine, int lineCount, int alignment, int gap) {
        int yOffset = 0;
        // Alignment 1 centers each line by its stored width, so areaWidth 100 and width 40 put it
        // at x + 30. Alignment 2 draws at x, and any other value draws nothing. Lines sit font
        // height plus gap apart.
        if (alignment == 1) {
            yOffset = y;
            for (int i = 0; (i < lineCount) && (startLine + i < getLineCount()); i++) {
                drawCenteredLine(g, x + (areaWidth - lineWidths[startLine + i]) / 2, yOffset + i * (font.getHeight() + gap), text.toString().substring(lineStarts[startLine + i], lineStarts[startLine + i] + (lineStarts[startLine + i + 1] - lineStarts[startLine + i])));
            }
        } else if (alignment == 2) {
            yOffset = y;
            for (int i = 0; (i < lineCount) && (startLine + i < getLineCount()); i++) {
                drawLeftLine(g, x, yOffset + i * (font.getHeight() + gap), text.toString().substring(lineStarts[startLine + i], lineStarts[startLine + i] + (lineStarts[startLine + i + 1] - lineStarts[startLine + i])));
            }
        }
    }
}
