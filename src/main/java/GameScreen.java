/*
 * Draws a level-selection screen: a background, a frame over the chosen slot, and that slot's
 * number, score and time plus a total from the score store. Keys move the static selectedSlot, and
 * Back goes to the start menu or to the game's current screen, depending on openedFrom. A fire key
 * sets finished; the next render draws a message and sets startRequested, and the update after
 * that loads the chosen level and calls reset. selectedSlot and selectorPositions are static, so
 * the chosen slot carries over to the next instance of this screen. Digit keys also feed a rolling
 * four-character code.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MenuScreen {
    // 0 when opened from the start menu, otherwise opened from the running game
    public static int openedFrom;
    /**
     * Set by a fire key. Once set, onKey ignores all keys and render shows the start message.
     */
    private boolean finished;
    /**
     * Set only by render after the message is drawn, so the level loads on an update that follows
     * a painted frame.
     */
    private boolean startRequested;
    private GameScreen2 keys;
    private ScoreStore levels;
    public static int selectedSlot = 1;
    // last four digits typed
    private StringBuffer id = new StringBuffer("0000");

    /**
     * The constructor overrides the static initializer's topOffset of 0, pushing the background
     * and the selector frame 12 pixels down.
     */
    public GameScreen() {
        this.keys = MIDletController.getInstance().gameState;
        this.levels = ScoreStore.getInstance();
        MenuScreen.releaseImages();
        GameScreen.topOffset = 12;
    }

    public final void render(final Graphics g) {
        // reset nulls the score store, so any render after it draws nothing.
        if (this.levels == null) {
            return;
        }
        g.setColor(0);
        // Paints the strip above topOffset black.
        g.fillRect(0, 0, 176, GameScreen.topOffset);
        // Anchor 20 is Graphics.TOP | LEFT, so the image's top-left corner sits at (0, topOffset).
        g.drawImage(MenuScreen.loadImage(37), 0, GameScreen.topOffset, 20);
        this.drawSelector(g);
        this.drawStats(g);
        // Places image 15 so its bottom is 4 pixels above y 220. A 30-pixel-tall image gives y =
        // 220 - 30 - 4 = 186.
        final int n = 220 - MenuScreen.loadImage(15).getHeight() - 4;
        LevelLoader.setClipRect(g, 6, n, MenuScreen.loadImage(15).getWidth(), MenuScreen.loadImage(15).getHeight());
        g.drawImage(MenuScreen.loadImage(15), 6, n, 20);
        // The close button draws a whole strip shifted left by currentOffset, clipped to one
        // frameWidth, so only the current frame shows. With frameWidth 20 and currentOffset 40,
        // the third frame appears.
        final int n2 = 176 - PopupPanel.closeButton.frameWidth - 4;
        final int n3 = 220 - PopupPanel.closeButton.getHeight2() - 2;
        LevelLoader.setClipRect(g, n2, n3, PopupPanel.closeButton.frameWidth, PopupPanel.closeButton.getHeight2());
        g.drawImage(MenuScreen.loadImage(PopupPanel.closeButton.tileId), n2 - PopupPanel.closeButton.currentOffset, n3, 20);
        if (this.finished) {
            // Centres the text assuming 8 pixels per character. A 10-character message gives x =
            // (176 - 80) / 2 = 48.
            MenuScreen.drawText(Strings.strings[42], (176 - 8 * Strings.strings[42].length()) / 2, 103, 0, 20, g);
            this.startRequested = true;
        }
    }

    private void drawStats(final Graphics g) {
        // Right-aligns the labels assuming 8 pixels per character. The heading ends 10 pixels from
        // the right edge and the four row labels end 62 pixels from it, leaving room for the
        // values drawn at x 119.
        MenuScreen.drawText(Strings.strings[12], 176 - 8 * Strings.strings[12].length() - 10, 2, 0, 20, g);
        MenuScreen.drawText(Strings.strings[13], 176 - 8 * Strings.strings[13].length() - 62, 147, 0, 20, g);
        MenuScreen.drawText(Strings.strings[15], 176 - 8 * Strings.strings[15].length() - 62, 162, 0, 20, g);
        MenuScreen.drawText(Strings.strings[14], 176 - 8 * Strings.strings[14].length() - 62, 177, 0, 20, g);
        MenuScreen.drawText(Strings.strings[16], 176 - 8 * Strings.strings[16].length() - 62, 192, 0, 20, g);
        if (this.levels == null) {
            return;
        }
        MenuScreen.drawText(new StringBuffer().append(GameScreen.selectedSlot).toString(), 119, 149, 2, 20, g);
        int score;
        // A value of -1 from the store is shown as 0, both here and for the time below.
        if ((score = this.levels.getScore(GameScreen.selectedSlot)) == -1) {
            score = 0;
        }
        MenuScreen.drawText(new StringBuffer().append(score).append("%").toString(), 119, 164, 2, 20, g);
        int time;
        if ((time = this.levels.getTime(GameScreen.selectedSlot)) == -1) {
            time = 0;
        }
        MenuScreen.drawText(new StringBuffer().append(time).toString(), 119, 179, 2, 20, g);
        MenuScreen.drawText(new StringBuffer().append(this.levels.getTotalScore()).toString(), 119, 194, 2, 20, g);
    }

    /**
     * Vertical shift added to the background and to every selector position.
     */
    static int topOffset;
    // x/y pairs of the selector frame for each level slot
    static int[] selectorPositions;

    private void drawSelector(final Graphics g) {
        // Slot s reads entries 2(s-1) and 2(s-1)+1. Slot 3 reads 21 and 50, giving a 26-by-26 clip
        // at (21, topOffset + 50). The 18 entries cover slots 1 to 9 only.
        LevelLoader.setClipRect(g, GameScreen.selectorPositions[2 * (GameScreen.selectedSlot - 1)], GameScreen.topOffset + GameScreen.selectorPositions[2 * (GameScreen.selectedSlot - 1) + 1], 26, 26);
        g.drawImage(MenuScreen.loadImage(53), GameScreen.selectorPositions[2 * (GameScreen.selectedSlot - 1)], GameScreen.topOffset + GameScreen.selectorPositions[2 * (GameScreen.selectedSlot - 1) + 1], 20);
    }

    public final MenuScreen onKey(final int n) {
        if (this.finished) {
            return null;
        }
        // reset runs before the target is returned, so this instance leaves with its references
        // cleared.
        if (n == this.keys.keyBack) {
            MenuScreen screen = null;
            if (GameScreen.openedFrom == 0) {
                screen = MenuScreen.createStartMenu();
            } else {
                screen = this.keys.gameState;
            }
            this.reset();
            return screen;
        }
        // Four keys move forward, but only when canAdvance allows it.
        if ((n == this.keys.key8 || n == this.keys.keyRight || n == this.keys.key6 || n == this.keys.keyLeft) && this.canAdvance()) {
            ++GameScreen.selectedSlot;
        }
        // Four other keys move back, never below slot 1.
        if (n == this.keys.key2 || n == this.keys.keyUp || n == this.keys.key4 || n == this.keys.keyDown) {
            if (GameScreen.selectedSlot > 1) {
                --GameScreen.selectedSlot;
            }
        }
        // The fire keys stop the sound and lock the screen. The level itself loads later, in
        // update.
        if (n == this.keys.keyFire || n == this.keys.keyFireAlt || n == this.keys.keySoftRight) {
            this.finished = true;
            this.keys.sound.stop();
        }
        int digit;
        // Key codes 48 to 57 are the characters '0' to '9', so subtracting 48 gives the digit.
        if ((digit = n - 48) >= 0 && digit <= 9) {
            // Dropping the first character and inserting at index 3 keeps a window of the last
            // four digits. "0067" followed by 3 becomes "0673".
            this.id.deleteCharAt(0);
            this.id.insert(3, digit);
            // typing this code opens every level not reached yet
            if (this.id.toString().equals("6736")) {
                final int[] scores = this.levels.scores;
                // Slot i maps to scores[i-1]. Only slots with a negative score are set to 0;
                // existing scores are kept.
                for (int i = 1; i <= 9; ++i) {
                    if (scores[i - 1] < 0) {
                        this.levels.setScore(i, 0);
                    }
                }
            }
        }
        return null;
    }

    private boolean canAdvance() {
        // The cursor moves past a slot only in gameMode 0, when that slot's score is 0 or more,
        // and when the slot is below 9. A slot still at -1 therefore stops it.
        if (this.keys.gameMode == 0 && this.levels.getScore(GameScreen.selectedSlot) >= 0 && GameScreen.selectedSlot < 9) {
            return true;
        }
        return false;
    }

    public final MenuScreen nextScreen(final int n) {
        return null;
    }

    public final void update() {
        // An IOException from loadLevel is dropped, and reset runs either way.
        if (this.startRequested) {
            try {
                this.keys.loadLevel(GameScreen.selectedSlot);
            } catch (IOException ex) {
            }
            this.reset();
            return;
        }
        // While no start is pending, the close button's animation advances each tick.
        PopupPanel.closeButton.advance();
    }

    /**
     * Clears both flags and drops the game-state and score-store references.
     */
    public final void reset() {
        this.finished = false;
        this.startRequested = false;
        this.keys = null;
        this.levels = null;
    }

    static {
        GameScreen.selectedSlot = 1;
        GameScreen.topOffset = 0;
        // Nine x/y pairs, one per slot, offsets from topOffset.
        GameScreen.selectorPositions = new int[]{1, 1, 59, 17, 21, 50, 5, 109, 21, 143, 76, 107, 118, 93, 154, 87, 153, 40};
    }
}
