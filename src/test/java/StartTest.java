/*
 * Checks that the game opens on the intro screen and that moving on to the start menu gives seven
 * items beginning with "Play".
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void introStoryTitleAndStartMenu() {
        assertTrue(Phone.scene() instanceof IntroScreen);
        PopupPanel menu = Phone.toStartMenu();
        assertEquals(7, menu.items.length);
        assertEquals("Play", menu.items[0]);
    }
}
