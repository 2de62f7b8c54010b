/*
 * Shows the story as pages of wrapped text typed out one character per update, pausing after each
 * page. Static stage2 selects one of nine texts, Strings entries 75 to 83; layoutText wraps it
 * with wrapText and groups the rows into pages, advanceChar moves the typing position each update,
 * and drawLines with drawText paint the current page up to that position. Fire keys finish a page
 * or cut a pause short. Back, or the end of the ninth text, sets stage2 to 10, on which update
 * switches to the start menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StoryScreen extends MenuScreen {
    /**
     * Rows per page: how many smallFont lines fit in 50 pixels, e.g. 3 for a 16-pixel line (height
     * 15 plus 1).
     */
    private static int charsPerLine;
    /**
     * Static and reset to 1 by the constructor; 10 means the story is over.
     */
    private static int stage2 = 1;
    /**
     * Indexed [page][row]; the last page's unused rows stay null.
     */
    private String[][] lines;
    /**
     * Typing position: charIndex is the character within the row, lineIndex the page and
     * columnIndex the row on that page.
     */
    private int charIndex;
    private int lineIndex;
    private int columnIndex;
    /**
     * Counts down after a page ends; typing resumes at 0.
     */
    private int pauseTimer = 0;
    private boolean finished = false;

    public StoryScreen() {
        stage2 = 1;
        layoutText();
    }

    public final void layoutText() {
        int i = 0;
        this.lineIndex = 0;
        int lineHeight = smallFont.getHeight() + 1;
        charsPerLine = 50 / lineHeight;
        String msg = " ";
        // Any other stage keeps a single space as the text.
        switch (stage2) {
            case 1:
                msg = Strings.strings[75];
                break;
            case 2:
                msg = Strings.strings[76];
                break;
            case 3:
                msg = Strings.strings[77];
                break;
            case 4:
                msg = Strings.strings[78];
                break;
            case 5:
                msg = Strings.strings[79];
                break;
            case 6:
                msg = Strings.strings[80];
                break;
            case 7:
                msg = Strings.strings[81];
                break;
            case 8:
                msg = Strings.strings[82];
                break;
            case 9:
                msg = Strings.strings[83];
                break;
        }
        String[] str = wrapText(msg, smallFont, 172);
        // Page count is rows divided by rows per page, rounded up: 7 rows at 3 per page give 3
        // pages, the last holding one row.
        int strLength = str.length / charsPerLine;
        if (str.length % charsPerLine != 0) {
            strLength++;
        }
        this.lines = new String[strLength][charsPerLine];
        int n = 0;
        while (true) {
            int row = i;
            if (row < strLength) {
                int col = 0;
                while (col < charsPerLine && n < str.length) {
                    this.lines[row][col++] = str[n++];
                }
                i = row + 1;
            } else {
                return;
            }
        }
    }

    @Override
    public final void render(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 220);
        // Anchor 20 is TOP|LEFT, so both soft-key images sit 2 pixels above the bottom edge, one
        // at the right and one at the left.
        int x = (176 - loadImage(16).getWidth()) - 4;
        int y = (220 - loadImage(16).getHeight()) - 2;
        g.drawImage(loadImage(16), x, y, 20);
        int y2 = (220 - loadImage(19).getHeight()) - 2;
        g.drawImage(loadImage(19), 4, y2, 20);
        // Clipped to the top 156 pixels for the two images; drawLines opens the clip to the full
        // screen again before drawing text from y=158.
        LevelLoader.setClipRect(g, 0, 0, 176, 156);
        // Anchors 17 (TOP|HCENTER) and 33 (BOTTOM|HCENTER) centre both images on x=44.
        g.drawImage(loadImage(63), 44, 116, 17);
        g.drawImage(loadImage(64), 44, 190, 33);
        drawLines(g);
    }

    @Override
    public final MenuScreen onKey(int keyCode) {
        if (keyCode == GameScreen2.keyBack) {
            stage2 = 10;
        } else if (keyCode == GameScreen2.keyFire || keyCode == GameScreen2.keyFireAlt || keyCode == GameScreen2.keySoftRight) {
            // While typing, jumps to the last character of the page's last row, so the next
            // advanceChar ends the page and starts the pause. Past the last page the index throws
            // and is ignored.
            if (this.pauseTimer == 0) {
                try {
                    int i = this.lines[this.lineIndex].length - 1;
                    while (this.lines[this.lineIndex][i] == null) {
                        i--;
                    }
                    this.columnIndex = i;
                    this.charIndex = this.lines[this.lineIndex][this.columnIndex].length() - 1;
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            } else {
                // Setting 1 rather than 0 lets the next update run the end-of-pause step,
                // including nextStage when finished.
                this.pauseTimer = 1;
            }
        }
        return null;
    }

    @Override
    public final void update() {
        if (stage2 == 10) {
            midlet.screenManager.setScene(MenuScreen.createStartMenu());
        } else if (this.pauseTimer == 0) {
            advanceChar();
        } else {
            this.pauseTimer--;
            if (this.finished && this.pauseTimer == 0) {
                nextStage();
                this.finished = false;
            }
        }
    }

    /**
     * A row ends at its length and a page at its last or first null row; a finished page starts a
     * 600-update pause, and moving past the last page also sets finished.
     */
    private void advanceChar() {
        this.charIndex++;
        if (this.charIndex == this.lines[this.lineIndex][this.columnIndex].length()) {
            this.charIndex = 0;
            this.columnIndex++;
            if (this.columnIndex == this.lines[this.lineIndex].length || this.lines[this.lineIndex][this.columnIndex] == null) {
                this.lineIndex++;
                this.columnIndex = 0;
                this.pauseTimer = 600;
            }
        }
        if (this.lineIndex >= this.lines.length) {
            this.finished = true;
            this.pauseTimer = 600;
        }
    }

    /**
     * Advances only once every page of the current stage is shown; after stage 9 it leaves lines
     * as they are, and update switches to the start menu.
     */
    private void nextStage() {
        if (this.lineIndex >= this.lines.length) {
            stage2++;
            if (stage2 != 10) {
                layoutText();
            }
        }
    }

    @Override
    public final MenuScreen nextScreen(int keyCode) {
        return null;
    }

    private void drawLines(Graphics g) {
        int line = this.lineIndex;
        int col = this.columnIndex;
        int limit = this.charIndex;
        // During a pause, and once the last page has ended, lineIndex already points at the next
        // page, so the previous page is drawn in full.
        if (this.pauseTimer > 0 || line == this.lines.length) {
            line--;
            col = this.lines[line].length - 1;
            int i = this.lines[line].length - 1;
            while (this.lines[line][i] == null) {
                i--;
            }
            limit = this.lines[line][i].length();
        }
        LevelLoader.setClipRect(g, 0, 0, 176, 220);
        // Rows before the current one are drawn whole and the current row stops at limit; rows are
        // spaced one font height plus 1 apart.
        for (int i2 = 0; i2 <= col && this.lines[line][i2] != null; i2++) {
            int lim = this.lines[line][i2].length();
            if (i2 == col) {
                lim = limit;
            }
            drawText(this.lines[line][i2], 4, 158 + (i2 * (smallFont.getHeight() + 1)), lim, g);
        }
    }

    /**
     * Draws one character at a time so only limit characters show; the last shown character gets
     * the second colour, marking the typing point.
     */
    private void drawText(String str, int x, int y, int limit, Graphics g) {
        int dx = 0;
        int i = 0;
        while (i < str.length() && i < limit) {
            g.setColor(15498751);
            if (i == limit - 1) {
                g.setColor(16766975);
            }
            g.drawChar(str.charAt(i), x + dx, y, 20);
            int i2 = smallFont.charWidth(str.charAt(i));
            i++;
            dx += i2;
        }
        LevelLoader.setClipRect(g, 0, 0, 176, 220);
    }

    /**
     * Splits on spaces, so two spaces in a row give an empty word, then fills rows greedily. Each
     * word costs its width plus one space width: with a space of 4 and words of 60, 70 and 50
     * pixels at maxWidth 172, rows reach 64 and 138, and the third word (192) starts a new row at
     * 54. A word too wide for an empty row is placed there alone. Every row ends with a space.
     */
    public static final String[] wrapText(String str, Font font, int maxWidth) {
        int index = 0;
        int width = 0;
        Vector vector = new Vector();
        int start = 0;
        int end = 0;
        while (start < str.length() && end != -1) {
            end = str.indexOf(32, start);
            if (end != -1) {
                vector.addElement(str.substring(start, end));
                start = end + 1;
            } else {
                vector.addElement(str.substring(start, str.length()));
            }
        }
        String[] text = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            text[index] = text[index] == null ? "" : text[index];
            String word = (String) vector.elementAt(i);
            int width2 = width + font.stringWidth(word) + font.stringWidth(" ");
            if (width2 <= maxWidth || text[index].length() == 0) {
                text[index] = new StringBuffer().append(text[index]).append(word).append(" ").toString();
                width = width2;
            } else {
                index++;
                width = font.stringWidth(word) + font.stringWidth(" ");
                text[index] = new StringBuffer().append(word).append(" ").toString();
            }
        }
        // Only the rows filled are returned.
        String[] trimmed = new String[index + 1];
        System.arraycopy(text, 0, trimmed, 0, index + 1);
        return trimmed;
    }
}
