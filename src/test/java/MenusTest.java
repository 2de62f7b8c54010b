/*
 * Walks the start menu's entries in the emulator: the story screen, settings and the reset prompt,
 * the scrolling instructions, the about box, and the locale fallback from the device locale to
 * English.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void storyFireAdvancesAPageAndBackSkips() throws Exception {
        Phone.startMenu();
        Phone.choose(5);
        assertTrue(Phone.scene() instanceof StoryScreen);
        Phone.frames(2);
        // the first Fire shows the whole page, the second ends its pause
        Phone.fire();
        Phone.fire();
        Phone.frames(1);
        assertEquals(2, Phone.field(StoryScreen.class, "stage2"));
        Phone.tap(GameScreen2.keyBack);
        assertEquals(Strings.strings[0], ((PopupPanel) Phone.until(PopupPanel.class, 2)).items[0]);
    }

    @Test
    public void theLastStoryPageDrawsUntilTheStartMenu() {
        Phone.startMenu();
        Phone.choose(5);
        Graphics g = Image.createImage(176, 220).getGraphics();
        // At most 500 Fires, each followed by a render, so the test fails instead of looping if
        // the story never ends, and the last page is drawn along the way.
        for (int i = 0; i < 500 && Phone.scene() instanceof StoryScreen; i++) {
            Phone.fire();
            Phone.scene().render(g);
        }
        assertEquals(Strings.strings[0], ((PopupPanel) Phone.until(PopupPanel.class, 2)).items[0]);
    }

    @Test
    public void settingsToggleAndAreSavedAndResetAsksThenClears() {
        GameScreen2 game = Phone.game();
        ScoreStore store = ScoreStore.getInstance();
        store.setScore(1, 70);
        Phone.startMenu();
        Phone.choose(1);
        // In settings, entry 0 toggles sound and entry 1 vibration while the popup stays open; the
        // stored flags are checked only after entry 3.
        Phone.choose(0);
        assertFalse(game.soundEnabled);
        // Once sound is off, the first item's label changes to string 8.
        assertEquals(Strings.strings[8], ((PopupPanel) Phone.scene()).items[0]);
        Phone.choose(1);
        assertFalse(GameScreen2.vibrationEnabled);
        Phone.choose(3);
        assertFalse(store.isSoundOn());
        assertFalse(store.isVibrationOn());
        // reset progress: the prompt starts on No
        Phone.startMenu();
        Phone.choose(1);
        Phone.choose(2);
        PopupPanel prompt = (PopupPanel) Phone.scene();
        assertEquals(Strings.strings[22], prompt.items[1]);
        assertEquals(1, prompt.selectedIndex2);
        // Yes, at index 0, clears level 1's score to -1 and returns to the start menu.
        Phone.choose(0);
        assertEquals(-1, store.getScore(1));
        assertEquals(Strings.strings[0], ((PopupPanel) Phone.until(PopupPanel.class, 2)).items[0]);
        // Turns back on the flags this test switched off, since the emulator and the static fields
        // are shared by every test in the class.
        game.soundEnabled = true;
        GameScreen2.vibrationEnabled = true;
    }

    @Test
    public void instructionsScrollWithinTheirBounds() throws Exception {
        Phone.startMenu();
        Phone.choose(3);
        PopupPanel table = (PopupPanel) Phone.scene();
        Phone.tap(Phone.action(Canvas.UP));
        // Up at the top keeps scrollY at 0, its upper bound.
        assertEquals(0, Phone.field(table, "scrollY"));
        // A hundred taps of 8 reach the lower bound, viewHeight minus contentHeight, which is
        // negative when the text is taller than the view.
        for (int i = 0; i < 100; i++) {
            Phone.tap('8');
        }
        int lowest = (Integer) Phone.field(table, "viewHeight") - (Integer) Phone.field(table, "contentHeight");
        assertTrue(lowest < 0);
        assertEquals(lowest, Phone.field(table, "scrollY"));
        Phone.tap('2');
        // One tap of 2 scrolls back by one small-font line plus 2 pixels.
        assertEquals(lowest + MenuScreen.smallFont.getHeight() + 2, Phone.field(table, "scrollY"));
    }

    @Test
    public void aboutShowsTheMidletVersion() {
        Phone.startMenu();
        Phone.choose(4);
        // The version text comes from the descriptor's MIDlet-Version, 1.0.0 here.
        assertEquals("Version 1.0.0", ((PopupPanel) Phone.scene()).items[1]);
    }

    @Test
    public void deviceLocaleThenEnglish() {
        // A French device locale loads the fr strings; a locale with no resources falls back to
        // English.
        System.setProperty("microedition.locale", "fr-CA");
        LocaleLoader.initLocale();
        assertEquals("fr0", Strings.strings[0]);
        System.setProperty("microedition.locale", "de-DE");
        LocaleLoader.initLocale();
        assertEquals("Play", Strings.strings[0]);
    }
}
