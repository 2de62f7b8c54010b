/*
 * Exercises the level select: the slot moves only as far as scored levels allow, a key code
 * unlocks every slot, Back returns to the start menu, Fire starts level 3, and each of the nine
 * level files loads.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelSelectTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void movesBetweenUnlockedSlotsUnlocksWithTheCodeLoadsAndGoesBack() throws Exception {
        // A score for level 1 lets the selection reach slot 2 and no further, as the next two taps
        // show.
        ScoreStore.getInstance().setScore(1, 40);
        Phone.startMenu();
        Phone.choose(0);
        assertTrue(Phone.scene() instanceof GameScreen);
        GameScreen.selectedSlot = 1;
        int next = Phone.action(Canvas.RIGHT);
        Phone.tap(next);
        assertEquals(2, GameScreen.selectedSlot);
        // level 2 has no score yet, so it stops there
        Phone.tap(next);
        assertEquals(2, GameScreen.selectedSlot);
        Phone.tap(Phone.action(Canvas.UP));
        assertEquals(1, GameScreen.selectedSlot);
        // The keys 6, 7, 3, 6 unlock every slot without changing the stored scores, as the asserts
        // after them check.
        Phone.tap('6');
        Phone.tap('7');
        Phone.tap('3');
        Phone.tap('6');
        assertEquals(40, ScoreStore.getInstance().getScore(1));
        assertEquals(0, ScoreStore.getInstance().getScore(9));
        // Twelve taps from slot 1 would pass 9, so the selection stops at the last slot.
        for (int i = 0; i < 12; i++) {
            Phone.tap(next);
        }
        assertEquals(9, GameScreen.selectedSlot);
        Phone.tap(GameScreen2.keyBack);
        assertEquals(Strings.strings[0], ((PopupPanel) Phone.until(PopupPanel.class, 2)).items[0]);
        Phone.choose(0);
        Phone.tap(next);
        Phone.tap(next);
        Phone.fire();
        Phone.until(PlayScene.class, 3);
        assertEquals(3, Phone.game().levelNumber);
        // every level file loads with its map, door, player and ten coins
        GameScreen2 game = Phone.game();
        // Reloads each level into the same game object; each is 32 by 14 tiles, with the door at
        // column 26 and the player at x 48.
        for (int level = 1; level <= 9; level++) {
            game.loadLevel(level);
            assertEquals(32, game.tileMap.length);
            assertEquals(14, game.tileMap[0].length);
            assertEquals(26, game.doorCol);
            assertEquals(10, game.actors.length);
            assertEquals(48, game.player.posX);
        }
    }
}
