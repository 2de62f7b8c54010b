/*
 * Plays levels 1 and 2 in the emulator through key presses and frames, setting the player's x
 * directly to skip walking. It covers picking up, placing and taking back objects, jumping,
 * attacking a walker, the coins reaching the door and the saved score, losing a life in the gap,
 * the door menu's fast forward and retry, the pause menu, looking around, and the tutorial dialogs
 * and shop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Runs at most 100 frames so the steps after it start from state 0 without a stuck state
     * hanging the test.
     */
    private static void framesUntilPlayerIdle(PlayerActor p) {
        for (int i = 0; i < 100 && p.state != 0; i++) {
            Phone.frames(1);
        }
    }

    @Test
    public void playLevelOne() {
        PlayScene scene = Phone.playLevel(1);
        GameScreen2 game = Phone.game();
        PlayerActor p = game.player;
        assertEquals(3, scene.state);
        assertEquals(32, game.tileMap.length);

        // walks right onto the bridge pickup, whose dialog Fire closes
        int startX = p.posX;
        Phone.press(Phone.action(Canvas.RIGHT));
        // Walks until a dialog replaces the play scene, for at most 40 frames.
        for (int i = 0; i < 40 && Phone.scene() == scene; i++) {
            Phone.frames(1);
        }
        assertTrue(p.posX > startX);
        // stockCount is indexed by kind, 1 being the bridge.
        assertEquals(1, p.stockCount[1]);
        Phone.fire();
        // The release comes after Fire, so it reaches the play scene rather than the dialog.
        Phone.release(Phone.action(Canvas.RIGHT));
        assertSame(scene, Phone.scene());
        framesUntilPlayerIdle(p);

        // jumps and lands on the tiles again
        int groundY = p.posY;
        Phone.press(Phone.action(Canvas.UP));
        // Three frames after Up the player is higher; after release and idle it is back on the
        // same tile row.
        Phone.frames(3);
        assertTrue(p.posY < groundY);
        Phone.release(Phone.action(Canvas.UP));
        framesUntilPlayerIdle(p);
        assertEquals(groundY, p.posY);

        // places the bridge over the gap at columns 18 and 19, takes it back, places it again
        p.posX = 270;
        framesUntilPlayerIdle(p);
        for (int round = 0; round < 2; round++) {
            // Key 9 selects the carried kind 1; Fire places it, and 60 frames let the smoke end so
            // the placed bridge writes 101, 100 plus its kind, into both cells.
            Phone.tap('9');
            assertEquals(1, p.carriedBlock);
            Phone.fire();
            Phone.frames(60);
            assertEquals(101, game.tileMap[18][12]);
            assertEquals(101, game.tileMap[19][12]);
            assertEquals(0, p.stockCount[1]);
            if (round == 0) {
                // Down beside the bridge takes it back: the cell is free again at -1 and the stock
                // count returns to 1; 20 frames pass before the second round.
                Phone.tap(Phone.action(Canvas.DOWN));
                assertEquals(-1, game.tileMap[18][12]);
                assertEquals(1, p.stockCount[1]);
                Phone.frames(20);
            }
        }

        // attacks the walker
        Walker walker = (Walker) game.items[1];
        // Standing 20 px left of the walker and facing right (facing 1), one Fire and two frames
        // put it in state 2.
        p.posX = walker.posX - 20;
        p.facing = 1;
        Phone.fire();
        Phone.frames(2);
        assertEquals(2, walker.state);

        // the coins leave the cage, walk over the bridge and are counted at the door
        p.posX = 270;
        // Up to 2000 frames for all ten coins to be released, cross and reach the door; the coins
        // leave 50 frames apart, so the releases alone take 10 times 50 = 500 frames.
        for (int i = 0; i < 2000 && Phone.scene() != GameScreen2.endForm; i++) {
            // level 1 opens the shop once the walkers are down; Fire closes it
            if (Phone.scene() == game.shopForm) {
                Phone.fire();
            }
            Phone.frames(1);
        }
        assertSame(GameScreen2.endForm, Phone.scene());
        // All ten coins counted and every walker down give a stored level 1 score of 100, and the
        // level's time slot holds totalScore.
        assertEquals(10, scene.coins);
        assertEquals(100, game.killPercent);
        assertEquals(100, ScoreStore.getInstance().getScore(1));
        assertEquals(game.totalScore, ScoreStore.getInstance().getTime(1));
    }

    @Test
    public void aFallThroughTheGapCostsOneLifeAndStartsAgain() {
        PlayScene scene = Phone.playLevel(1);
        PlayerActor p = Phone.game().player;
        int startX = p.posX;
        int startY = p.posY;
        // Column 18 is in the gap, so the player falls; frames run until lives drop from 3, then
        // 30 more and until idle for the restart.
        p.posX = 18 * 16;
        for (int i = 0; i < 100 && p.lives == 3; i++) {
            Phone.frames(1);
        }
        Phone.frames(30);
        framesUntilPlayerIdle(p);
        assertEquals(2, p.lives);
        assertEquals(startX, p.posX);
        // After the restart the player is back at the start x and within one tile of the start
        // height.
        assertTrue(p.posY < startY + 16);
        assertEquals(3, scene.state);
    }

    @Test
    public void doorMenuFastForwardsThenTheRetryFormFollows() {
        PlayScene scene = Phone.playLevel(1);
        GameScreen2 game = Phone.game();
        // a wall keeps the coins from the gap and from the door
        game.tileMap[10][11] = 0;
        // x 400 is column 25 (400 / 16), beside the door at column 26; entry 0 of the popup that
        // opens there starts fast forward, state 7.
        game.player.posX = 400;
        Phone.until(PopupPanel.class, 5);
        assertEquals(Strings.strings[25], ((PopupPanel) Phone.scene()).items[0]);
        Phone.choose(0);
        assertEquals(7, scene.state);
        // In fast forward all ten coins leave within 60 frames, far fewer than the 500 of the
        // normal release.
        for (int i = 0; i < 60 && Coin.coinCount < 10; i++) {
            Phone.frames(1);
        }
        assertEquals(10, Coin.coinCount);
        // No coin can be counted, so a retry popup follows within 200 frames, and its entry 0
        // returns the scene to play, state 3.
        PopupPanel retry = (PopupPanel) Phone.until(PopupPanel.class, 200);
        assertEquals(Strings.strings[27], retry.items[0]);
        Phone.choose(0);
        assertEquals(3, scene.state);
        assertSame(scene, Phone.scene());
    }

    @Test
    public void pauseMenuItems() {
        PlayScene scene = Phone.playLevel(2);
        // The right soft key opens the pause menu, menu2; entry 0 continues play and unpauses.
        Phone.tap(GameScreen2.keySoftRight);
        assertSame(scene.menu2, Phone.scene());
        Phone.choose(0);
        assertSame(scene, Phone.scene());
        assertEquals(3, scene.state);
        assertFalse(Phone.game().paused);
        // level select, settings and instructions come back to the pause menu
        Phone.tap(GameScreen2.keySoftRight);
        Phone.choose(2);
        assertTrue(Phone.scene() instanceof GameScreen);
        Phone.tap(GameScreen2.keyBack);
        assertSame(scene.menu2, Phone.scene());
        Phone.choose(3);
        assertEquals(Strings.strings[20], ((PopupPanel) Phone.scene()).items[3]);
        // Entry 3 leaves settings and returns to the pause menu.
        Phone.choose(3);
        assertSame(scene.menu2, Phone.scene());
        // Entry 4 opens another screen, which the right soft key leaves for the pause menu.
        Phone.choose(4);
        assertTrue(Phone.scene() != scene.menu2);
        Phone.tap(GameScreen2.keySoftRight);
        assertSame(scene.menu2, Phone.scene());
        // restart loads the level again, main menu leaves it
        Phone.choose(1);
        assertSame(scene, Phone.scene());
        // Restart puts the scene back in state 1; 200 frames pass before the pause menu is opened
        // again for entry 5.
        assertEquals(1, scene.state);
        Phone.frames(200);
        Phone.tap(GameScreen2.keySoftRight);
        Phone.choose(5);
        assertEquals(Strings.strings[0], ((PopupPanel) Phone.until(PopupPanel.class, 2)).items[0]);
    }

    @Test
    public void lookAroundScrollsWithinTheMap() {
        PlayScene scene = Phone.playLevel(2);
        GameScreen2 game = Phone.game();
        // Back during play enters look-around, state 5.
        Phone.tap(GameScreen2.keyBack);
        assertEquals(5, scene.state);
        Phone.press(Phone.action(Canvas.RIGHT));
        Phone.frames(200);
        // 200 frames of Right scroll the camera to its last column, the map width minus 11 (32 −
        // 11 = 21), with no pixel offset.
        assertEquals(game.tileMap.length - 11, game.cameraCol);
        assertEquals(0, game.cameraOffX);
        Phone.release(Phone.action(Canvas.RIGHT));
        int col = game.cameraCol;
        // Once Right is released the camera holds still.
        Phone.frames(5);
        assertEquals(col, game.cameraCol);
        Phone.tap(GameScreen2.keyBack);
        assertEquals(3, scene.state);
        assertFalse(game.paused);
    }

    @Test
    public void tutorialDialogAndShopOnLevelOne() {
        PlayScene scene = Phone.playLevel(1);
        GameScreen2 game = Phone.game();
        // Walking right opens the first tutorial dialog within 40 frames; Right is released only
        // afterwards, so the release goes to the dialog.
        Phone.press(Phone.action(Canvas.RIGHT));
        PopupPanel dialog = (PopupPanel) Phone.until(PopupPanel.class, 40);
        Phone.release(Phone.action(Canvas.RIGHT));
        assertEquals(Strings.strings[92], dialog.items[0]);
        Phone.fire();
        assertSame(scene, Phone.scene());
        // the first touch of the kind 6 marker opens the shop
        game.player.posX = 480;
        Phone.frames(3);
        assertSame(game.shopForm, Phone.scene());
        assertTrue(GameScreen2.shopOpen);
        // Fire closes the shop and clears shopOpen, and the marker's own dialog is shown at once.
        Phone.fire();
        assertFalse(GameScreen2.shopOpen);
        // a later touch shows the marker's dialog
        assertEquals(Strings.strings[97], ((PopupPanel) Phone.scene()).items[0]);
        Phone.fire();
        assertSame(scene, Phone.scene());
    }

    @Test
    public void columnElevatorAndTurnArePlacedAndTheColumnTakenBack() {
        Phone.playLevel(1);
        GameScreen2 game = Phone.game();
        PlayerActor p = game.player;
        // picks up the column, the elevator and the turn; each shows its dialog
        int[] pickups = {7, 9, 11};
        for (int i = 0; i < pickups.length; i++) {
            // Puts the player 8 px left of each pickup column, for example 7 × 16 − 8 = 104, and a
            // dialog opens for each pickup.
            p.posX = pickups[i] * 16 - 8;
            Phone.until(PopupPanel.class, 5);
            if (i == 0) {
                // the column's hint points at the wall left of its pickup
                assertEquals(0, game.gameState.labelX + MenuScreen.smallFont.stringWidth(Strings.strings[31]) / 2);
            }
            Phone.fire();
        }
        // One of each of kinds 2, 3 and 4 is now in stock.
        assertEquals(1, p.stockCount[2]);
        assertEquals(1, p.stockCount[3]);
        assertEquals(1, p.stockCount[4]);
        // x 98, 130 and 34 are columns 6, 8 and 2; facing right, the column lands in column 8,
        // kind 3 in columns 10 and 11, and the turn in column 4, as the map checks below show.
        int[] places = {98, 130, 34};
        for (int i = 0; i < places.length; i++) {
            p.posX = places[i];
            p.facing = 1;
            // the stock counter shown after a pickup holds the selection for 20 frames
            Phone.frames(25);
            framesUntilPlayerIdle(p);
            Phone.tap('9');
            // A single tap of 9 selects kind 2 + i, the kind placed in that round.
            assertEquals(2 + i, p.carriedBlock);
            Phone.fire();
            Phone.frames(60);
        }
        // The column fills rows 8 to 11 above its foot in row 11, each cell 100 plus its kind 2.
        for (int row = 8; row < 12; row++) {
            assertEquals(102, game.tileMap[8][row]);
        }
        assertEquals(103, game.tileMap[10][11]);
        assertEquals(103, game.tileMap[11][11]);
        assertEquals(104, game.tileMap[4][11]);
        p.posX = 98;
        framesUntilPlayerIdle(p);
        // Down beside the column takes it back: its stock returns to 1, and its top and bottom
        // cells, rows 8 and 11, are free again at -1.
        Phone.tap(Phone.action(Canvas.DOWN));
        assertEquals(1, p.stockCount[2]);
        assertEquals(-1, game.tileMap[8][8]);
        assertEquals(-1, game.tileMap[8][11]);
    }
}
