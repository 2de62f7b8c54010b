/*
 * Confirms the start menu's exit prompt in the emulator and checks that the loop stops, the MIDlet
 * instance is cleared and the score is saved.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExitTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void confirmingSavesAndEndsTheGameLoop() throws Exception {
        Phone.startMenu();
        Phone.choose(6);
        PopupPanel prompt = (PopupPanel) Phone.scene();
        assertEquals(Strings.strings[133], prompt.items[1]);
        ScoreStore.getInstance().scores[0] = 90;
        Phone.tap(Phone.action(javax.microedition.lcdui.Canvas.LEFT));
        // the loop ends after this frame, so nothing is drawn any more
        prompt.onKey(GameScreen2.keyFire);
        assertTrue(GameDisplay.quitting);
        // Polls for at most two seconds, 100 times 20 ms, for the instance to be cleared.
        for (int i = 0; i < 100 && MIDletController.getInstance() != null; i++) {
            Thread.sleep(20);
        }
        assertNull(MIDletController.getInstance());
        // A new ScoreStore rather than getInstance, so 90 must come from what was saved.
        assertEquals(90, new ScoreStore().getScore(1));
    }
}
